/*
 * Network packets feed two static collections: update keeps one cast State per caster id, and
 * burst records a Burst, starts a ThunderTailSound and spawns spark and lightning particles. On
 * the END phase of each client tick, clientTick drops expired or off-dimension states, puts dust
 * near each remaining caster and drops expired bursts, and a level unload that passes the shown
 * check clears both. The thunder sound wraps its stream in SkippingAudioStream, so playback starts
 * partway through the clip.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.network.SymphonyBurstS2CPacket;
import com.belbevan.mia.network.SymphonyStateS2CPacket;
import com.mna.api.particles.MAParticleType;
import com.mna.api.particles.ParticleInit;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client-side thunder audio and visuals for active casts and bursts.  The thunder
 * is played from partway through by discarding the start of the decoded stream.
 */
@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ThunderingSymphonyClient {
    /**
     * Part of the estimated clip length to skip; thunder2 is estimated at 7.25 s, so 3.625 s is
     * skipped.
     */
    private static final float THUNDER_SEEK_FRACTION = 0.50F;
    private static final float THUNDER_VOLUME = 1.0F;
    /**
     * Keyed by caster, so a second active packet for the same caster replaces that caster's
     * earlier cast.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Entries leave when their cast turns inactive, when their expiry passes or when the level
     * unloads.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();

    private ThunderingSymphonyClient() {}

    public static void update(SymphonyStateS2CPacket packet) {
        // An inactive packet also removes every burst tagged with that cast id, including ones
        // whose expiry has not passed yet.
        if (!packet.active()) { STATES.remove(packet.casterId()); BURSTS.removeIf(b -> b.cast.equals(packet.castId())); }
        else STATES.put(packet.casterId(), new State(packet.castId(), packet.dimension(), packet.endTick(), packet.seed()));
    }

    public static void burst(SymphonyBurstS2CPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level nothing is recorded, played or spawned.
        if (minecraft.f_91073_ == null) return;
        BURSTS.add(new Burst(packet.castId(), packet.position(), packet.radius(), packet.seed(), minecraft.f_91073_.m_46467_() + 10L));

        minecraft.m_91106_().m_120367_(new ThunderTailSound(packet.position(), packet.seed()));

        // The generator is seeded from the packet seed, so the same seed always yields the same
        // particle directions and speeds.
        RandomSource random = RandomSource.m_216335_(packet.seed());
        // Clamped to between 0.8 and 3.5; radius 2 gives 1.4, radius 0.5 rises to 0.8 and radius
        // 10 falls to 3.5.
        double visualRadius = Math.max(0.8D, Math.min(3.5D, packet.radius() * 0.7D));
        // Radius 2 gives 22 + 4 = 26 sparks; from radius 5 the count is capped at 32.
        int sparks = Math.min(32, 22 + Math.round(packet.radius() * 2F));
        for (int i = 0; i < sparks; i++) {
            Vec3 radial = randomUnitVector(random);
            double speed = 0.08D + random.m_188500_() * 0.16D;
            // The start point is pushed up to 0.35 along the same direction as the velocity, so
            // each spark moves outward from the centre.
            Vec3 origin = packet.position().m_82549_(radial.m_82490_(random.m_188500_() * 0.35D));
            minecraft.f_91073_.m_7106_(ParticleTypes.f_175830_, origin.f_82479_, origin.f_82480_ + 0.65D, origin.f_82481_,
                    radial.f_82479_ * speed, radial.f_82480_ * speed, radial.f_82481_ * speed);
        }
        // Four bolts run from 0.65 above the burst to a point at 55 % to 100 % of visualRadius in
        // a random direction.
        for (int i = 0; i < 4; i++) {
            Vec3 start = packet.position().m_82520_(0D, 0.65D, 0D);
            Vec3 end = start.m_82549_(randomUnitVector(random).m_82490_(visualRadius * (0.55D + random.m_188500_() * 0.45D)));
            minecraft.f_91073_.m_7106_(new MAParticleType((ParticleType<?>) ParticleInit.LIGHTNING_BOLT.get())
                    .setScale(0.07F).setMaxAge(4).setColor(220, 245, 255), start.f_82479_, start.f_82480_, start.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_);
        }
    }

    /**
     * Because y is uniform in [-1, 1) and the angle is uniform, the result is uniform over the
     * unit sphere; scaling by sqrt(1 - y²) keeps the length at 1.
     */
    private static Vec3 randomUnitVector(RandomSource random) {
        double y = random.m_188500_() * 2D - 1D;
        double angle = random.m_188500_() * Math.PI * 2D;
        double horizontal = Math.sqrt(Math.max(0D, 1D - y * y));
        return new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
    }

    @SubscribeEvent public static void clientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft m = Minecraft.m_91087_(); if (m.f_91073_ == null) return; long now = m.f_91073_.m_46467_();
        // Removal runs before the particle loop, so a state that ended on this tick gets no more
        // dust.
        STATES.entrySet().removeIf(x -> now >= x.getValue().end || !x.getValue().dimension.equals(m.f_91073_.m_46472_().m_135782_()));
        for (Map.Entry<UUID, State> entry : STATES.entrySet()) {
            // Unknown entities are skipped, and the 1-in-4 roll spreads the dust thinly over
            // ticks.
            Entity entity = m.f_91073_.m_46003_(entry.getKey()); if (entity == null || m.f_91073_.f_46441_.m_188503_(4) != 0) continue;
            // The angle advances 0.23 rad per tick, and seed % 97 shifts the phase so that casters
            // with different seeds circle out of step.
            double a = (now + (entry.getValue().seed % 97L)) * 0.23D;
            // The dust lands on a circle of radius 0.8 around the entity, between 0.15 and 1.95
            // above it, and drifts up at 0.02.
            Vec3 p = entity.m_20182_().m_82520_(Math.cos(a) * 0.8D, 0.15D + m.f_91073_.f_46441_.m_188500_() * 1.8D, Math.sin(a) * 0.8D);
            m.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.25F,0.75F,1F), 0.8F), p.f_82479_, p.f_82480_, p.f_82481_, 0D, 0.02D, 0D);
        }
        Iterator<Burst> it = BURSTS.iterator(); while (it.hasNext()) if (now >= it.next().expiry) it.remove();
    }
    /**
     * Both collections are static and outlive any level, so without this clear a later level would
     * inherit stale casts and bursts.
     */
    @SubscribeEvent public static void unload(LevelEvent.Unload e) { if (e.getLevel().m_5776_()) { STATES.clear(); BURSTS.clear(); } }

    private record State(UUID cast, ResourceLocation dimension, long end, long seed) {}
    private record Burst(UUID cast, Vec3 pos, float radius, long seed, long expiry) {}

    /**
     * Plays only the later part of Minecraft's existing non-looping thunder ogg,
     * with linear distance attenuation.
     */
    private static final class ThunderTailSound extends AbstractTickableSoundInstance {
        /**
         * Stays 0 unless m_6775_ resolves a thunder path, and a zero skip passes the stream
         * through unchanged.
         */
        private float skipSeconds;

        private ThunderTailSound(Vec3 position, long seed) {
            super(SoundEvents.f_12090_, SoundSource.PLAYERS, RandomSource.m_216335_(seed));
            f_119573_ = THUNDER_VOLUME; f_119574_ = 1F; f_119575_ = position.f_82479_; f_119576_ = position.f_82480_; f_119577_ = position.f_82481_;
            f_119580_ = SoundInstance.Attenuation.LINEAR;
        }

        @Override public boolean m_7784_() { return true; }

        /**
         * Once the weighted sound has been resolved, a thunder sound is switched to
         * streaming and the time to skip is computed from its duration.
         */
        @Override public WeighedSoundEvents m_6775_(SoundManager manager) {
            WeighedSoundEvents resolved = super.m_6775_(manager);
            // Only sounds under ambient/weather/thunder get a skip and a rebuilt Sound; any other
            // resolution is returned untouched.
            if (resolved != null && f_119570_ != null && f_119570_.m_119787_().m_135815_().startsWith("ambient/weather/thunder")) {
                float duration = thunderDuration(f_119570_.m_119787_().m_135815_());
                skipSeconds = duration * THUNDER_SEEK_FRACTION;
                Sound selected = f_119570_;
                // The copy keeps every setting of the selected sound except the two boolean
                // arguments.
                f_119570_ = new Sound(selected.m_119787_().toString(), selected.m_235146_(), selected.m_235147_(),
                        selected.m_7789_(), selected.m_119795_(), true, false, selected.m_119798_());
            }
            return resolved;
        }

        @Override public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound selected, boolean looping) {
            // skipSeconds is read when the load completes, after m_6775_ has set it.
            return buffers.m_120204_(selected.m_119790_(), looping)
                    .thenApply(stream -> new SkippingAudioStream(stream, skipSeconds));
        }

        @Override public void m_7788_() { /* nothing to update; the sound ends with its stream */ }

        /**
         * Durations are fixed estimates matched by path suffix, and any other thunder path is
         * taken as 7.5 s.
         */
        private static float thunderDuration(String path) {
            if (path.endsWith("thunder1")) return 7F;
            if (path.endsWith("thunder2")) return 7.25F;
            if (path.endsWith("thunder3")) return 8F;
            return 7.5F;
        }
    }

    /**
     * Discards the first bytes of the decoded stream, in whole frames, before
     * passing reads through to the wrapped stream.
     */
    private static final class SkippingAudioStream implements net.minecraft.client.sounds.AudioStream {
        private final net.minecraft.client.sounds.AudioStream delegate;
        private long bytesToSkip;

        private SkippingAudioStream(net.minecraft.client.sounds.AudioStream delegate, float seconds) {
            this.delegate = delegate;
            AudioFormat format = delegate.m_6206_();
            // A frame size that is unspecified or zero is raised to 1, so the modulo operations
            // never divide by zero.
            int frameSize = Math.max(1, format.getFrameSize());
            // For example, 3.625 s at 44100 frames/s with 4-byte frames gives 639450 bytes, which
            // is already a multiple of 4; any remainder would be trimmed so the skip never splits
            // a frame.
            long rawBytes = Math.max(0L, Math.round(seconds * format.getFrameRate() * frameSize));
            this.bytesToSkip = rawBytes - rawBytes % frameSize;
        }

        @Override public AudioFormat m_6206_() { return delegate.m_6206_(); }

        @Override public ByteBuffer m_7118_(int requestedBytes) throws java.io.IOException {
            // The skip is done on the first read; after that bytesToSkip is 0 and later reads go
            // straight through.
            discardPrefix();
            return delegate.m_7118_(requestedBytes);
        }

        private void discardPrefix() throws java.io.IOException {
            int frameSize = Math.max(1, delegate.m_6206_().getFrameSize());
            while (bytesToSkip > 0L) {
                long wanted = Math.min(bytesToSkip, 65536L);
                // The request is at most 64 KiB and rounded down to whole frames; a remainder
                // smaller than one frame still requests a single frame.
                int request = (int) (wanted - wanted % frameSize);
                if (request <= 0) request = frameSize;
                ByteBuffer discarded = delegate.m_7118_(request);
                // If the stream ends before the skip is done, skipping stops and the next read
                // gets whatever the delegate returns.
                if (discarded == null) { bytesToSkip = 0L; return; }
                int consumed = discarded.remaining();
                if (consumed <= 0) { bytesToSkip = 0L; return; }
                // A read may return fewer bytes than requested, so only the bytes actually
                // received are counted off and the loop continues.
                bytesToSkip = Math.max(0L, bytesToSkip - consumed);
            }
        }

        @Override public void close() throws java.io.IOException { delegate.close(); }
    }
}
