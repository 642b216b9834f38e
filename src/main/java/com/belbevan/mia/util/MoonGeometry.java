/*
 * Turns the level's value for a partial tick into a full-turn angle. It then rotates three fixed
 * axis vectors by that pitch and a fixed -π/2 yaw, and returns them as the direction, right and up
 * of a Frame.
 */
package com.belbevan.mia.util;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MoonGeometry {
    private MoonGeometry() {}

    public static Frame frame(Level level, float partialTick) {
        // A value of 0.25 becomes π/2 radians and therefore a pitch of -π/2.
        double celestialAngle = level.m_46942_(partialTick) * Math.PI * 2.0D;
        float pitch = (float) -celestialAngle;
        float yaw = (float) -Math.PI / 2.0F;
        Vec3 direction = rotate(new Vec3(0.0D, -1.0D, 0.0D), pitch, yaw);
        Vec3 right = rotate(new Vec3(1.0D, 0.0D, 0.0D), pitch, yaw);
        Vec3 up = rotate(new Vec3(0.0D, 0.0D, 1.0D), pitch, yaw);
        return new Frame(direction, right, up);
    }

    private static Vec3 rotate(Vec3 vec, float pitch, float yaw) {
        return vec.m_82496_(pitch).m_82524_(yaw).m_82541_();
    }

    public record Frame(Vec3 direction, Vec3 right, Vec3 up) {}
}
