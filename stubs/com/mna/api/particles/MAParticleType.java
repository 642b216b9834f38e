// Stand-in for the magic mod's MAParticleType (that mod can't be had here): only what this mod uses.
package com.mna.api.particles;

import com.mna.api.affinity.Affinity;
import com.mna.particles.types.movers.ParticleLerpMover;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

/** A particle type that is also its own options: the settings below travel with each particle. */
public class MAParticleType extends ParticleType<MAParticleType> implements ParticleOptions {
    public record ParticleFloat(float value) {}
    public record ParticleInt(int value) {}
    public record ParticleColor(int getColor) {}

    private final ParticleType<?> type;
    private ParticleColor color;
    private ParticleFloat scale;
    private ParticleFloat gravity;
    private ParticleInt life;
    private ParticleInt lifePadding;
    private boolean physics = true;
    private ParticleLerpMover mover;

    public MAParticleType() {
        super(false);
        this.type = this;
    }

    public MAParticleType(ParticleType<?> type) {
        super(false);
        this.type = type;
    }

    public ParticleType<?> getType() { return type; }

    public MAParticleType setColor(int r, int g, int b) { return setColor(r, g, b, 255); }

    public MAParticleType setColor(int r, int g, int b, int a) {
        this.color = new ParticleColor(((a & 255) << 24) | ((r & 255) << 16) | ((g & 255) << 8) | (b & 255));
        return this;
    }

    public MAParticleType setColor(Affinity affinity) {
        int[] rgb = affinity.getColor();
        return setColor(rgb[0], rgb[1], rgb[2]);
    }

    /** A packed 0xRRGGBB color. */
    public MAParticleType setColor(int rgb) { return setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255); }

    public MAParticleType setScale(float scale) { this.scale = new ParticleFloat(scale); return this; }
    public MAParticleType setGravity(float gravity) { this.gravity = new ParticleFloat(gravity); return this; }
    public MAParticleType setMaxAge(int age) { this.life = new ParticleInt(age); return this; }
    public MAParticleType setAgePadding(int padding) { this.lifePadding = new ParticleInt(padding); return this; }
    public MAParticleType setPhysics(boolean physics) { this.physics = physics; return this; }
    public MAParticleType setMover(ParticleLerpMover mover) { this.mover = mover; return this; }

    public ParticleColor getColor() { return color; }
    public ParticleFloat getScale() { return scale; }
    public ParticleFloat getGravity() { return gravity; }
    public ParticleInt getLife() { return life; }
    public ParticleInt getLifePadding() { return lifePadding; }
}
