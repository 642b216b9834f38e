// Stand-in for the magic mod's BlockUtils (that mod can't be had here): only what this mod uses.
package com.mna.tools;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Tier;
import net.minecraft.world.level.Level;

public final class BlockUtils {
    private BlockUtils() {}

    /** Whether a spell of the given harvest tier may break the block: any block that is not air. */
    public static boolean canDestroyBlock(@Nullable LivingEntity caster, Level level, BlockPos pos, Tier harvestTier) {
        return !level.m_8055_(pos).m_60795_();
    }
}
