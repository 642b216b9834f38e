// Stand-in for the magic mod's ParticleInit (that mod can't be had here): only what this mod uses.
package com.mna.api.particles;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The magic mod's particle types, registered under "mna" when this class is first used. */
public final class ParticleInit {
    public static final RegistryObject<MAParticleType> AIR_ORBIT = particle("air_orbit");
    public static final RegistryObject<MAParticleType> AIR_VELOCITY = particle("air_velocity");
    public static final RegistryObject<MAParticleType> ARCANE = particle("arcane");
    public static final RegistryObject<MAParticleType> ARCANE_RANDOM = particle("arcane_random");
    public static final RegistryObject<MAParticleType> BLOOD = particle("blood");
    public static final RegistryObject<MAParticleType> DROPLET = particle("droplet");
    public static final RegistryObject<MAParticleType> DUST = particle("dust");
    public static final RegistryObject<MAParticleType> ENDER = particle("ender");
    public static final RegistryObject<MAParticleType> FLAME = particle("flame");
    public static final RegistryObject<MAParticleType> FLAME_ORBIT = particle("flame_orbit");
    public static final RegistryObject<MAParticleType> FROST = particle("frost");
    public static final RegistryObject<MAParticleType> GLOW = particle("glow");
    public static final RegistryObject<MAParticleType> HELLFIRE = particle("hellfire");
    public static final RegistryObject<MAParticleType> LIGHTNING_BOLT = particle("lightning_bolt");
    public static final RegistryObject<MAParticleType> LIGHT_VELOCITY = particle("light_velocity");
    public static final RegistryObject<MAParticleType> MIST = particle("mist");
    public static final RegistryObject<MAParticleType> SPARKLE_GRAVITY = particle("sparkle_gravity");
    public static final RegistryObject<MAParticleType> SPARKLE_RANDOM = particle("sparkle_random");
    public static final RegistryObject<MAParticleType> SPARKLE_VELOCITY = particle("sparkle_velocity");
    public static final RegistryObject<MAParticleType> WATER = particle("water");

    private ParticleInit() {}

    private static RegistryObject<MAParticleType> particle(String name) {
        ResourceLocation id = new ResourceLocation("mna", name);
        if (!ForgeRegistries.PARTICLE_TYPES.containsKey(id)) ForgeRegistries.PARTICLE_TYPES.register(id, new MAParticleType());
        return RegistryObject.create(id, ForgeRegistries.PARTICLE_TYPES);
    }
}
