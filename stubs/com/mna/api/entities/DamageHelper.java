// Stand-in for the magic mod's DamageHelper (that mod can't be had here): only what this mod uses.
package com.mna.api.entities;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public final class DamageHelper {
    public static final ResourceKey<DamageType> CONFLAGRATE = key("conflagrate");
    public static final ResourceKey<DamageType> FROST = key("frost");
    public static final ResourceKey<DamageType> LIGHTNING = key("lightning");

    private DamageHelper() {}

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("mna", name));
    }

    public static DamageSource createSourcedType(ResourceKey<DamageType> type, RegistryAccess access, Entity source) {
        return new DamageSource(access.m_175515_(Registries.f_268580_).m_246971_(type), source, source);
    }
}
