// Stand-in for Malum's EntityRegistry (that mod can't be had here): only what this mod uses.
package com.sammy.malum.registry.common.entity;

import com.sammy.malum.common.entity.hidden_blade.HiddenBladeDelayedImpactEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Declares one deferred Forge registration of a miscellaneous-category entity type under the malum
 * namespace.
 */
public class EntityRegistry {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "malum");

    public static final RegistryObject<EntityType<HiddenBladeDelayedImpactEntity>> HIDDEN_BLADE_DELAYED_IMPACT = ENTITY_TYPES.register(
            "hidden_blade_delayed_impact",
            () -> EntityType.Builder.<HiddenBladeDelayedImpactEntity>m_20704_(HiddenBladeDelayedImpactEntity::new, MobCategory.MISC)
                    .m_20712_("malum:hidden_blade_delayed_impact"));
}
