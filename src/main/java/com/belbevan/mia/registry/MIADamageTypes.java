/*
 * Holds resource keys for the mod's damage types, one per category. Only keys are made here;
 * nothing is registered, so each key refers to a damage type entry that must exist under the same
 * id in the damage type registry. Code that deals damage looks its type up through these
 * constants.
 */
package com.belbevan.mia.registry;

import com.belbevan.mia.MnAIntegratedAdventures;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public final class MIADamageTypes {
    public static final ResourceKey<DamageType> PURGATORIAL = key("purgatorial");
    public static final ResourceKey<DamageType> TRUE = key("true");
    public static final ResourceKey<DamageType> FORCE = key("force");
    public static final ResourceKey<DamageType> RADIANT = key("radiant");
    public static final ResourceKey<DamageType> NECROTIC = key("necrotic");
    public static final ResourceKey<DamageType> ACID = key("acid");
    public static final ResourceKey<DamageType> POISON = key("poison");
    public static final ResourceKey<DamageType> PSYCHIC = key("psychic");
    public static final ResourceKey<DamageType> PIERCING = key("piercing");
    /**
     * The SPELL_ variants are separate keys from PIERCING, BLUDGEONING and SLASHING, so each one
     * needs its own entry and can be told apart from its plain counterpart.
     */
    public static final ResourceKey<DamageType> SPELL_PIERCING = key("spell_piercing");
    public static final ResourceKey<DamageType> BLUDGEONING = key("bludgeoning");
    public static final ResourceKey<DamageType> SPELL_BLUDGEONING = key("spell_bludgeoning");
    public static final ResourceKey<DamageType> SLASHING = key("slashing");
    public static final ResourceKey<DamageType> SPELL_SLASHING = key("spell_slashing");

    private MIADamageTypes() {
    }

    /**
     * Builds each key from MnAIntegratedAdventures.id, so key("acid") wraps id("acid") in the
     * damage type registry key. Renaming a path here changes which entry the key finds.
     */
    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_, MnAIntegratedAdventures.id(path));
    }
}
