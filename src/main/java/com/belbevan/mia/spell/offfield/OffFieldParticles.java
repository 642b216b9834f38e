/*
 * Spawns spell particle effects: a trail and an impact burst for an IdeaBurn, a storm field around
 * a caster, and a seeded wind-and-frost effect over a distant area. Every public method returns
 * before spawning anything unless level.m_5776_() is true and the recipe is valid. Particle kinds
 * are chosen per affinity, picked at random from the recipe's affinity keys with ARCANE as the
 * fallback. Each particle is tinted through recipe.colorParticle and emitted by add, which passes
 * a position and a three-component argument vector to the level. The class keeps no state between
 * calls and holds only constants.
 */
package com.belbevan.mia.spell.offfield;

import com.mna.api.affinity.Affinity;
import com.mna.api.particles.MAParticleType;
import com.mna.api.particles.ParticleInit;
import com.mna.particles.types.movers.ParticleLerpMover;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class OffFieldParticles {
    private static final int SKYFIRE_TRAIL_COUNT = 2;
    private static final int SKYFIRE_BURST_COUNT = 24;
    private static final int STORM_FIELD_COUNT = 6;
    private static final int DISTANT_FINE_SNOW_COUNT = 12;
    private static final int DISTANT_WIND_SHEET_COUNT = 18;
    private static final int DISTANT_GROUND_SNOW_COUNT = 8;
    /**
     * A radius of 16 gives a density scale of 1. The DISTANT_MAX_* values cap each count once
     * larger radii multiply the base counts.
     */
    private static final double DISTANT_DENSITY_REFERENCE_RADIUS = 16;
    private static final int DISTANT_MAX_FINE_SNOW_COUNT = 72;
    private static final int DISTANT_MAX_WIND_SHEET_COUNT = 96;
    private static final int DISTANT_MAX_GROUND_SNOW_COUNT = 48;

    private OffFieldParticles() {}

    public static void spawnSkyfireTrail(IdeaBurn burn) {
        Level level = burn.m_9236_();
        SpellRecipe recipe = burn.getRecipe();
        Entity caster = burn.m_19749_();
        if (!level.m_5776_() || !recipe.isValid()) return;

        RandomSource random = level.m_213780_();
        Affinity affinity = randomAffinity(affinities(recipe), random);
        Vec3 velocity = burn.m_20184_();
        // When velocity fails the m_82556_() > 0 test, a fixed (0, 1, 0) vector stands in, so the
        // trail offset below is still defined.
        Vec3 backward = velocity.m_82556_() > 0.0 ? velocity.m_82541_().m_82548_() : new Vec3(0, 1, 0);

        if (affinity == Affinity.LIGHTNING) {
            // Walk down through empty blocks (at most 30) to find where the bolt strikes.
            BlockPos blocker = BlockPos.m_274446_(burn.m_20182_());
            // The empty-block test runs before the counter, so the counter only advances while the
            // search continues. blocker ends on the first block that fails the test.
            int checked = 0;
            while (level.m_46859_(blocker) && checked++ < 30) blocker = blocker.m_7495_();
            // The bolt runs from the burn's position to the same x and z at the blocker's y, with
            // the end point passed as the argument vector. The return means no trail particles
            // follow a bolt.
            add(level, colored(recipe, caster, ParticleInit.LIGHTNING_BOLT.get()), burn.m_20182_(), new Vec3(burn.m_20185_(), blocker.m_123342_(), burn.m_20189_()));
            return;
        }

        for (int i = 0; i < SKYFIRE_TRAIL_COUNT; i++) {
            // Each trail particle sits behind the burn along backward, scaled by its own random
            // factor, so the two particles land at different distances.
            Vec3 position = burn.m_20182_().m_82549_(backward.m_82490_(random.m_188500_()));
            switch (affinity) {
                case FIRE -> add(level, colored(recipe, caster, ParticleInit.FLAME.get()), position, Vec3.f_82478_);
                case EARTH -> add(level, colored(recipe, caster, ParticleInit.DUST.get()), position.m_82520_(spread(random, 0.05), spread(random, 0.05), spread(random, 0.05)), new Vec3(spread(random, 0.05), -0.5, spread(random, 0.05)));
                case WIND -> add(level, colored(recipe, caster, typed(ParticleInit.AIR_ORBIT.get()).setScale(0.2f).setColor(10, 10, 10)), position, new Vec3(0.1 + random.m_188500_() * 0.6, -0.2, 0.25));
                case WATER -> add(level, colored(recipe, caster, ParticleInit.WATER.get()), position.m_82520_(spread(random, 0.05), spread(random, 0.05), spread(random, 0.05)), new Vec3(spread(random, 0.05), -0.05, spread(random, 0.05)));
                case ICE -> add(level, colored(recipe, caster, ParticleInit.FROST.get()), position.m_82520_(spread(random, 0.05), spread(random, 0.05), spread(random, 0.05)), new Vec3(spread(random, 0.05), spread(random, 0.05), spread(random, 0.05)));
                case HELLFIRE -> add(level, colored(recipe, caster, ParticleInit.HELLFIRE.get()), position.m_82520_(spread(random, 0.05), spread(random, 0.05), spread(random, 0.05)), new Vec3(spread(random, 0.05), spread(random, 0.05), spread(random, 0.05)));
                // ENDER spawns 2 blocks below the trail point with up to 0.5 of horizontal jitter,
                // and passes the trail point itself as its argument.
                case ENDER -> {
                    Vec3 offset = position.m_82520_(spread(random, 0.5), -2.0, spread(random, 0.5));
                    add(level, colored(recipe, caster, ParticleInit.ENDER.get()), offset, position);
                }
                // Droplets get gravity, physics and a max age of 16 from bloodParticle, so they
                // only receive a small horizontal push here.
                case BLOOD -> add(level, colored(recipe, caster, bloodParticle(16)), position.m_82520_(spread(random, 0.25), spread(random, 0.25), spread(random, 0.25)), new Vec3(spread(random, 0.05), 0.0, spread(random, 0.05)));
                case ARCANE, UNKNOWN -> add(level, colored(recipe, caster, ParticleInit.ARCANE.get()), position, new Vec3(spread(random, 0.05), spread(random, 0.05), spread(random, 0.05)));
            }
        }
    }

    public static void spawnSkyfireImpact(IdeaBurn burn) {
        Level level = burn.m_9236_();
        SpellRecipe recipe = burn.getRecipe();
        Entity caster = burn.m_19749_();
        if (!level.m_5776_() || !recipe.isValid()) return;

        RandomSource random = level.m_213780_();
        List<Affinity> affinities = affinities(recipe);
        Vec3 center = burn.m_20182_();
        // Negative radii clamp to 0, which zeroes every radius-scaled reach and speed below. For
        // example, radius 2 sends lightning and ender points 10 blocks out and gives default
        // particles a direction scaled by 0.6.
        float radius = Math.max(0.0f, burn.getImpactRadius());
        // Slots are 2π/24 apart (15°). theta uses i + 1, so the first slot sits at 15° and the
        // last at a full turn.
        double angle = (Math.PI * 2.0) / SKYFIRE_BURST_COUNT;
        for (int i = 0; i < SKYFIRE_BURST_COUNT; i++) {
            double theta = (i + 1) * angle;
            // Each slot draws its own affinity, so a recipe with several affinities mixes particle
            // kinds within one burst.
            Affinity affinity = randomAffinity(affinities, random);
            Vec3 direction = new Vec3(Math.cos(theta), random.m_188500_() * 0.1, Math.sin(theta)).m_82541_();
            switch (affinity) {
                case LIGHTNING -> {
                    // The bolt ends 5 × radius out along the slot direction, with both ends raised
                    // 1 block. Together with the loop's own increment, the next slot used is three
                    // ahead, so a burst holds at most 8 bolts.
                    Vec3 blocker = center.m_82549_(direction.m_82490_(radius * 5.0f)).m_82520_(0, 1, 0);
                    add(level, colored(recipe, caster, ParticleInit.LIGHTNING_BOLT.get()), center.m_82520_(0, 1, 0), blocker);
                    // A bolt takes the place of the next two burst slots.
                    i += 2;
                }
                case ENDER -> {
                    Vec3 source = center.m_82549_(direction.m_82490_(radius * 5.0f));
                    add(level, colored(recipe, caster, ParticleInit.ENDER.get()), source, center.m_82520_(0, 0.25, 0));
                }
                case WIND -> {
                    Vec3 motion = direction.m_82490_(0.3f * radius);
                    Vec3 start = center.m_82549_(direction.m_82490_(0.2)).m_82520_(0, random.m_188500_(), 0);
                    add(level, colored(recipe, caster, typed(ParticleInit.AIR_VELOCITY.get()).setScale(0.2f).setColor(10, 10, 10)), start, motion);
                }
                case BLOOD -> {
                    Vec3 motion = direction.m_82490_(radius * 0.15f + 0.05 * random.m_188500_());
                    add(level, colored(recipe, caster, bloodParticle(16)), center.m_82520_(0, 0.25, 0), motion);
                }
                default -> {
                    MAParticleType particle = switch (affinity) {
                        case FIRE -> typed(ParticleInit.FLAME.get());
                        case EARTH -> typed(ParticleInit.DUST.get());
                        case WATER -> typed(ParticleInit.WATER.get());
                        case ICE -> typed(ParticleInit.FROST.get());
                        case HELLFIRE -> typed(ParticleInit.HELLFIRE.get());
                        case ARCANE -> typed(ParticleInit.ARCANE.get());
                        // Only affinities not handled by the outer switch, such as UNKNOWN, reach
                        // this branch and get gravity sparkles.
                        default -> typed(ParticleInit.SPARKLE_GRAVITY.get());
                    };
                    Vec3 motion = direction.m_82490_(0.3f * radius);
                    Vec3 start = center.m_82549_(direction.m_82490_(0.2)).m_82520_(0, random.m_188500_(), 0);
                    add(level, colored(recipe, caster, particle), start, motion);
                }
            }
        }
    }

    public static void spawnStormField(Level level, LivingEntity caster, SpellRecipe recipe, float radius, float verticalExtent) {
        if (!level.m_5776_() || !recipe.isValid()) return;
        // Randomness here comes from the caster's random source, not the level's.
        RandomSource random = caster.m_217043_();
        Affinity affinity = randomAffinity(affinities(recipe), random);
        Vec3 center = caster.m_20182_();
        float safeRadius = Math.max(0.0f, radius);
        float safeHeight = Math.max(0.0f, verticalExtent);
        // The cast applies before the doubling: radius 4.7 gives 10 + 4 * 2 = 18 as each
        // particle's max age.
        int life = 10 + (int)safeRadius * 2;

        if (affinity == Affinity.LIGHTNING) {
            Vec3 start = randomFieldPoint(center, safeRadius, safeHeight, random);
            Vec3 end = randomFieldPoint(center, safeRadius, safeHeight, random);
            // Lightning draws one bolt between two independent points in the field box and spawns
            // nothing else.
            add(level, colored(recipe, caster, typed(ParticleInit.LIGHTNING_BOLT.get()).setScale(0.08f).setMaxAge(life)), start, end);
            return;
        }

        // Wind uses a third of the count (6 / 3 = 2), floored at 1.
        int background = affinity == Affinity.WIND
            ? Math.max(1, STORM_FIELD_COUNT / 3)
            : STORM_FIELD_COUNT;
        for (int i = 0; i < background; i++) {
            Vec3 position = randomFieldPoint(center, safeRadius, safeHeight, random);
            switch (affinity) {
                case FIRE -> add(level, colored(recipe, caster, typed(ParticleInit.FLAME.get()).setScale(0.08f).setMaxAge(life)), position, slightDrift(random));
                case EARTH -> add(level, colored(recipe, caster, typed(ParticleInit.DUST.get()).setScale(0.08f).setMaxAge(life)), position, slightDrift(random));
                // All wind particles share one fixed argument vector, whose z part is 0.35 or the
                // radius if that is smaller.
                case WIND -> add(level, colored(recipe, caster, typed(ParticleInit.AIR_ORBIT.get()).setScale(0.12f).setMaxAge(life).setColor(10, 10, 10)), position, new Vec3(0.2, 0.02, Math.min(0.35, safeRadius)));
                case WATER -> add(level, colored(recipe, caster, typed(ParticleInit.WATER.get()).setScale(0.08f).setMaxAge(life)), position, slightDrift(random));
                case ICE -> add(level, colored(recipe, caster, typed(ParticleInit.FROST.get()).setScale(0.08f).setMaxAge(life)), position, slightDrift(random));
                case HELLFIRE -> add(level, colored(recipe, caster, typed(ParticleInit.HELLFIRE.get()).setScale(0.08f).setMaxAge(life)), position, slightDrift(random));
                // ENDER receives a second random field point as its argument instead of a drift.
                case ENDER -> add(level, colored(recipe, caster, typed(ParticleInit.ENDER.get()).setScale(0.08f).setMaxAge(life)), position, randomFieldPoint(center, safeRadius, safeHeight, random));
                case BLOOD -> add(level, colored(recipe, caster, bloodParticle(life).setScale(0.08f)), position, Vec3.f_82478_);
                case ARCANE, UNKNOWN -> {
                    Vec3 end = randomFieldPoint(center, safeRadius, safeHeight, random);
                    // ARCANE and UNKNOWN move by a ParticleLerpMover between two field points, so
                    // their argument vector is zero.
                    MAParticleType particle = typed(ParticleInit.ARCANE.get()).setScale(0.08f).setMaxAge(life)
                        .setMover(new ParticleLerpMover(position.f_82479_, position.f_82480_, position.f_82481_,
                            end.f_82479_, end.f_82480_, end.f_82481_));
                    add(level, colored(recipe, caster, particle), position, Vec3.f_82478_);
                }
            }
        }
    }

    public static void spawnDistantSeaOfFrost(Level level, SpellRecipe recipe, Vec3 bottomCenter, float radius, float verticalExtent,
                                              long visualSeed, long gameTime) {
        if (!level.m_5776_() || !recipe.isValid()) return;

        // Seeding from visualSeed and gameTime makes the pattern repeat exactly for the same seed
        // on the same tick. The multiplication is applied before the XOR.
        RandomSource random = RandomSource.m_216335_(visualSeed ^ gameTime * -7046029254386353131L);
        // Wind direction is fixed per seed: 16 bits of the seed mapped onto a full turn.
        double angle = ((visualSeed >>> 8) & 0xFFFFL) * (Math.PI * 2.0 / 65536.0);
        Vec3 wind = new Vec3(Math.cos(angle), 0.0, Math.sin(angle)).m_82541_();
        // crosswind is wind turned a quarter turn in the horizontal plane and is used for all
        // sideways spread.
        Vec3 crosswind = new Vec3(-wind.f_82481_, 0.0, wind.f_82479_);
        // Radius and height clamp to at least 1, so spawn ranges never collapse to a point.
        double extent = Math.max(1.0, radius);
        double height = Math.max(1.0, verticalExtent);
        int densityScale = distantDensityScale(extent);
        // At radius 20 the scale is 2, giving 36 sheets, 24 flakes and 16 ground particles. At
        // radius 40 the scale is 7, so all three counts hit their caps of 96, 72 and 48.
        int windSheetCount = Math.min(DISTANT_MAX_WIND_SHEET_COUNT, DISTANT_WIND_SHEET_COUNT * densityScale);
        int fineSnowCount = Math.min(DISTANT_MAX_FINE_SNOW_COUNT, DISTANT_FINE_SNOW_COUNT * densityScale);
        int groundSnowCount = Math.min(DISTANT_MAX_GROUND_SNOW_COUNT, DISTANT_GROUND_SNOW_COUNT * densityScale);
        // Wind sheets start on a line through a point 0.95 × extent upwind of the centre, spread
        // ±extent across the wind, so they sweep the whole area.
        Vec3 upwindEdge = bottomCenter.m_82546_(wind.m_82490_(extent * 0.95));

        // Integer division picks the first third of the sheets as ground flows, which are lower,
        // slower, shorter-lived and smaller than the rest.
        int groundWindSheetCount = windSheetCount / 3;
        for (int i = 0; i < windSheetCount; i++) {
            double side = spread(random, extent);
            boolean groundFlow = i < groundWindSheetCount;
            double yLift = groundFlow
                ? 0.18 + random.m_188500_() * Math.min(1.0, height)
                : 0.25 + random.m_188500_() * height;
            Vec3 spawn = upwindEdge.m_82549_(crosswind.m_82490_(side)).m_82520_(0, yLift, 0);
            // A blocked spawn is skipped, not retried, so the computed counts are upper bounds.
            if (!isParticleSpaceFree(level, spawn)) continue;
            double speed = groundFlow
                ? 0.30 + random.m_188500_() * 0.24
                : 0.52 + random.m_188500_() * 0.42;
            int life = groundFlow
                ? 28 + random.m_188503_(9)
                : 34 + random.m_188503_(15);
            MAParticleType windStreak = typed(ParticleInit.AIR_VELOCITY.get())
                .setScale(groundFlow
                    ? 0.055f + random.m_188501_() * 0.035f
                    : 0.075f + random.m_188501_() * 0.045f)
                .setMaxAge(life)
                .setPhysics(false);
            // setColor is applied after recipe coloring, with no caster passed, and sets a pale
            // tint with a random alpha.
            windStreak = colored(recipe, null, windStreak).setColor(220, 242, 255, 58 + random.m_188503_(52));
            add(level, windStreak, spawn,
                wind.m_82490_(speed).m_82549_(crosswind.m_82490_(spread(random, 0.035))));
        }

        for (int i = 0; i < fineSnowCount; i++) {
            double theta = random.m_188500_() * Math.PI * 2.0;
            // Taking the square root of the draw before scaling by extent pushes points outward.
            // This spreads them evenly by area when the draw is uniform on [0, 1).
            double distance = Math.sqrt(random.m_188500_()) * extent;
            Vec3 spawn = bottomCenter.m_82520_(
                Math.cos(theta) * distance,
                0.25 + random.m_188500_() * height,
                Math.sin(theta) * distance);
            if (!isParticleSpaceFree(level, spawn)) continue;
            // Flakes have zero gravity and physics off. Their argument adds a slight -0.003
            // downward part to the downwind drift.
            MAParticleType flake = typed(ParticleInit.BLOOD.get())
                .setScale(0.018f + random.m_188501_() * 0.018f)
                .setMaxAge(24 + random.m_188503_(13))
                .setGravity(0.0f)
                .setPhysics(false);
            flake = colored(recipe, null, flake).setColor(225, 245, 255, 120 + random.m_188503_(80));
            add(level, flake, spawn,
                wind.m_82490_(0.08 + random.m_188500_() * 0.10)
                    .m_82549_(crosswind.m_82490_(spread(random, 0.025)))
                    .m_82520_(0, -0.003, 0));
        }

        for (int i = 0; i < groundSnowCount; i++) {
            double theta = random.m_188500_() * Math.PI * 2.0;
            double distance = Math.sqrt(random.m_188500_()) * extent;
            // Ground particles stay low: their lift is 0.08 plus at most 0.38 times the random
            // draw.
            Vec3 spawn = bottomCenter.m_82520_(
                Math.cos(theta) * distance,
                0.08 + random.m_188500_() * 0.38,
                Math.sin(theta) * distance);
            if (!isParticleSpaceFree(level, spawn)) continue;
            MAParticleType mist = typed(ParticleInit.BLOOD.get())
                .setScale(0.026f + random.m_188501_() * 0.022f)
                .setMaxAge(26 + random.m_188503_(10))
                .setGravity(0.0f)
                .setPhysics(false);
            mist = colored(recipe, null, mist).setColor(215, 239, 252, 95 + random.m_188503_(65));
            add(level, mist, spawn,
                wind.m_82490_(0.12 + random.m_188500_() * 0.14)
                    .m_82549_(crosswind.m_82490_(spread(random, 0.04))));
        }
    }

    // Particle counts grow with the covered area relative to the reference radius.
    private static int distantDensityScale(double radius) {
        // Radii below 1 count as 1, and the ratio is squared and rounded up. For example, radius
        // 24 gives 1.5² = 2.25, which rounds up to 3.
        double scale = Math.max(1.0, radius) / DISTANT_DENSITY_REFERENCE_RADIUS;
        return Math.max(1, (int)Math.ceil(scale * scale));
    }

    private static boolean isParticleSpaceFree(Level level, Vec3 position) {
        BlockPos pos = BlockPos.m_274446_(position);
        // Holds when the shape that m_60812_ returns for the block state at the point's block
        // passes m_83281_. Callers skip the spawn otherwise.
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    private static Vec3 randomFieldPoint(Vec3 center, float radius, float height, RandomSource random) {
        // x and z vary within ±radius, a square rather than a circle, and y only rises from the
        // centre, by up to height.
        return new Vec3(center.f_82479_ + spread(random, radius),
            center.f_82480_ + random.m_188500_() * height,
            center.f_82481_ + spread(random, radius));
    }

    private static Vec3 slightDrift(RandomSource random) {
        return new Vec3(spread(random, 0.01), spread(random, 0.01), spread(random, 0.01));
    }

    private static List<Affinity> affinities(SpellRecipe recipe) {
        // Copies the affinity keys into a list so that one can be picked by index.
        return new ArrayList<>(recipe.getAffinity().keySet());
    }

    private static Affinity randomAffinity(List<Affinity> affinities, RandomSource random) {
        // An empty list falls back to ARCANE, so callers always get an affinity.
        return affinities.isEmpty() ? Affinity.ARCANE : affinities.get(random.m_188503_(affinities.size()));
    }

    private static MAParticleType bloodParticle(int age) {
        // Droplets are tinted with the blood affinity colour, with gravity 0.05 and physics on,
        // and live for the given age.
        return typed(ParticleInit.DROPLET.get())
            .setColor(Affinity.BLOOD)
            .setGravity(0.05f)
            .setMaxAge(age)
            .setPhysics(true);
    }

    private static MAParticleType colored(SpellRecipe recipe, Entity caster, ParticleType<?> type) {
        return colored(recipe, caster, typed(type));
    }

    private static MAParticleType colored(SpellRecipe recipe, Entity caster, MAParticleType particle) {
        // Every particle passes through the recipe's colorParticle with the given caster, which is
        // null for the distant effect.
        return recipe.colorParticle(particle, caster);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static MAParticleType typed(ParticleType<?> type) {
        // The raw cast lets any ParticleType<?> be wrapped in an MAParticleType.
        return new MAParticleType((ParticleType) type);
    }

    private static void add(Level level, MAParticleType particle, Vec3 position, Vec3 arguments) {
        // The three argument components go straight to the level call. Depending on the particle
        // kind, the callers use them as motion or as a target point.
        level.m_7106_(particle, position.f_82479_, position.f_82480_, position.f_82481_, arguments.f_82479_, arguments.f_82480_, arguments.f_82481_);
    }

    private static double spread(RandomSource random, double range) {
        // The result is symmetric around zero: a draw d maps to (2d − 1) × range, so d = 0.75 with
        // range 0.05 gives 0.025.
        return (random.m_188500_() * 2.0 - 1.0) * range;
    }
}
