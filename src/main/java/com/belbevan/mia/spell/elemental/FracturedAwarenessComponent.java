/*
 * Lands a harmful arcane spell effect on a living target. On a server-side hit it applies the
 * Nightmare effect, taking its strength from MAGNITUDE and its length from DURATION, and then
 * deals psychic damage. It extends SpellEffect directly, unlike the other components here, so it
 * builds its own damage source and applies the global damage multiplier itself instead of using
 * the shared hurt and scaledDamage helpers. The other overrides return fixed values for affinity,
 * complexity, rote XP, tier and targeting. Visually it draws a single arcane particle on the first
 * tick.
 */
package com.belbevan.mia.spell.elemental;

import com.belbevan.mia.registry.MIADamageTypes;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.mna.api.affinity.Affinity;
import com.mna.api.entities.DamageHelper;
import com.mna.api.particles.MAParticleType;
import com.mna.api.particles.ParticleInit;
import com.mna.api.sound.SFX;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.SpellPartTags;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IDamageComponent;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.config.GeneralConfig;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class FracturedAwarenessComponent extends SpellEffect implements IDamageComponent
{
    public FracturedAwarenessComponent(final ResourceLocation icon)
    {
        super(icon, new AttributeValuePair[]{
                new AttributeValuePair(Attribute.DELAY, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f),
                new AttributeValuePair(Attribute.MAGNITUDE, 1.0f, 1.0f, 5.0f, 1.0f, 10.0f),
                new AttributeValuePair(Attribute.DURATION, 5.0f, 5.0f, 30.0f, 5.0f, 2.0f),
                new AttributeValuePair(Attribute.DAMAGE, 5.0f, 1.0f, 20.0f, 0.5f, 3.0f)
        });
    }

    @Override
    public ComponentApplicationResult ApplyEffect(final SpellSource source, final SpellTarget target, final IModifiedSpellPart<SpellEffect> part, final SpellContext context)
    {
        // Non-living targets and calls without a server level fail before any effect or damage is
        // applied, so a client-side call changes nothing.
        if (!target.isLivingEntity() || context.getServerLevel() == null)
        {
            return ComponentApplicationResult.FAIL;
        }

        final LivingEntity livingEntity = target.getLivingEntity();
        // MAGNITUDE is a level counted from 1, while the amplifier is counted from 0. A magnitude
        // of 1 gives amplifier 0 (level I), and 5 gives amplifier 4.
        final int amplifier = Math.round(part.getValue(Attribute.MAGNITUDE)) - 1;
        // DURATION is in seconds and is converted at 20 ticks per second, so 5 becomes 100 ticks.
        // The floor of 1 keeps the tick count positive even if the attribute rounds to zero.
        final int durationTicks = Math.max(1, Math.round(part.getValue(Attribute.DURATION) * 20.0f));
        // The effect is added before the damage and is credited to the caster. The flags give a
        // non-ambient effect with visible particles and an icon.
        livingEntity.m_147207_(new MobEffectInstance(MIAEffectRegistry.NIGHTMARE.get(), durationTicks, amplifier, false, true, true), source.getCaster());
        // Damage is the DAMAGE value times the configured multiplier. For example, DAMAGE 5 with a
        // multiplier of 1.5 gives 7.5 psychic damage, with the caster as the attacker.
        livingEntity.m_6469_(DamageHelper.createSourcedType(MIADamageTypes.PSYCHIC, context.getLevel().m_9598_(), source.getCaster()), part.getValue(Attribute.DAMAGE) * GeneralConfig.getDamageMultiplier());
        return ComponentApplicationResult.SUCCESS;
    }

    @Override
    public Affinity getAffinity()
    {
        return Affinity.ARCANE;
    }

    @Override
    public List<Affinity> getValidTinkerAffinities()
    {
        return List.of(Affinity.ARCANE);
    }

    @Override
    public float initialComplexity()
    {
        return 10.0f;
    }

    @Override
    public int requiredXPForRote()
    {
        return 500;
    }

    @Override
    public SpellPartTags getUseTag()
    {
        return SpellPartTags.HARMFUL;
    }

    @Override
    public int getTier(final Level level)
    {
        return 5;
    }

    @Override
    public boolean isSilverSpell()
    {
        return true;
    }

    @Override
    public boolean targetsBlocks()
    {
        return false;
    }

    @Override
    public void SpawnParticles(final Level level, final Vec3 impactPosition, final Vec3 normal, final int age, final @Nullable LivingEntity caster, final @Nullable ISpellDefinition recipe)
    {
        // Spawning only at age 0 gives one particle per impact instead of one every tick.
        if (age == 0)
        {
            MAParticleType particle = new MAParticleType(ParticleInit.ARCANE_RANDOM.get()).setScale(0.1f).setMaxAge(8);
            // The particle sits at the impact point with zero velocity.
            level.m_7106_(particle, impactPosition.f_82479_, impactPosition.f_82480_, impactPosition.f_82481_, 0.0, 0.0, 0.0);
        }
    }

    @Override
    public SoundEvent SoundEffect()
    {
        return SFX.Spell.Impact.Single.ARCANE;
    }
}
