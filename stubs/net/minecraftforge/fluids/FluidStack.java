// Stand-in for Forge's FluidStack (the game can't be had here): only what this mod uses.
package net.minecraftforge.fluids;

import net.minecraft.resources.ResourceLocation;

public class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(new ResourceLocation("minecraft", "empty"), 0);

    private final ResourceLocation fluid;
    private int amount;

    /** Plumbing: a fluid named by id, with an amount in millibuckets. */
    public FluidStack(ResourceLocation fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public boolean isEmpty() { return amount <= 0 || fluid.equals(EMPTY.fluid); }

    public int getAmount() { return amount; }

}
