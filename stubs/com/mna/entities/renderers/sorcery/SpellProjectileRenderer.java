// Stand-in for the magic mod's SpellProjectileRenderer (that mod can't be had here): only what this mod uses.
package com.mna.entities.renderers.sorcery;

import net.minecraft.resources.ResourceLocation;

public class SpellProjectileRenderer {
    public static final ResourceLocation model_water = new ResourceLocation("mna", "obj/entity/water_projectile");
    public static final ResourceLocation model_water2 = new ResourceLocation("mna", "obj/entity/water_projectile2");
}
