// Stand-in for the magic mod's IDamageComponent (that mod can't be had here): only what this mod uses.
package com.mna.api.spells.base;

public interface IDamageComponent {
}
