/*
 * An entity that spawns the resonant heart particles as a three-phase countdown kept in state and
 * remainingTicks. It first waits 10 calls, then spends 156 calls in a build-up where a central
 * sparkle grows and small bursts fly outward, then spends 4 calls firing large bursts before
 * calling m_146870_. That is 10 + 156 + 4 = 170 calls, the same as VFX_TOTAL_TICKS in
 * RitualEffectResonantHeart. configure resets the countdown, and loading from a tag calls it too,
 * so a reloaded effect starts again from the wait.
 */
package com.belbevan.mia.ritual;

import com.mna.api.particles.MAParticleType;
import com.mna.api.particles.ParticleInit;

import java.util.Random;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class ResonantHeartVFXEntity extends Entity {
    /**
     * One generator shared by every instance, used for burst counts and directions.
     */
    private static final Random RANDOM = new Random();
    private static final int WINDUP = 10;
    private static final int BUILDUP = 156;
    private static final int BOOM = 4;

    private int remainingTicks = WINDUP;
    /**
     * Phase selector: 0 is the wait, 1 the build-up, 2 the final burst. Any other value makes
     * m_8119_ emit nothing.
     */
    private int state;

    public ResonantHeartVFXEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20331_(true);
    }

    public void configure() {
        this.remainingTicks = WINDUP;
        this.state = 0;
    }

    @Override protected void m_8097_() {}
    /**
     * Tag contents are ignored, so a reloaded entity restarts at the beginning of the sequence.
     */
    @Override protected void m_7378_(CompoundTag tag) { this.configure(); }
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // All particles start from this point, 2.25 above the entity's base vector.
        Vec3 center = this.m_20182_().m_82520_(0.0, 2.25, 0.0);
        if (this.state == 0) {
            // The decrement comes before the test, so starting from 10 the tenth call reaches 0
            // and switches phase.
            if (--this.remainingTicks <= 0) {
                this.state = 1;
                this.remainingTicks = BUILDUP;
            }
        } else if (this.state == 1) {
            // Growth fraction: 0 on the first build-up call (remaining 156) and 155/156 on the
            // last. The sparkle size therefore rises from 0.2 to about 2.19.
            float scale = (BUILDUP - this.remainingTicks) / (float)BUILDUP;
            this.sparkle(center, 216, 167, 255, 0.2F + 2.2F * scale, 0.0, 0.0, 0.0);
            // The test runs before this call's decrement, so it sees the values 156 down to 1.
            // That gives side bursts at 150, 140, ... 10, fifteen in total.
            if (this.remainingTicks % 10 == 0) {
                // The bound is drawn again on every pass, so the loop ends the first time i
                // reaches a new draw. The burst size is not one fixed 0–6 pick.
                for (int i = 0; i < RANDOM.nextInt(7); i++) {
                    Vec3 vector = new Vec3(RANDOM.nextFloat() - 0.5F, RANDOM.nextFloat() - 0.5F, RANDOM.nextFloat() - 0.5F).m_82541_();
                    // Velocity is the direction times 0.08, plus an extra upward 0 to 0.125 on y.
                    this.sparkle(center, 182, 90, 216, 0.2F, vector.f_82479_ * 0.08, vector.f_82480_ * 0.08 + RANDOM.nextFloat() * 0.125, vector.f_82481_ * 0.08);
                }
            }
            if (--this.remainingTicks <= 0) {
                this.state = 2;
                this.remainingTicks = BOOM;
            }
        } else if (this.state == 2) {
            // Each call emits 40 pairs, so 80 particles per call and 320 across the 4 burst calls.
            // The white ones are smaller and move faster (0.12 against 0.09).
            for (int i = 0; i < 40; i++) {
                Vec3 vector = new Vec3(RANDOM.nextFloat() - 0.5F, RANDOM.nextFloat() - 0.5F, RANDOM.nextFloat() - 0.5F).m_82541_();
                this.sparkle(center, 182, 90, 216, 0.4F, vector.f_82479_ * 0.09, vector.f_82480_ * 0.09 + RANDOM.nextFloat() * 0.125, vector.f_82481_ * 0.09);
                this.sparkle(center, 255, 255, 255, 0.15F, vector.f_82479_ * 0.12, vector.f_82480_ * 0.12 + RANDOM.nextFloat() * 0.125, vector.f_82481_ * 0.12);
            }
            if (--this.remainingTicks <= 0) this.m_146870_();
        }
    }

    /**
     * Builds a SPARKLE_VELOCITY particle with fixed gravity 0.01, a maximum age of 35 and physics
     * enabled. It is emitted at center with the given color, size and velocity.
     */
    private void sparkle(Vec3 center, int red, int green, int blue, float scale, double velocityX, double velocityY, double velocityZ) {
        MAParticleType particle = new MAParticleType((ParticleType)ParticleInit.SPARKLE_VELOCITY.get())
                .setColor(red, green, blue).setScale(scale).setGravity(0.01F).setMaxAge(35).setPhysics(true);
        this.m_9236_().m_7106_(particle, center.f_82479_, center.f_82480_, center.f_82481_, velocityX, velocityY, velocityZ);
    }
}
