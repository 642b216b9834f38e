// Stand-in for Minecraft's VoxelShape (the game can't be had here): only what this mod uses.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final AABB box; // in block-local coordinates; null when empty

    public VoxelShape(AABB box) { this.box = box; }

    public boolean m_83281_() { return box == null; }

    public double m_83297_(Direction.Axis axis) {
        if (box == null) return Double.NEGATIVE_INFINITY;
        return switch (axis) { case X -> box.f_82291_; case Y -> box.f_82292_; case Z -> box.f_82293_; };
    }
}
