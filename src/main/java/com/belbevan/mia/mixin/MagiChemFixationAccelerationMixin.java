/*
 * Adds acceleration to fixation block entities, limited to the fusery subclass. mia$isWorking
 * checks stall state, grime, the combined torque and animus budget and whether the item can be
 * crafted; mia$tryAccelerate gates on it, recomputes the operation length and advances progress up
 * to one tick past it before syncing.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.FuseryBlockEntity;
import com.aranaira.magichem.block.entity.ext.AbstractBlockEntityWithEfficiency;
import com.aranaira.magichem.block.entity.ext.AbstractFixationBlockEntity;
import com.aranaira.magichem.capabilities.grime.GrimeProvider;
import com.belbevan.mia.enchantment.JumpOnDeviceAccelerator;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = AbstractFixationBlockEntity.class, remap = false)
public abstract class MagiChemFixationAccelerationMixin extends AbstractBlockEntityWithEfficiency implements JumpOnDeviceAccelerator {
    /**
     * Exists only because the mixin extends the target's superclass to reach inherited fields.
     */
    protected MagiChemFixationAccelerationMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) { super((BlockEntityType) type, pos, state); }
    @Shadow protected int progress; @Shadow protected int batchSize; @Shadow protected int remainingTorque; @Shadow protected int remainingAnimus;
    @Shadow protected static boolean canCraftItem(AbstractFixationBlockEntity entity, Function<AbstractFixationBlockEntity.IDs, Integer> getVar) { throw new AssertionError(); }
    @Shadow public abstract void syncAndSave();

    @Override
    public boolean mia$isWorking() {
        if (!((Object) this instanceof FuseryBlockEntity device) || progress <= 0 || isStalled) return false;
        // Grime at or above the configured maximum counts as stopped.
        if (GrimeProvider.getCapability(device).getGrime() >= FuseryBlockEntity.getVar(AbstractFixationBlockEntity.IDs.CONFIG_MAX_GRIME)) return false;
        int grace = FuseryBlockEntity.getVar(AbstractFixationBlockEntity.IDs.CONFIG_NO_TORQUE_GRACE_PERIOD);
        // Torque plus animus may go negative, down to just above minus the grace period: with
        // grace 20, a sum of -10 still counts as working, -20 does not.
        return remainingTorque + remainingAnimus > -grace && canCraftItem(device, FuseryBlockEntity::getVar);
    }

    @Override
    public boolean mia$tryAccelerate(int level) {
        if (!mia$isWorking() || !((Object) this instanceof FuseryBlockEntity device)) return false;
        // Recomputed on each call from current grime, batch size and operationTimeMod scaled by
        // 100.
        int max = AbstractFixationBlockEntity.getOperationTicks(GrimeProvider.getCapability(device).getGrime(), batchSize, this.operationTimeMod * 100.0F, FuseryBlockEntity::getVar, device::getPoweredOperationTime);
        // Capped at max + 1; e.g. max 100, progress 95 and a 20-tick jump give min(101, 115) =
        // 101.
        int accelerated = Math.min(max + 1, progress + JumpOnDeviceAccelerator.acceleratedTicks(max, level));
        if (accelerated <= progress) return false;
        progress = accelerated; syncAndSave(); return true;
    }
}
