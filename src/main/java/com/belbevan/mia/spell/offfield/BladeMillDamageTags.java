/*
 * Builds six damage-type tag keys, one per Mana and Artifice affinity, each under the mod's
 * "blade_mill/" path. BladeMillService tests incoming damage sources against them to choose which
 * affinity's ward reduction applies.
 */
package com.belbevan.mia.spell.offfield;

import com.belbevan.mia.MnAIntegratedAdventures;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

/** Reusable Blade Mill damage taxonomy for MnA affinities. */
public final class BladeMillDamageTags {
    public static final TagKey<DamageType> EARTH = tag("earth");
    public static final TagKey<DamageType> ARCANE = tag("arcane");
    public static final TagKey<DamageType> FIRE = tag("fire");
    public static final TagKey<DamageType> WATER = tag("water");
    public static final TagKey<DamageType> WIND = tag("wind");
    public static final TagKey<DamageType> ENDER = tag("ender");

    private BladeMillDamageTags() {}

    /**
     * For example, tag("fire") resolves to the id MnAIntegratedAdventures.id("blade_mill/fire") in
     * the damage-type registry.
     */
    private static TagKey<DamageType> tag(String affinity) {
        return TagKey.m_203882_(Registries.f_268580_, MnAIntegratedAdventures.id("blade_mill/" + affinity));
    }
}
