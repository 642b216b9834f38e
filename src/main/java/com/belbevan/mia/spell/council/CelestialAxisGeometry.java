/*
 * Stateless geometry helpers for the Celestial Axis beam. They limit pitch over the channel, build
 * a beam direction from yaw and pitch, and place the globe and aim point after a ray trace from
 * the caster's eye. constrainedPitch feeds constrainedDirection, and that result can be passed to
 * solveAim, which runs every direction through safeDirection first.
 */
package com.belbevan.mia.spell.council;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Beam and cast-position geometry for Celestial Axis. */
public final class CelestialAxisGeometry {
    public static final int WINDUP_TICKS = 30;
    public static final int APPLICATION_INTERVAL_TICKS = 10;
    public static final int RELEASE_VISUAL_TICKS = 6;
    public static final float BEAM_COLLISION_RADIUS = 0.75F;
    public static final float SKY_INFLUENCE_RADIUS = 4.0F;
    public static final float GLOBE_DISTANCE = 2.0F;
    public static final float GLOBE_BLOCK_CLEARANCE = 0.78F;
    public static final float GLOBE_ENTITY_CLEARANCE = 0.24F;
    public static final int WINDUP_PITCH_CENTER_TICKS = 10;
    public static final float ACTIVE_PITCH_LIMIT = 45.0F;

    private CelestialAxisGeometry() {}

    /**
     * For the first 30 ticks the pitch eases from the clamped start pitch to level, reaching 0 at
     * tick 10 and holding there; after that the requested pitch is clamped to ±45. Example: a
     * start pitch of -60 at age 5 gives progress 0.5, which smoothing leaves at 0.5, so the pitch
     * is -30.
     */
    public static float constrainedPitch(float requestedPitch, float channelAge, float castStartPitch) {
        if (channelAge < WINDUP_TICKS) {
            float progress = Mth.m_14036_(channelAge / WINDUP_PITCH_CENTER_TICKS, 0.0F, 1.0F);
            progress = progress * progress * (3.0F - 2.0F * progress);
            return Mth.m_14179_(progress,
                    Mth.m_14036_(castStartPitch, -90.0F, 90.0F), 0.0F);
        }
        return Mth.m_14036_(requestedPitch, -ACTIVE_PITCH_LIMIT, ACTIVE_PITCH_LIMIT);
    }

    public static Vec3 constrainedDirection(float yaw, float requestedPitch, float channelAge, float castStartPitch) {
        return Vec3.m_82498_(
                constrainedPitch(requestedPitch, channelAge, castStartPitch), yaw).m_82541_();
    }

    public static AimGeometry solveAim(
            net.minecraft.world.entity.LivingEntity caster, Vec3 direction, double beamRange,
            float partialTick) {
        Vec3 normalized = safeDirection(direction);
        Vec3 eye = caster.m_20299_(partialTick);
        // The trace is never shorter than 2 blocks, so the globe slot is covered even when the
        // range is zero or negative.
        double traceRange = Math.max(2.0D, GLOBE_DISTANCE + Math.max(0.0D, beamRange));
        Vec3 traceEnd = eye.m_82549_(normalized.m_82490_(traceRange));
        net.minecraft.world.phys.HitResult hit =
                com.mna.api.spells.targeting.SpellTargetHelper.rayTrace(
                        caster, caster.m_9236_(), eye, normalized, true, false,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        entity -> entity != caster && entity.m_6084_() && entity.m_6087_(),
                        new net.minecraft.world.phys.AABB(eye, traceEnd).m_82400_(1.0D),
                        traceRange);
        Vec3 aimPoint = hit == null ? traceEnd : hit.m_82450_();
        double hitDistance = eye.m_82554_(aimPoint);
        // The globe is pulled back from whatever was hit: a block at 1.5 with 0.78 clearance puts
        // it at 0.72, an entity at 1.0 with 0.24 clearance puts it at 0.76, and any hit farther
        // than 2 plus its clearance leaves it at 2.
        double clearance = hit == null || hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS
                ? 0.0D
                : hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK
                        ? GLOBE_BLOCK_CLEARANCE : GLOBE_ENTITY_CLEARANCE;
        double globeDistance = Math.min(
                GLOBE_DISTANCE, Math.max(0.0D, hitDistance - clearance));
        return new AimGeometry(
                eye,
                eye.m_82549_(normalized.m_82490_(globeDistance)),
                aimPoint,
                normalized,
                hit == null ? net.minecraft.world.phys.HitResult.Type.MISS : hit.m_6662_());
    }

    public static Vec3 safeDirection(Vec3 direction) {
        // Null or near-zero vectors fall back to +Z, so normalizing never divides by zero.
        return direction == null || direction.m_82556_() < 1.0E-8
                ? new Vec3(0.0D, 0.0D, 1.0D)
                : direction.m_82541_();
    }

    /**
     * Rounds to the nearest whole number and clamps the result to 0 or 1, so 0.4 gives 0 and 0.6
     * gives 1.
     */
    public static int precision(float value) {
        return Mth.m_14045_(Math.round(value), 0, 1);
    }

    public record AimGeometry(Vec3 eye, Vec3 origin, Vec3 aimPoint, Vec3 direction,
            net.minecraft.world.phys.HitResult.Type aimType) {}
}
