/*
 * Turns server beam, lightning and sound packets into client particles and sounds. add spawns each
 * ray particle at once, spawns a burst only for the first packet with a given pulse time and
 * center, and queues a ring keyed by pulse time, ray ordinal and start point. The END phase of
 * each client tick flushes every queued ring as one particle oriented along the averaged ray
 * direction. All static state resets when the client level object changes, and the burst set is
 * also cleared once it holds more than 256 keys.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.network.ElementalBeamS2CPacket;
import com.belbevan.mia.network.ElementalBeamSoundS2CPacket;
import com.belbevan.mia.network.ElementalLightningS2CPacket;
import com.belbevan.mia.registry.ParticleRegistry;
import com.mna.api.particles.MAParticleType;
import com.mna.api.particles.ParticleInit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ElementalBeamClient {
    private static final float DEFAULT_LIGHTNING_MAX_OFFSET = 0.2F;
    private static final float LIGHTNING_OFFSET_RADIUS = 0.25F;
    private static final ResourceLocation IMPACT_ARCANE_SOUND = new ResourceLocation("mna", "impact_arcane");
    /**
     * Keys of bursts already spawned; an add that returns false means another ray of the same
     * pulse already drew that burst.
     */
    private static final Set<BurstKey> RENDERED_BURSTS = new HashSet<>();
    /**
     * Rings gathered between ticks, so rays of one pulse that share a source merge before any ring
     * particle exists.
     */
    private static final Map<RingKey, RingGroup> PENDING_RINGS = new HashMap<>();
    /**
     * Level seen at the last tick end; a different object, null included, triggers the reset.
     */
    private static ClientLevel level;
    private static boolean missingBeamSoundWarned;

    private ElementalBeamClient() {
    }

    /**
     * Does nothing without a client level; the ray particle takes the start as its position and
     * the end in the last three arguments.
     */
    public static void add(ElementalBeamS2CPacket packet) {
        ClientLevel clientLevel = Minecraft.m_91087_().f_91073_;
        if (clientLevel == null) {
            return;
        }
        MAParticleType ray = particleOptions(packet.wavelet()
                ? ParticleRegistry.SCORCHING_RAY_WAVELET.get()
                : ParticleRegistry.SCORCHING_RAY.get(), packet, packet.lifetime());
        clientLevel.m_7106_(ray, packet.start().f_82479_, packet.start().f_82480_, packet.start().f_82481_,
                packet.end().f_82479_, packet.end().f_82480_, packet.end().f_82481_);
        // Rings are queued for wavelets and main rays alike; only main rays add a burst.
        queueRing(packet);
        if (!packet.wavelet()) {
            // Only one burst per pulse and center, even if several rays share it.
            BurstKey burstKey = new BurstKey(packet.pulseGameTime(), packet.burstCenter());
            if (RENDERED_BURSTS.add(burstKey)) {
                // Burst lifetime is three times the ray lifetime with a floor of 12: lifetime 3
                // gives 12, lifetime 6 gives 18.
                MAParticleType burst = particleOptions(ParticleRegistry.SCORCHING_RAY_BURST.get(), packet,
                        Math.max(12, packet.lifetime() * 3));
                clientLevel.m_7106_(burst, packet.burstCenter().f_82479_, packet.burstCenter().f_82480_,
                        packet.burstCenter().f_82481_, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    public static void addLightning(ElementalLightningS2CPacket packet) {
        ClientLevel clientLevel = Minecraft.m_91087_().f_91073_;
        if (clientLevel == null) {
            return;
        }
        float maxOffset = lightningMaxOffset(packet.start(), packet.end());
        // The count is clamped to 1..8, so 0 still draws one bolt and 20 draws eight; every bolt
        // uses the same endpoints and offset.
        for (int i = 0; i < Math.max(1, Math.min(8, packet.count())); i++) {
            // The gravity slot carries the bolt's maximum sideways offset.
            MAParticleType particle = new MAParticleType(ParticleInit.LIGHTNING_BOLT.get())
                    .setColor(packet.color())
                    .setScale(Math.max(0.001F, packet.scale()))
                    .setMaxAge(Math.max(1, packet.lifetime()))
                    .setAgePadding(5)
                    .setGravity(maxOffset);
            clientLevel.m_7106_(particle, packet.start().f_82479_, packet.start().f_82480_, packet.start().f_82481_,
                    packet.end().f_82479_, packet.end().f_82480_, packet.end().f_82481_);
        }
    }

    public static void playBeamSound(ElementalBeamSoundS2CPacket packet) {
        ClientLevel clientLevel = Minecraft.m_91087_().f_91073_;
        if (clientLevel == null) {
            return;
        }
        // The sound is looked up by id on every call; if it is not registered, the method warns
        // once per level and plays nothing.
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(IMPACT_ARCANE_SOUND);
        if (sound == null) {
            if (!missingBeamSoundWarned) {
                missingBeamSoundWarned = true;
                MnAIntegratedAdventures.LOGGER.warn("Elemental beam sound event is not registered: {}", IMPACT_ARCANE_SOUND);
            }
            return;
        }
        clientLevel.m_7785_(packet.position().f_82479_, packet.position().f_82480_, packet.position().f_82481_,
                sound, SoundSource.PLAYERS, packet.volume(), packet.pitch(), false);
    }

    // Age padding carries the pulse game time and gravity the caster height to the particle.
    private static MAParticleType particleOptions(MAParticleType type, ElementalBeamS2CPacket packet, int lifetime) {
        // The floors keep values usable: a width below 0.05 becomes 0.05, a lifetime below 1
        // becomes 1 and a caster height below 0.5 becomes 0.5. The int cast keeps only the low 32
        // bits of the game time.
        return new MAParticleType(type)
                .setColor(packet.color())
                .setScale(Math.max(0.05F, packet.width()))
                .setMaxAge(Math.max(1, lifetime))
                .setAgePadding((int) packet.pulseGameTime())
                .setGravity(Math.max(0.5F, packet.casterHeight()));
    }

    private static void queueRing(ElementalBeamS2CPacket packet) {
        Vec3 direction = packet.end().m_82546_(packet.start());
        // A ray whose start and end nearly coincide has no direction to add, so it queues no ring.
        if (direction.m_82556_() < 1.0E-6D) {
            return;
        }
        RingKey key = new RingKey(packet.pulseGameTime(), packet.rayOrdinal(), packet.start());
        // The first packet for a key becomes the sample that supplies color, width, lifetime and
        // position; later rays only add their unit direction.
        RingGroup group = PENDING_RINGS.computeIfAbsent(key, ignored -> new RingGroup(packet));
        group.directionSum = group.directionSum.m_82549_(direction.m_82541_());
    }

    private static void flushRings() {
        ClientLevel clientLevel = Minecraft.m_91087_().f_91073_;
        if (clientLevel == null || PENDING_RINGS.isEmpty()) {
            return;
        }
        for (RingGroup group : PENDING_RINGS.values()) {
            // The sum of unit directions is used when its length exceeds 0.25 (squared, 0.0625).
            // Three parallel rays sum to length 3 and normalize cleanly, while two opposite rays
            // cancel to zero and fall back to the packet's ring normal, or to straight up.
            Vec3 normal = group.directionSum.m_82556_() > 0.0625D
                    ? group.directionSum.m_82541_()
                    : normalizedOrUp(group.sample.ringNormal());
            MAParticleType ring = particleOptions(ParticleRegistry.SCORCHING_RAY_RING.get(), group.sample,
                    group.sample.lifetime());
            clientLevel.m_7106_(ring, group.sample.start().f_82479_, group.sample.start().f_82480_,
                    group.sample.start().f_82481_, normal.f_82479_, normal.f_82480_, normal.f_82481_);
        }
        // Clearing after the loop makes each queued ring appear once.
        PENDING_RINGS.clear();
    }

    private static Vec3 normalizedOrUp(Vec3 vector) {
        return vector.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 1.0D, 0.0D) : vector.m_82541_();
    }

    private static float lightningMaxOffset(Vec3 start, Vec3 end) {
        // Example: a bolt 5 long gets 0.25 / 5 = 0.05, while any bolt up to 1.25 long hits the 0.2
        // cap because the length is floored at 1 first. A NaN or infinite length gives 0.
        double length = start.m_82554_(end);
        if (!Double.isFinite(length)) {
            return 0.0F;
        }
        return Math.min(DEFAULT_LIGHTNING_MAX_OFFSET, LIGHTNING_OFFSET_RADIUS / (float) Math.max(1.0D, length));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Ray pruning runs at every tick end, before the level check, with whatever level is
        // current, possibly null.
        ScorchingRayParticle.pruneRays(minecraft.f_91073_);
        if (minecraft.f_91073_ != level) {
            level = minecraft.f_91073_;
            RENDERED_BURSTS.clear();
            PENDING_RINGS.clear();
            missingBeamSoundWarned = false;
        }
        flushRings();
        // Bounds the set's size; after a clear, a repeated burst key could spawn its burst again.
        if (RENDERED_BURSTS.size() > 256) {
            RENDERED_BURSTS.clear();
        }
    }

    private record BurstKey(long pulseGameTime, Vec3 center) {
    }

    private static final class RingGroup {
        private final ElementalBeamS2CPacket sample;
        private Vec3 directionSum = Vec3.f_82478_;

        private RingGroup(ElementalBeamS2CPacket sample) {
            this.sample = sample;
        }
    }

    private record RingKey(long pulseGameTime, int rayOrdinal, Vec3 source) {
    }
}
