// Stand-in for Minecraft's FluidState (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.f_76191_, 0.0F);

    private final Fluid fluid;
    private final float height;

    /** A fluid and its surface height within the block (0 to 1). */
    public FluidState(Fluid fluid, float height) { this.fluid = fluid; this.height = height; }

    public boolean m_192917_(Fluid other) { return fluid == other; }
    public boolean m_76178_() { return fluid == Fluids.f_76191_; }
    public float m_76155_(BlockGetter level, BlockPos pos) { return height; }
}
