// Stand-in for the magic mod's IRitualContext (that mod can't be had here): only what this mod uses.
package com.mna.api.rituals;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface IRitualContext {
    Player getCaster();

    BlockPos getCenter();

    Level getLevel();

    List<RitualBlockPos> getAllPositions();

    NonNullList<ItemStack> getCollectedReagents();

    void replaceReagents(ResourceLocation dynamicIngredient, NonNullList<ResourceLocation> replacements);
}
