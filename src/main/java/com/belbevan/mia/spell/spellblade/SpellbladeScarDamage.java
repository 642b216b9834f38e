/*
 * Computes how much a scar slash hit deals and which damage source it uses. compute adds the
 * caster's attack-damage attribute, the held weapon's enchantment bonus against the target's mob
 * type and any non-negative consumed field damage, then scales the sum by the slash's multiplier.
 * source maps the slash's affinity to a damage type key and resolves it through the caster level's
 * registry, with the slash as direct entity and the caster as cause.
 */
package com.belbevan.mia.spell.spellblade;

import com.mna.api.affinity.Affinity;
import com.mna.api.entities.DamageHelper;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

final class SpellbladeScarDamage {
    private static final ResourceKey<DamageType> DMNR_HELLFIRE = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("dmnr", "spell_hellfire")
    );

    private SpellbladeScarDamage() {
    }

    static float compute(Player caster, LivingEntity target, float damageMultiplier, float consumedFieldDamage) {
        ItemStack weapon = caster.m_21205_();
        float baseDamage = (float) caster.m_21133_(Attributes.f_22281_);
        float enchantedDamage = EnchantmentHelper.m_44833_(weapon, target.m_6336_());
        // Example: attack 7, enchantment 1.25, field damage 2 and multiplier 1.5 give (7 + 1.25 +
        // 2) × 1.5 = 15.375. A negative field value is floored to 0, so it can never lower the
        // result.
        return (baseDamage + enchantedDamage + Math.max(0.0F, consumedFieldDamage)) * damageMultiplier;
    }

    static DamageSource source(Player caster, Entity directEntity, Affinity affinity) {
        return switch (affinity) {
            case FIRE -> sourced(caster, directEntity, DamageHelper.CONFLAGRATE);
            case HELLFIRE -> sourced(caster, directEntity, optional(DMNR_HELLFIRE, DamageHelper.CONFLAGRATE, caster));
            case LIGHTNING -> sourced(caster, directEntity, DamageHelper.LIGHTNING);
            // These three affinities build the source from the caster's own damage sources with
            // only the caster, so directEntity is not passed on.
            case EARTH, WATER, WIND -> caster.m_269291_().m_269075_(caster);
            case ICE -> sourced(caster, directEntity, DamageHelper.FROST);
            default -> sourced(caster, directEntity, DamageTypes.f_268515_);
        };
    }

    /**
     * Returns the preferred key only when the level's damage type registry holds it, so sourced is
     * never handed a key from a namespace that may not be registered.
     */
    private static ResourceKey<DamageType> optional(ResourceKey<DamageType> preferred, ResourceKey<DamageType> fallback, Player caster) {
        Registry<DamageType> registry = caster.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
        return registry.m_203636_(preferred).isPresent() ? preferred : fallback;
    }

    private static DamageSource sourced(Player caster, Entity directEntity, ResourceKey<DamageType> type) {
        Registry<DamageType> registry = caster.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
        // The slash is the direct entity and the player is the causing entity.
        return new DamageSource(registry.m_246971_(type), directEntity, caster);
    }
}
