// Stand-in for MagiChem's AbstractFixationBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity.ext;

import java.util.function.Function;
import java.util.function.IntSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFixationBlockEntity extends AbstractBlockEntityWithEfficiency {
    protected int progress;
    protected int batchSize = 1;
    protected int remainingTorque;
    protected int remainingAnimus;
    protected final SimpleContainer inputSlots;
    protected final SimpleContainer outputSlots;
    protected ItemStack recipeItem = ItemStack.f_41583_;

    protected AbstractFixationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int inputSlotCount, int outputSlotCount) {
        super(type, pos, state);
        this.inputSlots = new SimpleContainer(inputSlotCount);
        this.outputSlots = new SimpleContainer(outputSlotCount);
    }

    public ItemStack getRecipeItem() { return recipeItem; }

    public SimpleContainer getContentsOfInputSlots() { return inputSlots; }

    public SimpleContainer getContentsOfInputSlots(Function<IDs, Integer> getVar) { return inputSlots; }

    public SimpleContainer getContentsOfOutputSlots() { return outputSlots; }

    /**
     * Always the enum default of 200 in this stub, never a configured value.
     */
    public int getPoweredOperationTime() { return IDs.CONFIG_OPERATION_TIME.defaultValue; }

    /**
     * Grime, batchSize and getVar are ignored in this stub; e.g. 200 ticks at efficiency 200 gives
     * 100.
     */
    public static int getOperationTicks(int grime, int batchSize, float efficiency, Function<IDs, Integer> getVar, IntSupplier poweredOperationTime) {
        return scaledOperationTicks(poweredOperationTime.getAsInt(), efficiency);
    }

    public enum IDs {
        CONFIG_MAX_GRIME(1000), CONFIG_NO_TORQUE_GRACE_PERIOD(100), CONFIG_OPERATION_TIME(200);
        public final int defaultValue;

        IDs(int defaultValue) { this.defaultValue = defaultValue; }
    }
}
