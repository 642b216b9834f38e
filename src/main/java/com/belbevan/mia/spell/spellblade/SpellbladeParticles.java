/*
 * Spawns affinity-tinted particle effects for spellblade hits, resonance rings, etching buffs and
 * scar trails, all from the server side. Each public method works out a center from an entity's
 * position and height or from a given point, then emits particles through the server level.
 * Methods that take only an entity return early when that entity's level is not a ServerLevel. The
 * colored helper wraps a registered particle type in a new MAParticleType with the affinity color,
 * scale and maximum age. Lightning impacts send particles from above the target to below it
 * through the network dispatcher instead.
 */
package com.belbevan.mia.spell.spellblade;

import com.belbevan.mia.registry.ParticleRegistry;
import com.mna.api.affinity.Affinity;
import com.mna.api.particles.MAParticleType;
import com.mna.network.ServerMessageDispatcher;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Particle helpers for the spellblade shapes. Keeps the shape classes
 * focused on targeting/dispatch.
 */
public final class SpellbladeParticles
{
    /**
     * Only static helpers live here, so no instance is created.
     */
    private SpellbladeParticles()
    {
    }

    /**
     * The impact particle depends on the affinity: fire and earth have their own particles,
     * lightning is sent to spawnLightningImpact, and every other affinity falls through to the
     * generic onslaught impact.
     */
    public static void spawnOnslaughtImpact(LivingEntity target, Affinity affinity)
    {
        // Particles can only be sent from the server, so a call on the client does nothing.
        if (!(target.m_9236_() instanceof ServerLevel level))
        {
            return;
        }

        // The burst is centered at 55% of the target's height, so a target 1.8 tall gets it about
        // 0.99 above its feet.
        Vec3 center = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0);
        if (affinity == Affinity.FIRE)
        {
            level.m_8767_(colored(ParticleRegistry.SPELLBLADE_ONSLAUGHT_FIRE_IMPACT.get(), affinity, 0.15F, 14),
                center.f_82479_, center.f_82480_, center.f_82481_, 20, 0.35, 0.35, 0.35, 0.035);
            return;
        }

        if (affinity == Affinity.EARTH)
        {
            // The earth burst sits 0.2 lower and has a flatter vertical spread (0.18 against 0.4),
            // so it hugs the ground.
            level.m_8767_(colored(ParticleRegistry.SPELLBLADE_ONSLAUGHT_EARTH_IMPACT.get(), affinity, 0.16F, 18),
                center.f_82479_, center.f_82480_ - 0.2, center.f_82481_, 22, 0.4, 0.18, 0.4, 0.025);
            return;
        }

        if (affinity == Affinity.LIGHTNING)
        {
            // The full height is passed so that the strands can reach above and below the body.
            spawnLightningImpact(level, center, target.m_20206_(), affinity);
            return;
        }

        level.m_8767_(colored(ParticleRegistry.SPELLBLADE_ONSLAUGHT_IMPACT.get(), affinity, 0.12F, 14),
            center.f_82479_, center.f_82480_, center.f_82481_, 18, 0.35, 0.35, 0.35, 0.025);
    }

    /**
     * Only water and ice draw the ring; for any other affinity the loop runs but spawns nothing.
     */
    public static void spawnOnslaughtResonance(Player player, LivingEntity primaryTarget, double radius, Affinity affinity)
    {
        // A zero or negative radius would collapse the ring, so nothing is drawn.
        if (!(primaryTarget.m_9236_() instanceof ServerLevel level) || radius <= 0.0)
        {
            return;
        }

        Vec3 center = primaryTarget.m_20182_().m_82520_(0.0, 0.25, 0.0);
        // The point count grows with the radius but never drops below 14; radius 2.5 gives
        // ceil(35) = 35 points.
        int points = Math.max(14, (int) Math.ceil(radius * 14.0));
        for (int i = 0; i < points; i++)
        {
            // Points are spaced evenly around a full turn, e.g. i = 7 of 28 gives a quarter turn.
            double angle = Math.PI * 2.0 * (double) i / (double) points;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;

            if (affinity == Affinity.WATER)
            {
                level.m_8767_(colored(ParticleRegistry.SPELLBLADE_ONSLAUGHT_WATER_RESONANCE.get(), affinity, 0.13F, 18),
                    x, center.f_82480_, z, 3, 0.1, 0.2, 0.1, 0.02);
            }
            else if (affinity == Affinity.ICE)
            {
                level.m_8767_(colored(ParticleRegistry.SPELLBLADE_ONSLAUGHT_ICE_RESONANCE.get(), affinity, 0.14F, 18),
                    x, center.f_82480_, z, 3, 0.1, 0.2, 0.1, 0.015);
            }
        }
    }

    /**
     * A 20-point ring of radius 0.6 is drawn at mid-height, using the affinity's etching particle.
     */
    public static void spawnEtchingBuff(ServerLevel level, LivingEntity player, Affinity base)
    {
        MAParticleType particle = etchingParticle(base);
        // Any affinity outside the six mapped in etchingParticle gets no effect.
        if (particle == null)
        {
            return;
        }

        Vec3 center = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
        int points = 20;
        for (int i = 0; i < points; i++)
        {
            double angle = Math.PI * 2.0 * (double) i / (double) points;
            double radius = 0.6;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            level.m_8767_(colored(particle, base, 0.14F, 16),
                x, center.f_82480_, z, 1, 0.05, 0.25, 0.05, 0.02);
        }
    }

    /**
     * A line of scar particles is laid across the forward direction, centered on center and
     * spanning width.
     */
    public static void spawnScarTrail(ServerLevel level, Vec3 center, Vec3 forward, float width, Affinity affinity)
    {
        // Rotating forward a quarter turn in the horizontal plane gives the sideways axis and
        // drops any vertical part, e.g. forward (0, 0, 1) gives (1, 0, -0).
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        // A forward that is vertical or near zero would have no horizontal side to normalize, so
        // the world x axis is used instead.
        if (right.m_82556_() < 1.0E-4)
        {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        else
        {
            right = right.m_82541_();
        }

        MAParticleType particle = colored(ParticleRegistry.SPELLBLADE_SCAR.get(), affinity, 0.1F, 12);
        // About two points per block of width, with at least 3: width 4 gives 8 points and width
        // 0.5 gives 3.
        int points = Math.max(3, Math.round(width * 2.0F));
        for (int i = 0; i < points; i++)
        {
            // Offsets run evenly from -width/2 to +width/2; with width 4 and 8 points, i = 0 gives
            // -2 and i = 7 gives +2.
            double t = points == 1 ? 0.0 : ((double) i / (double) (points - 1) - 0.5) * width;
            Vec3 pos = center.m_82549_(right.m_82490_(t));
            level.m_8767_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.04, 0.08, 0.04, 0.01);
        }
    }

    /**
     * A single scar burst at 55% of the target's height, tinted by affinity.
     */
    public static void spawnScarImpact(LivingEntity target, Affinity affinity)
    {
        if (!(target.m_9236_() instanceof ServerLevel level))
        {
            return;
        }

        Vec3 center = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0);
        level.m_8767_(colored(ParticleRegistry.SPELLBLADE_SCAR.get(), affinity, 0.16F, 16),
            center.f_82479_, center.f_82480_, center.f_82481_, 20, 0.35, 0.35, 0.35, 0.035);
    }

    private static MAParticleType etchingParticle(Affinity base)
    {
        return switch (base)
        {
            case WATER -> ParticleRegistry.SPELLBLADE_ETCHING_WATER.get();
            case FIRE -> ParticleRegistry.SPELLBLADE_ETCHING_FIRE.get();
            case EARTH -> ParticleRegistry.SPELLBLADE_ETCHING_EARTH.get();
            // The WIND affinity uses the particle registered as air.
            case WIND -> ParticleRegistry.SPELLBLADE_ETCHING_AIR.get();
            case ARCANE -> ParticleRegistry.SPELLBLADE_ETCHING_ARCANE.get();
            case ENDER -> ParticleRegistry.SPELLBLADE_ETCHING_ENDER.get();
            default -> null;
        };
    }

    /**
     * The raw cast lets any registered particle type be wrapped. A new instance is built on every
     * call, so settings are never shared between spawns.
     */
    private static MAParticleType colored(ParticleType<?> particleType, Affinity affinity, float scale, int age)
    {
        return new MAParticleType((ParticleType) particleType).setColor(affinity).setScale(scale).setMaxAge(age);
    }

    /**
     * Four strands are sent, each from a point above the center to a point below it.
     */
    private static void spawnLightningImpact(ServerLevel level, Vec3 center, float targetHeight, Affinity affinity)
    {
        MAParticleType particle = ParticleRegistry.SPELLBLADE_ONSLAUGHT_LIGHTNING_IMPACT.get();
        // The top is at least 0.8 above the center and the bottom at least 0.4 below; height 1.8
        // gives +0.81 and -0.63.
        double top = center.f_82480_ + Math.max(0.8, targetHeight * 0.45);
        double bottom = center.f_82480_ - Math.max(0.4, targetHeight * 0.35);
        for (int i = 0; i < 4; i++)
        {
            // Start points are jittered by up to ±0.225 horizontally, end points by up to ±0.35.
            double x = center.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 0.45;
            double z = center.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 0.45;
            ServerMessageDispatcher.sendParticleSpawn(
                x,
                top,
                z,
                center.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 0.7,
                bottom,
                center.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 0.7,
                -1,
                64.0F,
                level.m_46472_(),
                particle);
        }
    }
}
