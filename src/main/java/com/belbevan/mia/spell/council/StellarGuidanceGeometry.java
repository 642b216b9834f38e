/*
 * Deterministic geometry for a starfield spell: from an impact point, a radius, a precision level
 * and a seed, it builds the falling rays and the repeating rounds of reaction orbs. rayCount sizes
 * the ray set, and rays lays them out. orbRoundInterval sets the tick length of each orb round,
 * and pulses lays out one round. Both layouts reseed a private random source through mix, so the
 * same seed always reproduces the same pattern. Rays and orbs draw from separate random streams
 * because each uses a different salt.
 */
package com.belbevan.mia.spell.council;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Pure geometry for a stable ray pattern and recurring reaction orbs. */
public final class StellarGuidanceGeometry {
    public static final int WINDUP_TICKS = 20;
    public static final int RAY_EXTENSION_TICKS = 5;
    public static final float RAY_RADIUS = 0.20F;
    public static final double RAY_VISUAL_START_ADVANCE = 0.05D;
    public static final double RAY_FADE_CAP_LENGTH = 0.14D;
    public static final double RAY_LENGTH = 48D;

    public static final float PULSE_MIN_RADIUS = 0.50F;
    public static final float PULSE_MAX_RADIUS = 1.00F;
    public static final float PULSE_MIN_HEIGHT = 0.50F;
    public static final float PULSE_MAX_HEIGHT = 3.50F;
    /**
     * The golden angle, about 2.4 radians, turns each successive ray by a fixed irrational
     * fraction of a circle, so rays spread around the field without lining up.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3D - Math.sqrt(5D));

    private StellarGuidanceGeometry() {
    }

    /**
     * Scales a base of 14 rays linearly with radius relative to 4 and with precision. Radius 4 and
     * precision 0 give 14; precision 3 doubles that to 28. The result is clamped to at least 1 and
     * at most the configured maximum, which is itself floored at 1, so radius 0 still yields one
     * ray.
     */
    public static int rayCount(float radius, int precision, int configuredMaximum) {
        int normalizedPrecision = Mth.m_14045_(precision, 0, 3);
        int desired = Math.round(14F * (Math.max(0F, radius) / 4F) * (1F + normalizedPrecision / 3F));
        return Mth.m_14045_(desired, 1, Math.max(1, configuredMaximum));
    }

    /**
     * Returns one ray per requested count (at least 1) in an unmodifiable list; radii below 0.25
     * are raised to 0.25.
     */
    public static List<RayDefinition> rays(Vec3 impact, float radius, long seed, int count) {
        int safeCount = Math.max(1, count);
        float safeRadius = Math.max(0.25F, radius);
        // The fixed salt keeps this stream independent from the orb stream even when both use the
        // same seed.
        RandomSource random = RandomSource.m_216335_(mix(seed, 1369956634L));
        double rotation = random.m_188500_() * 6.2831854820251465D;
        List<RayDefinition> result = new ArrayList<>(safeCount);
        for (int index = 0; index < safeCount; index++) {
            // Stratifies the start positions: ray i draws from its own band of width about
            // 0.35/count, centred at (i+0.5)/count. Taking the square root of that fraction
            // spreads starts evenly over the disc's area, out to 90% of the radius.
            double stratum = (index + 0.5D + (random.m_188500_() - 0.5D) * 0.35D) / safeCount;
            double horizontalRadius = Math.sqrt(Mth.m_14008_(stratum, 0D, 1D)) * safeRadius * 0.90D;
            // A random base rotation plus the golden-angle step spirals the starts around the
            // centre, and a small jitter of ±0.14 rad breaks up the exact spiral.
            double angle = rotation + GOLDEN_ANGLE * index + (random.m_188500_() - 0.5D) * 0.28D;
            double startX = Math.cos(angle) * horizontalRadius;
            double startZ = Math.sin(angle) * horizontalRadius;
            // Starts sit 4 to 6 blocks above the impact point.
            double startHeight = 4D + random.m_188500_() * 2D;

            // Lean each ray toward a nearby ground target, kept inside the field radius.
            double targetAngle = random.m_188500_() * 6.2831854820251465D;
            // The ground target lies 0.18 to 0.70 blocks from the start's horizontal position, so
            // each ray falls at a slight slant.
            double targetRadius = 0.18D + random.m_188500_() * 0.52D;
            double targetX = startX + Math.cos(targetAngle) * targetRadius;
            double targetZ = startZ + Math.sin(targetAngle) * targetRadius;
            double targetLength = Math.sqrt(targetX * targetX + targetZ * targetZ);
            double maxTargetRadius = safeRadius * 0.96D;
            // A target beyond 96% of the radius is scaled back onto that circle. With radius 4 the
            // limit is 3.84, so a target 4.2 out is multiplied by 3.84/4.2.
            if (targetLength > maxTargetRadius) {
                targetX *= maxTargetRadius / targetLength;
                targetZ *= maxTargetRadius / targetLength;
            }

            Vec3 origin = impact.m_82520_(startX, startHeight, startZ);
            Vec3 target = impact.m_82520_(targetX, 0.05D, targetZ);
            // Origin and target always differ by at least 3.95 blocks vertically, so the vector
            // being normalised is never zero.
            Vec3 direction = target.m_82546_(origin).m_82541_();
            // Star scale varies between 0.82 and 1.18.
            float size = 0.82F + random.m_188501_() * 0.36F;
            result.add(new RayDefinition(origin, direction, size));
        }
        return List.copyOf(result);
    }

    /**
     * One round lasts 20 ticks at precision 0, shrinking by 5 per level to 5 ticks at precision 3.
     */
    public static int orbRoundInterval(int precision) {
        return 20 - 5 * Mth.m_14045_(precision, 0, 3);
    }

    public static List<PulseDefinition> pulses(Vec3 impact, float fieldRadius, int precision,
            long seed, int round) {
        float safeRadius = Math.max(0.25F, fieldRadius);
        int interval = orbRoundInterval(precision);
        // Orb count grows with radius and is clamped to 2..6. Radius 4 gives round(3) = 3, radius
        // 8 gives 6, and the minimum radius 0.25 rounds to 0 and is lifted to 2.
        int count = Mth.m_14045_(Math.round(3F * safeRadius / 4F), 2, 6);
        // Stagger is capped at interval − 3 and at most 4, so 2 + stagger never exceeds interval −
        // 1. Every orb of a round therefore activates before the next round begins. Interval 20
        // allows 0..4, and interval 5 allows 0..2.
        int maximumStagger = Math.min(4, Math.max(0, interval - 3));
        // The round number is folded into the salt, so each round places its orbs differently
        // while the sequence stays reproducible from the seed.
        RandomSource random = RandomSource.m_216335_(
                mix(seed, 189911053L + round * 2654435769L));
        List<PulseDefinition> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            double angle = random.m_188500_() * 6.2831854820251465D;
            // A square-root radial distribution fills the circle naturally
            // instead of clustering every random orb at the centre.
            double distance = Math.sqrt(random.m_188500_()) * safeRadius;
            Vec3 position = impact.m_82520_(Math.cos(angle) * distance, 0D,
                    Math.sin(angle) * distance);
            float radius = Mth.m_14179_(random.m_188501_(), PULSE_MIN_RADIUS, PULSE_MAX_RADIUS);
            float height = Mth.m_14179_(
                    random.m_188501_(), PULSE_MIN_HEIGHT, PULSE_MAX_HEIGHT);
            // Picks an extra delay from 0 to maximumStagger inclusive.
            int stagger = maximumStagger == 0 ? 0 : random.m_188503_(maximumStagger + 1);
            // Round 3 with interval 20 and stagger 1 activates at tick 63.
            int activeTick = round * interval + 2 + stagger;
            result.add(new PulseDefinition(position, radius, height, activeTick, round,
                    index, random.m_188501_() * (float) (Math.PI * 2D)));
        }
        return List.copyOf(result);
    }

    /**
     * Spreads the seed's bits through alternating xor-shifts and multiplications, so seeds or
     * salts that differ slightly still start the random source in very different states.
     */
    private static long mix(long seed, long salt) {
        long value = seed ^ salt;
        value ^= value >>> 33;
        value *= 0xFF51AFD7ED558CCDL;
        value ^= value >>> 33;
        value *= 0xC4CEB9FE1A85EC53L;
        return value ^ (value >>> 33);
    }

    /**
     * The direction is a unit vector pointing from the origin toward the ray's ground target.
     */
    public record RayDefinition(Vec3 origin, Vec3 direction, float starScale) {
    }

    /**
     * impactActiveTick is counted from the start of the effect, and rotation is a random angle in
     * radians within a full turn.
     */
    public record PulseDefinition(Vec3 position, float radius, float centerHeight, int impactActiveTick,
            int round, int index, float rotation) {
    }
}
