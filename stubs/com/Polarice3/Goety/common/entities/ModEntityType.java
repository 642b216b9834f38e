// Stand-in for Goety's ModEntityType (that mod can't be had here): only what this mod uses.
package com.Polarice3.Goety.common.entities;

import com.Polarice3.Goety.common.entities.util.BrewEffectCloud;
import com.Polarice3.Goety.common.entities.util.BrewGas;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEntityType {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "goety");

    public static final RegistryObject<EntityType<BrewEffectCloud>> BREW_EFFECT_CLOUD = ENTITY_TYPES.register("brew_effect_cloud",
            () -> EntityType.Builder.<BrewEffectCloud>m_20704_(BrewEffectCloud::new, MobCategory.MISC).m_20712_("goety:brew_effect_cloud"));
    public static final RegistryObject<EntityType<BrewGas>> BREW_GAS = ENTITY_TYPES.register("brew_gas",
            () -> EntityType.Builder.<BrewGas>m_20704_(BrewGas::new, MobCategory.MISC).m_20712_("goety:brew_gas"));
}
