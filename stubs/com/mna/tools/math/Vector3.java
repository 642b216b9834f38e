// Stand-in for the magic mod's Vector3 (that mod can't be had here): only what this mod uses.
package com.mna.tools.math;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Vector3 {
    public double x, y, z;

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vec3 vec) { this(vec.f_82479_, vec.f_82480_, vec.f_82481_); }

    public Vector3(BlockPos pos) { this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); }

    public static Vector3 zero() { return new Vector3(0, 0, 0); }

    public static Vector3 up() { return new Vector3(0, 1, 0); }

    public Vector3 add(Vector3 other) { x += other.x; y += other.y; z += other.z; return this; }

    public Vector3 scale(double factor) { x *= factor; y *= factor; z *= factor; return this; }

}
