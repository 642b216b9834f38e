/*
 * Declares the mod's particle types through a Forge DeferredRegister bound to the particle-type
 * registry under the "mia" namespace. Each field registers one name with a supplier that creates a
 * new MAParticleType. Nothing is built at class load: a RegistryObject resolves only after
 * PARTICLES has been attached to an event bus and the registry event has fired, and calling get()
 * on a field before then fails.
 */
package com.belbevan.mia.registry;

import com.mna.api.particles.MAParticleType;

import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ParticleRegistry {
    /**
     * The namespace is given as the literal "mia" rather than through MnAIntegratedAdventures, so
     * registered ids read mia:spellblade_scar and so on. Names must be unique within it, and
     * registering the same name twice throws while the class initialises.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister
        .create(ForgeRegistries.PARTICLE_TYPES, "mia");

    /**
     * Every entry uses the no-argument MAParticleType constructor, so the entries differ here only
     * by registry name. The spellblade group splits into onslaught impacts, per-element etchings
     * and a single scar type.
     */
    public static final RegistryObject<MAParticleType> SPELLBLADE_ONSLAUGHT_IMPACT = PARTICLES
        .register("spellblade_onslaught_impact", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> SPELLBLADE_ONSLAUGHT_WATER_RESONANCE = PARTICLES
        .register("spellblade_onslaught_water_resonance", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> SPELLBLADE_ONSLAUGHT_ICE_RESONANCE = PARTICLES
        .register("spellblade_onslaught_ice_resonance", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> SPELLBLADE_ONSLAUGHT_FIRE_IMPACT = PARTICLES
        .register("spellblade_onslaught_fire_impact", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> SPELLBLADE_ONSLAUGHT_EARTH_IMPACT = PARTICLES
        .register("spellblade_onslaught_earth_impact", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> SPELLBLADE_ONSLAUGHT_LIGHTNING_IMPACT = PARTICLES
        .register("spellblade_onslaught_lightning_impact", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> SPELLBLADE_ETCHING_WATER = PARTICLES
        .register("spellblade_etching_water", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> SPELLBLADE_ETCHING_FIRE = PARTICLES
        .register("spellblade_etching_fire", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> SPELLBLADE_ETCHING_EARTH = PARTICLES
        .register("spellblade_etching_earth", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> SPELLBLADE_ETCHING_AIR = PARTICLES
        .register("spellblade_etching_air", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> SPELLBLADE_ETCHING_ARCANE = PARTICLES
        .register("spellblade_etching_arcane", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> SPELLBLADE_ETCHING_ENDER = PARTICLES
        .register("spellblade_etching_ender", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> SPELLBLADE_SCAR = PARTICLES
        .register("spellblade_scar", () -> new MAParticleType());

    /**
     * The numbered suffixes 1 to 5 are separate registry entries, not one type with a parameter.
     * Code that picks one by number has to map the index to a field itself, and an index outside 1
     * to 5 has no entry.
     */
    public static final RegistryObject<MAParticleType> ACID_PRECISION_1 = PARTICLES
        .register("acid_precision_1", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> ACID_PRECISION_2 = PARTICLES
        .register("acid_precision_2", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> ACID_PRECISION_3 = PARTICLES
        .register("acid_precision_3", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> ACID_PRECISION_4 = PARTICLES
        .register("acid_precision_4", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> ACID_PRECISION_5 = PARTICLES
        .register("acid_precision_5", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> ACID_BUBBLE_PRECISION_1 = PARTICLES
        .register("acid_bubble_precision_1", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> ACID_BUBBLE_PRECISION_2 = PARTICLES
        .register("acid_bubble_precision_2", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> ACID_BUBBLE_PRECISION_3 = PARTICLES
        .register("acid_bubble_precision_3", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> ACID_BUBBLE_PRECISION_4 = PARTICLES
        .register("acid_bubble_precision_4", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> ACID_BUBBLE_PRECISION_5 = PARTICLES
        .register("acid_bubble_precision_5", () -> new MAParticleType());

    /**
     * Four scorching ray entries follow the same pattern as above, each registered under its own
     * name with a fresh MAParticleType.
     */
    public static final RegistryObject<MAParticleType> SCORCHING_RAY = PARTICLES
        .register("scorching_ray", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> SCORCHING_RAY_WAVELET = PARTICLES
        .register("scorching_ray_wavelet", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> SCORCHING_RAY_BURST = PARTICLES
        .register("scorching_ray_burst", () -> new MAParticleType());
    public static final RegistryObject<MAParticleType> SCORCHING_RAY_RING = PARTICLES
        .register("scorching_ray_ring", () -> new MAParticleType());

    /**
     * The private constructor keeps the class a static holder, so the fields are reached only
     * through ParticleRegistry.
     */
    private ParticleRegistry() {
    }
}
