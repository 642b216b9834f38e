// Stand-in for the magic mod's IFaction (that mod can't be had here): only what this mod uses.
package com.mna.api.faction;

import net.minecraft.resources.ResourceLocation;

public interface IFaction {
    ResourceLocation getId();
}
