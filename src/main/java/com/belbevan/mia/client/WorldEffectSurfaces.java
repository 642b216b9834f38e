/*
 * Decides whether a block state counts as a full surface: either its m_60804_ check passes at that
 * position or it carries the f_13035_ block tag.
 */
package com.belbevan.mia.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class WorldEffectSurfaces {
    private WorldEffectSurfaces() {
    }

    public static boolean isFullSurface(BlockGetter level, BlockPos pos, BlockState state) {
        return state.m_60804_(level, pos) || state.m_204336_(BlockTags.f_13035_);
    }
}
