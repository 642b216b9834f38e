// Stand-in for MagiChem's AbstractBlockEntityWithEfficiency (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity.ext;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractBlockEntityWithEfficiency extends BlockEntity {
    protected boolean isStalled;
    // Multiplier on operation speed from the device's efficiency (1 = unmodified).
    protected float operationTimeMod = 1.0F;

    protected AbstractBlockEntityWithEfficiency(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void syncAndSave() {
        m_6596_();
    }

    // Operation length in ticks: the powered operation time scaled by the efficiency percentage.
    protected static int scaledOperationTicks(int poweredOperationTime, float efficiency) {
        return Math.max(1, Math.round(poweredOperationTime * 100.0F / Math.max(1.0F, efficiency)));
    }
}
