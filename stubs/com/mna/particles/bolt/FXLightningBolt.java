// Stand-in for the magic mod's FXLightningBolt (that mod can't be had here): only what this mod uses.
package com.mna.particles.bolt;

import com.mna.api.particles.MAParticleType;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;

public class FXLightningBolt {
    /** Makes no particle here: drawing does nothing in this build. */
    public static class FXLightningBoltFactory implements ParticleProvider<MAParticleType> {
        public FXLightningBoltFactory(SpriteSet sprites) {}

        @Override
        public Particle m_6966_(MAParticleType type, ClientLevel level, double x, double y, double z, double dx, double dy, double dz) { return null; }
    }
}
