// Stand-in for Malum's ParticleEffectTypeRegistry (that mod can't be had here): only what this mod uses.
package com.sammy.malum.registry.common;

import net.minecraft.resources.ResourceLocation;

public class ParticleEffectTypeRegistry {
    // Particle effects are named by id; drawing them is the client's business.
    public static final ResourceLocation HIDDEN_BLADE_COUNTER_FLURRY = new ResourceLocation("malum", "hidden_blade_counter_flurry");
}
