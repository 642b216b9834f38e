/*
 * Deals bludgeoning damage to a living target on the server and then applies one water reaction
 * chosen by the target's state. Damage goes through the inherited scaledDamage and hurt helpers.
 * It is doubled when m_6126_ is true or the target has fire ticks; that case is checked first, so
 * a burning target is never thawed or soaked. Next, a target with freeze ticks has them cleared
 * and is handed to FrostStatusService. Otherwise the target gets MAEffects.SOAKED for a time
 * derived from the base DAMAGE.
 */
package com.belbevan.mia.spell.elemental;

import com.belbevan.mia.combat.FrostStatusService;
import com.belbevan.mia.registry.MIADamageTypes;
import com.mna.api.affinity.Affinity;
import com.mna.api.effects.MAEffects;
import com.mna.api.particles.ParticleInit;
import com.mna.api.sound.SFX;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Water-aspected single-target impact component.
 *
 * <p>Burning or water-sensitive targets take double damage and burning ones are extinguished; frozen targets
 * are thawed into the Frozen status; any other target is soaked.</p>
 */
public final class HydroImpactComponent extends ElementalDamageComponent
{
    public HydroImpactComponent(final ResourceLocation icon)
    {
        super(icon, 3, new AttributeValuePair(Attribute.DAMAGE, 5.0f, 1.0f, 20.0f, 0.5f, 3.0f));
    }

    @Override
    public ComponentApplicationResult ApplyEffect(final SpellSource source, final SpellTarget target, final IModifiedSpellPart<SpellEffect> part, final SpellContext context)
    {
        if (!target.isLivingEntity() || context.getServerLevel() == null)
        {
            return ComponentApplicationResult.FAIL;
        }

        final ServerLevel level = context.getServerLevel();
        final LivingEntity livingEntity = target.getLivingEntity();
        final float baseDamage = part.getValue(Attribute.DAMAGE);
        // Fire ticks are read before the hit so that the branch below reflects the target's state
        // at impact.
        final int fireTicks = livingEntity.m_20094_();
        final boolean fireInteraction = livingEntity.m_6126_() || fireTicks > 0;
        // For example, base damage 5 on a burning target gives scaledDamage(5) * 2, and on any
        // other target it gives scaledDamage(5).
        final float damage = scaledDamage(baseDamage) * (fireInteraction ? 2.0f : 1.0f);
        // The inherited usesSpellGrade check on the part picks the spell-grade variant of the
        // damage type.
        final ResourceKey<DamageType> damageType = usesSpellGrade(part)
                ? MIADamageTypes.SPELL_BLUDGEONING
                : MIADamageTypes.BLUDGEONING;
        hurt(livingEntity, source, context, damageType, damage);

        // A target that only matches m_6126_ and has no fire ticks takes the doubled damage, but
        // it is not extinguished, thawed or soaked.
        if (fireInteraction)
        {
            if (fireTicks > 0)
            {
                livingEntity.m_20095_();
                spawnShortReactionParticles(level, livingEntity, ParticleInit.MIST.get());
            }
        }
        else if (livingEntity.m_146888_() > 0)
        {
            // Freeze ticks are zeroed first, and then applyFrozen is called with 120 and the
            // caster.
            livingEntity.m_146917_(0);
            FrostStatusService.applyFrozen(livingEntity, 120, source.getCaster());
            spawnShortReactionParticles(level, livingEntity, ParticleInit.FROST.get());
        }
        else
        {
            // The soak duration comes from the unscaled base DAMAGE at 20 ticks per point, capped
            // at 60 points. Base 5 gives 100 ticks; the cap only applies above 60 (1200 ticks).
            final int duration = Math.max(1, Math.round(Math.min(baseDamage, 60.0f) * 20.0f));
            // Soaked is applied at amplifier 0 as a non-ambient, visible effect credited to the
            // caster.
            livingEntity.m_147207_(new MobEffectInstance(MAEffects.SOAKED, duration, 0, false, true), source.getCaster());
        }

        return ComponentApplicationResult.SUCCESS;
    }

    @Override
    public void SpawnParticles(final Level level, final Vec3 impactPosition, final Vec3 normal, final int age, final @Nullable LivingEntity caster, final @Nullable ISpellDefinition recipe)
    {
        if (age == 0)
        {
            // A single burst of water particles is spawned on the first tick only.
            spawnImpactBurst(level, impactPosition, ParticleInit.WATER.get(), 5, 0.11f);
        }
    }

    @Override
    public Affinity getAffinity()
    {
        return Affinity.WATER;
    }

    @Override
    public List<Affinity> getValidTinkerAffinities()
    {
        return List.of(Affinity.WATER, Affinity.ICE);
    }

    @Override
    public SoundEvent SoundEffect()
    {
        return SFX.Spell.Impact.Single.WATER;
    }
}
