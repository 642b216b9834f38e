/*
 * Defines two damage-type tags, one per spell family, and maps a damage source to exactly one
 * HomologyFamily or to none. HomologyEvents uses that result to decide whether a hit may trigger a
 * stored spell payload.
 */
package com.belbevan.mia.homology;

import com.belbevan.mia.MnAIntegratedAdventures;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public final class HomologyDamageTags {
    public static final TagKey<DamageType> ISS_SPELL_DAMAGE = TagKey.m_203882_(Registries.f_268580_, MnAIntegratedAdventures.id("iss_spell_damage"));
    public static final TagKey<DamageType> GOETY_SPELL_DAMAGE = TagKey.m_203882_(Registries.f_268580_, MnAIntegratedAdventures.id("goety_spell_damage"));

    private HomologyDamageTags() {
    }

    @Nullable
    public static HomologyFamily familyFor(DamageSource source) {
        boolean iss = source.m_269533_(ISS_SPELL_DAMAGE);
        boolean goety = source.m_269533_(GOETY_SPELL_DAMAGE);
        // Equal flags mean the source carries both tags or neither. An ambiguous or untagged hit
        // therefore yields no family.
        if (iss == goety) {
            return null;
        }
        return iss ? HomologyFamily.ISS : HomologyFamily.GOETY;
    }
}
