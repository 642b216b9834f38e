/*
 * Adds acceleration to distillation block entities, but only for the distillery subclass; any
 * other subclass reports not working and is never advanced. mia$isWorking mirrors the conditions
 * for progress (heat, grime, stall state and a craftable recipe), and mia$tryAccelerate recomputes
 * the operation length from grime, batch size and efficiency before jumping progress forward and
 * syncing.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.DistilleryBlockEntity;
import com.aranaira.magichem.block.entity.ext.AbstractBlockEntityWithEfficiency;
import com.aranaira.magichem.block.entity.ext.AbstractDistillationBlockEntity;
import com.aranaira.magichem.capabilities.grime.GrimeProvider;
import com.aranaira.magichem.recipe.DistillationFabricationRecipe;
import com.aranaira.magichem.recipe.FluidDistillationFabricationRecipe;
import com.belbevan.mia.enchantment.JumpOnDeviceAccelerator;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = AbstractDistillationBlockEntity.class, remap = false)
public abstract class MagiChemDistillationAccelerationMixin extends AbstractBlockEntityWithEfficiency implements JumpOnDeviceAccelerator {
    /**
     * The mixin extends the target's superclass so inherited fields such as isStalled and
     * operationTimeMod resolve; this constructor only satisfies the compiler.
     */
    protected MagiChemDistillationAccelerationMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) { super((BlockEntityType) type, pos, state); }
    @Shadow protected int progress; @Shadow protected int batchSize; @Shadow protected int remainingHeat; @Shadow protected DistillationFabricationRecipe currentRecipe;
    @Shadow protected FluidDistillationFabricationRecipe currentFluidRecipe; @Shadow protected FluidStack inputTank;
    @Shadow protected static boolean canProcessFluid(AbstractDistillationBlockEntity entity, FluidDistillationFabricationRecipe recipe, Function<AbstractDistillationBlockEntity.IDs, Integer> getVar) { throw new AssertionError(); }
    @Shadow protected static boolean canProcessItem(AbstractDistillationBlockEntity entity, DistillationFabricationRecipe recipe, Function<AbstractDistillationBlockEntity.IDs, Integer> getVar) { throw new AssertionError(); }
    @Shadow protected static boolean canCraftRandom(AbstractDistillationBlockEntity entity, Function<AbstractDistillationBlockEntity.IDs, Integer> getVar) { throw new AssertionError(); }
    @Shadow public abstract void syncAndSave();

    @Override
    public boolean mia$isWorking() {
        if (!((Object) this instanceof DistilleryBlockEntity device) || progress <= 0 || remainingHeat <= 0 || isStalled) return false;
        // Grime at or above the configured maximum counts as stopped, so a fully grimed distillery
        // is not accelerated.
        if (GrimeProvider.getCapability(device).getGrime() >= DistilleryBlockEntity.getVar(AbstractDistillationBlockEntity.IDs.CONFIG_MAX_GRIME)) return false;
        // A non-empty input tank selects the fluid path; then only a fluid recipe counts, even if
        // an item recipe is also set.
        if (!inputTank.isEmpty()) return currentFluidRecipe != null && canProcessFluid(device, currentFluidRecipe, DistilleryBlockEntity::getVar);
        // With no item recipe the device may still be crafting a random output, which
        // canCraftRandom decides.
        return currentRecipe != null ? canProcessItem(device, currentRecipe, DistilleryBlockEntity::getVar) : canCraftRandom(device, DistilleryBlockEntity::getVar);
    }

    @Override
    public boolean mia$tryAccelerate(int level) {
        // The instanceof test is repeated to bind device; mia$isWorking has already returned false
        // for non-distilleries.
        if (!mia$isWorking() || !((Object) this instanceof DistilleryBlockEntity device)) return false;
        // The length depends on current grime and batch size, with operationTimeMod scaled by 100,
        // so it can differ between calls.
        int max = AbstractDistillationBlockEntity.getOperationTicks(GrimeProvider.getCapability(device).getGrime(), batchSize, this.operationTimeMod * 100.0F, DistilleryBlockEntity::getVar, device::getPoweredOperationTime);
        // Progress may reach max + 1; e.g. max 200, progress 180 and a 50-tick jump give min(201,
        // 230) = 201.
        int accelerated = Math.min(max + 1, progress + JumpOnDeviceAccelerator.acceleratedTicks(max, level));
        // Returns false without saving when the jump adds nothing, such as when progress already
        // sits at the cap.
        if (accelerated <= progress) return false;
        progress = accelerated; syncAndSave(); return true;
    }
}
