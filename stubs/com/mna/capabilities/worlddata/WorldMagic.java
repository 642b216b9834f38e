// Stand-in for the magic mod's WorldMagic (that mod can't be had here): only what this mod uses.
package com.mna.capabilities.worlddata;

import com.mna.api.capabilities.IWorldMagic;
import com.mna.api.capabilities.WellspringRegistry;

public class WorldMagic implements IWorldMagic {
    private final WellspringRegistry wellspringRegistry = new WellspringRegistry();

    @Override public WellspringRegistry getWellspringRegistry() { return wellspringRegistry; }
}
