// Stand-in for the magic mod's EntityInit (that mod can't be had here): only what this mod uses.
package com.mna.entities;

import com.mna.entities.constructs.animated.Construct;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The magic mod's entity types, registered under "mna" when this class is first used. */
public final class EntityInit {
    public static final RegistryObject<EntityType<Construct>> ANIMATED_CONSTRUCT;

    static {
        ResourceLocation id = new ResourceLocation("mna", "animated_construct");
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(id))
            ForgeRegistries.ENTITY_TYPES.register(id, EntityType.Builder.m_20704_(Construct::new, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20712_(id.toString()));
        ANIMATED_CONSTRUCT = RegistryObject.create(id, ForgeRegistries.ENTITY_TYPES);
    }

    private EntityInit() {}
}
