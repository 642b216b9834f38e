/*
 * Stacks poison on a living target, then deals poison damage that grows with the highest stack
 * present. The order matters: Acid Venom presence is checked before any stacking, so venom is only
 * stacked on targets that already carried it. Effect levels are read after stacking, so this hit's
 * own stack counts toward the damage bonus. AcidAreaService may return null for either lookup, and
 * both null cases are handled. applyStack does the per-effect capping and duration handling.
 */
package com.belbevan.mia.spell.elemental;

import com.belbevan.mia.combat.AcidAreaService;
import com.belbevan.mia.registry.MIADamageTypes;
import com.mna.api.affinity.Affinity;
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

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Water-aspected poison component.
 *
 * <p>Each hit adds a poison stack up to the magnitude, also stacks Acid Venom if the target already had it,
 * and deals poison damage increased by 10% per level of the strongest of those effects.</p>
 */
public final class SerpentStingComponent extends ElementalDamageComponent
{
    public SerpentStingComponent(final ResourceLocation icon)
    {
        super(icon, 4,
                new AttributeValuePair(Attribute.MAGNITUDE, 1.0f, 1.0f, 5.0f, 1.0f, 5.0f),
                new AttributeValuePair(Attribute.DAMAGE, 5.0f, 1.0f, 20.0f, 0.5f, 3.0f));
    }

    @Override
    public ComponentApplicationResult ApplyEffect(final SpellSource source, final SpellTarget target, final IModifiedSpellPart<SpellEffect> part, final SpellContext context)
    {
        if (!target.isLivingEntity() || context.getServerLevel() == null)
        {
            return ComponentApplicationResult.FAIL;
        }

        final LivingEntity livingEntity = target.getLivingEntity();
        // The rounded MAGNITUDE, at least 1, is the cap for both stacks.
        final int maximumLevel = Math.max(1, Math.round(part.getValue(Attribute.MAGNITUDE)));
        // This must be read before poison or venom is applied, or it would not reflect the
        // target's state at impact.
        final boolean hadAcidVenom = AcidAreaService.acidVenom(livingEntity) != null;
        // Each stack lasts 120 ticks, which is 6 seconds at 20 ticks per second.
        final int duration = 2 * 60;

        applyStack(livingEntity, MobEffects.f_19614_, maximumLevel, duration, source.getCaster());
        final MobEffect acidVenom = AcidAreaService.goetyAcidVenom();
        // Venom is stacked only when the target already had it and the effect can be resolved.
        if (hadAcidVenom && acidVenom != null)
        {
            applyStack(livingEntity, acidVenom, maximumLevel, duration, source.getCaster());
        }

        final MobEffectInstance poison = livingEntity.m_21124_(MobEffects.f_19614_);
        final MobEffectInstance venom = acidVenom == null ? null : livingEntity.m_21124_(acidVenom);
        // The level is 1 plus the higher amplifier of the two effects, or 0 if neither is present.
        // For example, poison at amplifier 1 with venom at amplifier 0 gives level 2, so damage is
        // scaledDamage(DAMAGE) * 1.2.
        final int level = poison == null && venom == null
                ? 0
                : 1 + Math.max(poison == null ? -1 : poison.m_19564_(), venom == null ? -1 : venom.m_19564_());
        hurt(livingEntity, source, context, MIADamageTypes.POISON,
                scaledDamage(part.getValue(Attribute.DAMAGE)) * (1.0f + 0.10f * level));
        return ComponentApplicationResult.SUCCESS;
    }

    /**
     * Raises the effect by one level up to {@code maximumLevel}, keeping the longer of the current and new duration.
     */
    private static void applyStack(final LivingEntity target, final MobEffect effect, final int maximumLevel, final int duration, final @Nullable LivingEntity source)
    {
        final MobEffectInstance current = target.m_21124_(effect);
        // Levels are counted from 1: an absent effect is level 0, and amplifier 0 is level 1.
        final int currentLevel = current == null ? 0 : current.m_19564_() + 1;
        // An effect already above the cap, such as level 4 from another source with a cap of 2, is
        // left untouched so this hit never lowers it.
        if (currentLevel > maximumLevel)
        {
            return;
        }

        // At the cap, the effect is reapplied at the same level. For example, with a cap of 2 and
        // current level 2, min(2, 3) gives 2, which only refreshes the duration.
        final int desiredLevel = Math.min(maximumLevel, currentLevel + 1);
        final int desiredAmplifier = desiredLevel - 1;
        // The current remaining duration is kept if it is longer than the new one, so reapplying
        // never shortens the effect.
        final int desiredDuration = current == null ? duration : Math.max(duration, current.m_19557_());
        // The effect is non-ambient, shows particles and an icon, and is credited to the given
        // source.
        target.m_147207_(new MobEffectInstance(effect, desiredDuration, desiredAmplifier, false, true, true), source);
    }

    @Override
    public void SpawnParticles(final Level level, final Vec3 impactPosition, final Vec3 normal, final int age, final @Nullable LivingEntity caster, final @Nullable ISpellDefinition recipe)
    {
        if (age == 0)
        {
            // One dust burst is spawned on the first tick only.
            spawnImpactBurst(level, impactPosition, ParticleInit.DUST.get(), 5, 0.09f);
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
        return List.of(Affinity.WATER, Affinity.EARTH);
    }

    @Override
    public SoundEvent SoundEffect()
    {
        return SFX.Spell.Impact.Single.WATER;
    }
}
