/*
 * Sends the server-side visuals for lightning and fire spell components to nearby clients. When
 * the spell's shape is listed in CasterToTargetShapes, effects are drawn as beams from a point
 * beside the caster to the target; otherwise only particles at the impact point are spawned.
 * Higher-precision fire adds more rays spread over later ticks. scheduleScorchingRayBeams queues
 * those rays per level and game time, and the end-of-tick handler sends the ones that are due.
 * Beam origins are cached per caster for the current tick, and all queued and cached static state
 * is cleared when the server stops.
 */
package com.belbevan.mia.spell.elemental;

import com.belbevan.mia.network.ElementalBeamS2CPacket;
import com.belbevan.mia.network.ElementalBeamSoundS2CPacket;
import com.belbevan.mia.network.ElementalLightningS2CPacket;
import com.belbevan.mia.registry.PacketRegistry;
import com.mna.api.particles.MAParticleType;
import com.mna.api.particles.ParticleInit;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.network.ServerMessageDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ElementalComponentVisuals {
    /**
     * These factors scale the caster's m_20205_ and m_20206_ to place the lightning beam origin
     * beside the shoulder.
     */
    private static final double SHOULDER_LATERAL_SCALE = 0.85D;
    private static final double SHOULDER_HEIGHT_SCALE = 0.9D;
    /**
     * Origins are cached for the current game tick, keyed by dimension and caster, so every target
     * hit in that tick shares one beam start. Both maps are cleared together whenever
     * pulseOriginTick changes.
     */
    private static final Map<PulseOriginKey, Vec3> PULSE_ORIGINS = new HashMap<>();
    private static final Map<PulseOriginKey, Vec3> SCORCHING_RAY_ORIGINS = new HashMap<>();
    /**
     * Per-level queue of delayed fire beams, keyed by the game time they fall due; identity keys
     * match the exact ServerLevel object that the tick event passes.
     */
    private static final Map<ServerLevel, NavigableMap<Long, List<FireBeamEvent>>> SCHEDULED_FIRE_BEAMS =
            new IdentityHashMap<>();
    /**
     * The game tick that both origin caches belong to; Long.MIN_VALUE means nothing has been
     * cached yet.
     */
    private static long pulseOriginTick = Long.MIN_VALUE;
    private static final int LIGHTNING_BLAST_COLOR = 0xFFDCF5FF;
    private static final int AZURE_STORM_COLOR = 0xFFBFFFE1;
    private static final int SCORCHING_RAY_BEAM_COLOR = 0xFFFFB347;
    /**
     * The beam lifetime in ticks sent to the client, and the spacing in ticks between successive
     * visual rays.
     */
    private static final int SCORCHING_RAY_BEAM_LIFETIME = 8;
    private static final int SCORCHING_RAY_VISUAL_INTERVAL = 2;

    private ElementalComponentVisuals() {
    }

    /**
     * Returns without effect unless the context level is a ServerLevel; azure passes a count of 6
     * to the beam packet instead of 3.
     */
    public static void spawnLightning(LivingEntity target, SpellSource source, SpellContext context, boolean azure) {
        if (!(context.getLevel() instanceof ServerLevel level)) return;
        Vec3 impact = target.m_20191_().m_82399_();
        int color = azure ? AZURE_STORM_COLOR : LIGHTNING_BLAST_COLOR;

        // Caster-to-target shapes draw a sparkle at the caster-side origin plus a beam to the
        // impact point; other shapes only spawn crossed bolts at the impact.
        if (usesCasterToTarget(context)) {
            Vec3 origin = pulseOrigin(level, source.getCaster());
            sendSparkle(level, origin, color);
            sendLightningBeam(level, origin, impact, color, azure ? 6 : 3);
        } else {
            sendImpactLightning(level, impact, color);
        }
    }

    /**
     * Single-ray overload: precision 1 always yields exactly one visual ray.
     */
    public static void spawnFire(LivingEntity target, SpellSource source, SpellContext context) {
        spawnFire(target, source, context, 1);
    }

    public static void spawnFire(LivingEntity target, SpellSource source, SpellContext context, int precision) {
        if (!(context.getLevel() instanceof ServerLevel level)) return;
        Vec3 impact = target.m_20191_().m_82399_();
        ResourceLocation shapeId = casterToTargetShape(context);
        // Beams are scheduled only for caster-to-target shapes, with the shape's pulse interval
        // limiting the ray count; the impact flames below are sent in every case.
        if (shapeId != null) {
            LivingEntity caster = source.getCaster();
            scheduleScorchingRayBeams(level, scorchingRayPulseOrigin(level, caster), impact,
                    caster.m_20191_().m_82399_(), caster.m_20206_(), bodyForward(caster),
                    precision, CasterToTargetShapes.pulseInterval(shapeId));
        }
        sendImpactFire(level, impact);
    }
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per server level at the end of each tick; client levels and the start phase
        // are skipped.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        NavigableMap<Long, List<FireBeamEvent>> scheduled = SCHEDULED_FIRE_BEAMS.get(level);
        if (scheduled == null) return;
        long now = level.m_46467_();
        // headMap is a live view of every entry due at or before now, including any whose tick
        // passed without a flush, so clearing it also removes those entries from the queue.
        NavigableMap<Long, List<FireBeamEvent>> due = scheduled.headMap(now, true);
        if (due.isEmpty()) return;
        List<FireBeamEvent> events = new ArrayList<>();
        due.values().forEach(events::addAll);
        due.clear();
        // Dropping an emptied level entry keeps the identity map from holding a level that has
        // nothing queued.
        if (scheduled.isEmpty()) SCHEDULED_FIRE_BEAMS.remove(level);
        for (FireBeamEvent beam : events) {
            sendFireBeam(level, beam.start(), beam.end(), beam.burstCenter(), beam.casterHeight(),
                    beam.ringNormal(), beam.pulseGameTime(), beam.ordinal());
        }
    }

    /**
     * Clears every static queue and cache, so nothing carries over into the next server started in
     * the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        SCHEDULED_FIRE_BEAMS.clear();
        PULSE_ORIGINS.clear();
        SCORCHING_RAY_ORIGINS.clear();
        pulseOriginTick = Long.MIN_VALUE;
    }

    /**
     * Places the lightning origin sideways along (-cos, 0, -sin) of the yaw from f_20883_. The
     * sideways offset is 0.85 × m_20205_ (at least 0.15) and the rise is 0.9 × m_20206_ (at least
     * 0.6). For example, values 0.6 and 1.8 give 0.51 sideways and 1.62 up.
     */
    public static Vec3 sampleBeamSpawnPoint(LivingEntity player) {
        double bodyYaw = Math.toRadians(player.f_20883_);
        Vec3 right = new Vec3(-Math.cos(bodyYaw), 0.0D, -Math.sin(bodyYaw));
        double lateral = Math.max(0.15D, player.m_20205_() * SHOULDER_LATERAL_SCALE);
        double height = Math.max(0.6D, player.m_20206_() * SHOULDER_HEIGHT_SCALE);
        return player.m_20182_().m_82549_(right.m_82490_(lateral)).m_82520_(0.0D, height, 0.0D);
    }

    /**
     * Uses the same construction with unscaled values, so the fire ray starts farther out and
     * higher: values 0.6 and 1.8 give 0.6 sideways and 1.8 up.
     */
    private static Vec3 sampleScorchingRaySpawnPoint(LivingEntity player) {
        double bodyYaw = Math.toRadians(player.f_20883_);
        Vec3 right = new Vec3(-Math.cos(bodyYaw), 0.0D, -Math.sin(bodyYaw));
        double lateral = Math.max(0.15D, player.m_20205_());
        double height = Math.max(0.6D, player.m_20206_());
        return player.m_20182_().m_82549_(right.m_82490_(lateral)).m_82520_(0.0D, height, 0.0D);
    }

    /**
     * Horizontal unit vector for the same yaw, at right angles to the sideways vector used above;
     * it is sent to the client as the ring normal.
     */
    private static Vec3 bodyForward(LivingEntity player) {
        double bodyYaw = Math.toRadians(player.f_20883_);
        return new Vec3(-Math.sin(bodyYaw), 0.0D, Math.cos(bodyYaw));
    }

    /**
     * The first call in a new game tick empties both origin caches, so a caster's origin is
     * sampled once per tick and reused for every later target in that tick.
     */
    private static Vec3 pulseOrigin(ServerLevel level, LivingEntity caster) {
        long tick = level.m_46467_();
        if (tick != pulseOriginTick) {
            PULSE_ORIGINS.clear();
            SCORCHING_RAY_ORIGINS.clear();
            pulseOriginTick = tick;
        }
        PulseOriginKey key = new PulseOriginKey(level.m_46472_(), caster.m_20148_());
        return PULSE_ORIGINS.computeIfAbsent(key, ignored -> sampleBeamSpawnPoint(caster));
    }

    /**
     * Mirrors pulseOrigin but caches into its own map under the same tick stamp, so a caster's
     * lightning and fire origins never overwrite each other.
     */
    private static Vec3 scorchingRayPulseOrigin(ServerLevel level, LivingEntity caster) {
        long tick = level.m_46467_();
        if (tick != pulseOriginTick) {
            PULSE_ORIGINS.clear();
            SCORCHING_RAY_ORIGINS.clear();
            pulseOriginTick = tick;
        }
        PulseOriginKey key = new PulseOriginKey(level.m_46472_(), caster.m_20148_());
        return SCORCHING_RAY_ORIGINS.computeIfAbsent(key, ignored -> sampleScorchingRaySpawnPoint(caster));
    }

    private static boolean usesCasterToTarget(SpellContext context) {
        return casterToTargetShape(context) != null;
    }

    @Nullable
    private static ResourceLocation casterToTargetShape(SpellContext context) {
        // A null spell, shape or part means no beam, and only shapes in the loaded table count as
        // caster-to-target.
        if (context.getSpell() == null || context.getSpell().getShape() == null
                || context.getSpell().getShape().getPart() == null) return null;
        ResourceLocation shapeId = context.getSpell().getShape().getPart().getRegistryName();
        return CasterToTargetShapes.contains(shapeId) ? shapeId : null;
    }

    private static void scheduleScorchingRayBeams(ServerLevel level, Vec3 start, Vec3 end,
                                                  Vec3 burstCenter, float casterHeight,
                                                  Vec3 ringNormal, int precision,
                                                  int pulseInterval) {
        // A delay of 0 sends the ray immediately. Later rays go into the level's queue under now +
        // delay and are flushed by onLevelTick. Every ray keeps its index as ordinal and the pulse
        // time it was scheduled from.
        List<Long> delays = visualRayDelays(precision, pulseInterval);
        long now = level.m_46467_();
        for (int index = 0; index < delays.size(); index++) {
            long delay = delays.get(index);
            if (delay == 0L) {
                sendFireBeam(level, start, end, burstCenter, casterHeight, ringNormal, now, index);
            } else {
                SCHEDULED_FIRE_BEAMS.computeIfAbsent(level, ignored -> new TreeMap<>())
                        .computeIfAbsent(now + delay, ignored -> new ArrayList<>())
                        .add(new FireBeamEvent(start, end, burstCenter, casterHeight, ringNormal, now, index));
            }
        }
    }

    // One visual ray every two ticks, capped so all rays fit within the pulse interval.
    private static List<Long> visualRayDelays(int precision, int pulseInterval) {
        // For example, precision 5 with interval 6 allows (6+1)/2 = 3 rays at delays 0, 2 and 4.
        // An interval of 0 or less gives one ray at delay 0 whatever the precision.
        int logicalRayCount = Math.max(1, precision);
        long maximumVisualRays = pulseInterval > 0
                ? Math.max(1L, (pulseInterval + 1L) / 2L) : 1L;
        int visualRayCount = (int) Math.min(logicalRayCount, maximumVisualRays);
        List<Long> delays = new ArrayList<>(visualRayCount);
        for (int index = 0; index < visualRayCount; index++) {
            delays.add(index * (long) SCORCHING_RAY_VISUAL_INTERVAL);
        }
        return delays;
    }

    private static void sendFireBeam(ServerLevel level, Vec3 start, Vec3 end, Vec3 burstCenter,
                                     float casterHeight, Vec3 ringNormal, long pulseGameTime,
                                     int ordinal) {
        // Pitch is randomised between 0.9 and 1.0 and is used only by the sound packet.
        float pitch = 0.9f + level.m_213780_().m_188501_() * 0.1f;
        float radius = trackingRadius(start, end);
        // Ordinal 0 is the main ray; only later rays are flagged as sub-rays and get the extra
        // sound packet.
        boolean subRay = ordinal > 0;
        // Sent to players within trackingRadius of the beam start in this dimension.
        PacketRegistry.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        start.f_82479_, start.f_82480_, start.f_82481_, radius, level.m_46472_())),
                new ElementalBeamS2CPacket(start, end, burstCenter, casterHeight, SCORCHING_RAY_BEAM_COLOR,
                        0.2f, SCORCHING_RAY_BEAM_LIFETIME, pulseGameTime, ordinal, subRay, ringNormal));
        if (subRay) {
            PacketRegistry.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                            start.f_82479_, start.f_82480_, start.f_82481_, radius, level.m_46472_())),
                    new ElementalBeamSoundS2CPacket(end, 1.0f, pitch));
        }
    }

    private static void sendImpactLightning(ServerLevel level, Vec3 center, int color) {
        // Two crossed streaks through the centre: one in the x/y plane and one running diagonally
        // across x and z, each spanning ±half sideways.
        double half = 0.35D;
        ServerMessageDispatcher.sendParticleSpawn(
                center.f_82479_ - half, center.f_82480_ + 0.75D, center.f_82481_,
                center.f_82479_ + half, center.f_82480_ - 0.75D, center.f_82481_,
                color, 48.0F, level.m_46472_(), ParticleInit.LIGHTNING_BOLT.get());
        ServerMessageDispatcher.sendParticleSpawn(
                center.f_82479_ + half, center.f_82480_ + 0.55D, center.f_82481_ + half,
                center.f_82479_ - half, center.f_82480_ - 0.55D, center.f_82481_ - half,
                color, 48.0F, level.m_46472_(), ParticleInit.LIGHTNING_BOLT.get());
    }

    private static void sendLightningBeam(ServerLevel level, Vec3 start, Vec3 end, int color, int count) {
        PacketRegistry.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        start.f_82479_, start.f_82480_, start.f_82481_, trackingRadius(start, end), level.m_46472_())),
                new ElementalLightningS2CPacket(start, end, color, 0.01f, 5, count));
    }

    private static void sendImpactFire(ServerLevel level, Vec3 center) {
        level.m_8767_(new MAParticleType(ParticleInit.FLAME.get()).setScale(0.06f).setMaxAge(8),
                center.f_82479_, center.f_82480_, center.f_82481_,
                3, 0.12, 0.16, 0.12, 0.01);
    }

    private static void sendSparkle(ServerLevel level, Vec3 position, int color) {
        ServerMessageDispatcher.sendParticleSpawn(position.f_82479_, position.f_82480_, position.f_82481_,
                0.0, 0.0, 0.0, color, 32.0F, level.m_46472_(), ParticleInit.SPARKLE_RANDOM.get());
    }

    /**
     * The radius is start.m_82554_(end) plus 12, clamped to 32..128; for example, 10 gives 32, 50
     * gives 62 and 200 gives 128.
     */
    private static float trackingRadius(Vec3 start, Vec3 end) {
        return (float) Math.min(128.0D, Math.max(32.0D, start.m_82554_(end) + 12.0D));
    }

    /**
     * Cache key allowing one origin per caster per dimension.
     */
    private record PulseOriginKey(ResourceKey<Level> dimension, UUID casterId) {
    }

    /**
     * Holds everything needed to send a delayed fire beam later, carrying the pulse time it was
     * scheduled from rather than the time it is sent.
     */
    private record FireBeamEvent(Vec3 start, Vec3 end, Vec3 burstCenter, float casterHeight,
                                 Vec3 ringNormal, long pulseGameTime, int ordinal) {
    }
}
