/*
 * Lets an item's enchantment speed up a MagiChem centrifuge by pushing forward the tick progress
 * of its current separation. The mixin is merged into the shared separation block entity, but both
 * methods act only when the instance is a centrifuge. mia$isWorking decides whether a batch is
 * actively running, and mia$tryAccelerate first calls it, then adds ticks to the shared progress
 * field. After a change it syncs and saves so the new progress reaches clients and is persisted.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.CentrifugeBlockEntity;
import com.aranaira.magichem.block.entity.ext.AbstractBlockEntityWithEfficiency;
import com.aranaira.magichem.block.entity.ext.AbstractSeparationBlockEntity;
import com.aranaira.magichem.capabilities.grime.GrimeProvider;
import com.belbevan.mia.enchantment.JumpOnDeviceAccelerator;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Lets a working centrifuge be accelerated by advancing its separation progress.
 */
@Mixin(value = AbstractSeparationBlockEntity.class, remap = false)
public abstract class MagiChemSeparationAccelerationMixin
        extends AbstractBlockEntityWithEfficiency
        implements JumpOnDeviceAccelerator {
    /**
     * These shadowed fields are the target class's own state, so writes here change the device
     * itself.
     */
    @Shadow protected int progress;
    @Shadow protected int batchSize;
    @Shadow protected int remainingTorque;
    @Shadow protected int remainingAnimus;


    protected MagiChemSeparationAccelerationMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }


    @Shadow
    protected static boolean canCraftItem(AbstractSeparationBlockEntity entity, Function<AbstractSeparationBlockEntity.IDs, Integer> config) {
        // Never runs, because the Mixin processor links calls to the target's real static method.
        throw new AssertionError();
    }

    @Shadow
    public abstract void syncAndSave();

    @Override
    public boolean mia$isWorking() {
        // Any non-centrifuge separation device, an idle one (progress 0) or a stalled one counts
        // as not working.
        if (!((Object) this instanceof CentrifugeBlockEntity centrifuge) || !(this.progress > 0 && !this.isStalled)) {
            return false;
        }

        int grime = GrimeProvider.getCapability(centrifuge).getGrime();
        if (grime >= CentrifugeBlockEntity.getVar(AbstractSeparationBlockEntity.IDs.CONFIG_MAX_GRIME)) {
            return false;
        }

        int allowedDeficit = CentrifugeBlockEntity.getVar(AbstractSeparationBlockEntity.IDs.CONFIG_NO_TORQUE_GRACE_PERIOD);
        // Torque plus animus may go negative down to the grace period, so with a grace of 20, a
        // sum of -19 passes and -20 fails.
        return this.remainingTorque + this.remainingAnimus > -allowedDeficit
                && canCraftItem(centrifuge, CentrifugeBlockEntity::getVar);
    }

    @Override
    public boolean mia$tryAccelerate(int enchantmentLevel) {
        if (!this.mia$isWorking() || !((Object) this instanceof CentrifugeBlockEntity centrifuge)) {
            return false;
        }

        int grime = GrimeProvider.getCapability(centrifuge).getGrime();
        // Total ticks depend on current grime and batch size, so a dirtier centrifuge yields a
        // different target.
        int totalTicks = AbstractSeparationBlockEntity.getOperationTicks(
                grime,
                this.batchSize,
                this.operationTimeMod * 100F,
                CentrifugeBlockEntity::getVar,
                centrifuge::getPoweredOperationTime
        );
        // The cap stops progress at one past the total: with total 200, progress 150 and 80 extra
        // ticks, 230 becomes 201.
        int accelerated = Math.min(
                totalTicks + 1,
                this.progress + JumpOnDeviceAccelerator.acceleratedTicks(totalTicks, enchantmentLevel)
        );
        // Returns false when the bonus is non-positive or progress already sits at the cap, so
        // callers can tell nothing changed.
        if (accelerated <= this.progress) {
            return false;
        }

        this.progress = accelerated;
        this.syncAndSave();
        return true;
    }
}
