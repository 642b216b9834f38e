// Stand-in for the magic mod's RunicAnvilTile (that mod can't be had here): only what this mod uses.
package com.mna.blocks.tileentities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Slot 0 the pattern, slot 1 the material; each hammer use advances the craft. */
public class RunicAnvilTile extends InventoryTile {
    private int progress;

    public RunicAnvilTile(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 2);
    }

    /** Adds one hammer strike of the given tier and returns the progress reached. */
    public int advanceCrafting(Player player, int tier) {
        progress += Math.max(1, tier);
        return progress;
    }
}
