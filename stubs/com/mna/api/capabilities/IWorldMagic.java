// Stand-in for the magic mod's IWorldMagic (that mod can't be had here): only what this mod uses.
package com.mna.api.capabilities;

public interface IWorldMagic {
    WellspringRegistry getWellspringRegistry();
}
