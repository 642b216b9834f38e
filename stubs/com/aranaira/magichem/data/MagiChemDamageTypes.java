// Stand-in for MagiChem's MagiChemDamageTypes (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.data;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public class MagiChemDamageTypes {
    public static final ResourceKey<DamageType> SURGERY = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("magichem", "surgery"));

    public static DamageSource source(RegistryAccess access, ResourceKey<DamageType> key) {
        // Both entity arguments are null, so the source names no attacker or direct entity.
        return new DamageSource(access.m_175515_(Registries.f_268580_).m_246971_(key), (net.minecraft.world.entity.Entity) null, (net.minecraft.world.entity.Entity) null);
    }
}
