/*
 * Registers client particle providers for the mod's particle types during
 * RegisterParticleProvidersEvent. Spellblade types are bound through registerSpriteSet to existing
 * sparkle, water, frost, flame, dust and lightning-bolt factories, so several types share one
 * factory. Acid surface, acid bubble and scorching-ray types get custom providers through
 * registerSpecial, parameterized by a precision level or a ray kind.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.registry.ParticleRegistry;
import com.mna.particles.FXDust;
import com.mna.particles.FXFlame;
import com.mna.particles.FXFrost;
import com.mna.particles.FXSparkle;
import com.mna.particles.FXWater;
import com.mna.particles.bolt.FXLightningBolt;

import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;

public final class MIAParticleClientInit {
    private MIAParticleClientInit() {
    }

    /**
     * get() is called on each registry entry here, so every entry must already be registered when
     * this event fires.
     */
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // Impact, air, arcane and ender etching, and scar all reuse the random sparkle factory and
        // differ only in their particle type.
        event.registerSpriteSet(
                ParticleRegistry.SPELLBLADE_ONSLAUGHT_IMPACT.get(),
                FXSparkle.FXSparkleRandomFactory::new);
        // Water resonance and water etching share the water factory; fire impact and fire etching
        // share the flame factory, and earth impact and earth etching share the dust factory.
        event.registerSpriteSet(
                ParticleRegistry.SPELLBLADE_ONSLAUGHT_WATER_RESONANCE.get(),
                FXWater.FXWaterFactory::new);
        event.registerSpriteSet(
                ParticleRegistry.SPELLBLADE_ONSLAUGHT_ICE_RESONANCE.get(),
                FXFrost.FXFrostFactory::new);
        event.registerSpriteSet(
                ParticleRegistry.SPELLBLADE_ONSLAUGHT_FIRE_IMPACT.get(),
                FXFlame.FXFlameFactory::new);
        event.registerSpriteSet(
                ParticleRegistry.SPELLBLADE_ONSLAUGHT_EARTH_IMPACT.get(),
                FXDust.FXDustFactory::new);
        // Lightning impact is the only type here bound to the bolt factory.
        event.registerSpriteSet(
                ParticleRegistry.SPELLBLADE_ONSLAUGHT_LIGHTNING_IMPACT.get(),
                FXLightningBolt.FXLightningBoltFactory::new);
        event.registerSpriteSet(
                ParticleRegistry.SPELLBLADE_ETCHING_WATER.get(),
                FXWater.FXWaterFactory::new);
        event.registerSpriteSet(
                ParticleRegistry.SPELLBLADE_ETCHING_FIRE.get(),
                FXFlame.FXFlameFactory::new);
        event.registerSpriteSet(
                ParticleRegistry.SPELLBLADE_ETCHING_EARTH.get(),
                FXDust.FXDustFactory::new);
        event.registerSpriteSet(
                ParticleRegistry.SPELLBLADE_ETCHING_AIR.get(),
                FXSparkle.FXSparkleRandomFactory::new);
        event.registerSpriteSet(
                ParticleRegistry.SPELLBLADE_ETCHING_ARCANE.get(),
                FXSparkle.FXSparkleRandomFactory::new);
        event.registerSpriteSet(
                ParticleRegistry.SPELLBLADE_ETCHING_ENDER.get(),
                FXSparkle.FXSparkleRandomFactory::new);
        event.registerSpriteSet(
                ParticleRegistry.SPELLBLADE_SCAR.get(),
                FXSparkle.FXSparkleRandomFactory::new);

        // registerSpecial takes a ready provider instead of a sprite-set factory; each acid
        // surface type gets a provider built for its precision level, 1 through 5.
        event.registerSpecial(
                ParticleRegistry.ACID_PRECISION_1.get(),
                AcidSurfaceParticle.provider(1));
        event.registerSpecial(
                ParticleRegistry.ACID_PRECISION_2.get(),
                AcidSurfaceParticle.provider(2));
        event.registerSpecial(
                ParticleRegistry.ACID_PRECISION_3.get(),
                AcidSurfaceParticle.provider(3));
        event.registerSpecial(
                ParticleRegistry.ACID_PRECISION_4.get(),
                AcidSurfaceParticle.provider(4));
        event.registerSpecial(
                ParticleRegistry.ACID_PRECISION_5.get(),
                AcidSurfaceParticle.provider(5));
        // Acid bubble types follow the same pattern, from precision 1 for the first through 5 for
        // the fifth.
        event.registerSpecial(
                ParticleRegistry.ACID_BUBBLE_PRECISION_1.get(),
                AcidBubbleParticle.provider(1));
        event.registerSpecial(
                ParticleRegistry.ACID_BUBBLE_PRECISION_2.get(),
                AcidBubbleParticle.provider(2));
        event.registerSpecial(
                ParticleRegistry.ACID_BUBBLE_PRECISION_3.get(),
                AcidBubbleParticle.provider(3));
        event.registerSpecial(
                ParticleRegistry.ACID_BUBBLE_PRECISION_4.get(),
                AcidBubbleParticle.provider(4));
        event.registerSpecial(
                ParticleRegistry.ACID_BUBBLE_PRECISION_5.get(),
                AcidBubbleParticle.provider(5));
        // The four scorching-ray types map one to one onto Kind values; they are the ray, wavelet,
        // burst and ring types that ElementalBeamClient spawns.
        event.registerSpecial(
                ParticleRegistry.SCORCHING_RAY.get(),
                ScorchingRayParticle.provider(ScorchingRayParticle.Kind.MAIN));
        event.registerSpecial(
                ParticleRegistry.SCORCHING_RAY_WAVELET.get(),
                ScorchingRayParticle.provider(ScorchingRayParticle.Kind.WAVELET));
        event.registerSpecial(
                ParticleRegistry.SCORCHING_RAY_BURST.get(),
                ScorchingRayParticle.provider(ScorchingRayParticle.Kind.BURST));
        event.registerSpecial(
                ParticleRegistry.SCORCHING_RAY_RING.get(),
                ScorchingRayParticle.provider(ScorchingRayParticle.Kind.RING));
        // Logged once, after every registration above has run without throwing.
        MnAIntegratedAdventures.LOGGER.info("MIA -> Spellblade particle providers registered");
    }
}
