// Stand-in for the magic mod's IEntityHelper (that mod can't be had here): only what this mod uses.
package com.mna.api.entities;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface IEntityHelper {
    void createPresentItemEntity(Level level, double x, double y, double z, ItemStack stack);
}
