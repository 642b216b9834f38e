/*
 * Applies a Shadow Curse effect to a living target on the server and then deals necrotic damage.
 * It follows the same pattern as the Nightmare component, except that damage goes through the
 * inherited scaledDamage and hurt helpers instead of a directly built damage source. The curse
 * amplifier comes from MAGNITUDE and its length from DURATION. The impact visual layers ender and
 * dust particles on the first tick.
 */
package com.belbevan.mia.spell.elemental;

import com.belbevan.mia.registry.MIADamageTypes;
import com.belbevan.mia.registry.MIAEffectRegistry;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ShadowDrainComponent extends ElementalDamageComponent
{
    public ShadowDrainComponent(final ResourceLocation icon)
    {
        super(icon, 4,
                new AttributeValuePair(Attribute.MAGNITUDE, 1.0f, 1.0f, 5.0f, 1.0f, 10.0f),
                new AttributeValuePair(Attribute.DURATION, 5.0f, 5.0f, 30.0f, 5.0f, 2.0f),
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
        // MAGNITUDE 1 maps to amplifier 0 (level I), and MAGNITUDE 5 maps to amplifier 4.
        final int amplifier = Math.round(part.getValue(Attribute.MAGNITUDE)) - 1;
        // DURATION seconds are converted to ticks, so 5 gives 100 ticks. The tick count is never
        // below 1.
        final int durationTicks = Math.max(1, Math.round(part.getValue(Attribute.DURATION) * 20.0f));
        // The curse is applied before the damage and is credited to the caster, as a non-ambient
        // effect with visible particles and an icon.
        livingEntity.m_147207_(new MobEffectInstance(MIAEffectRegistry.SHADOW_CURSE.get(), durationTicks, amplifier, false, true, true), source.getCaster());
        // DAMAGE goes through scaledDamage and is dealt as NECROTIC.
        hurt(livingEntity, source, context, MIADamageTypes.NECROTIC, scaledDamage(part.getValue(Attribute.DAMAGE)));
        return ComponentApplicationResult.SUCCESS;
    }

    @Override
    public void SpawnParticles(final Level level, final Vec3 impactPosition, final Vec3 normal, final int age, final @Nullable LivingEntity caster, final @Nullable ISpellDefinition recipe)
    {
        if (age == 0)
        {
            // Two bursts on the first tick only: 5 ender particles, then 3 dust particles with a
            // smaller value passed as the last argument.
            spawnImpactBurst(level, impactPosition, ParticleInit.ENDER.get(), 5, 0.10f);
            spawnImpactBurst(level, impactPosition, ParticleInit.DUST.get(), 3, 0.08f);
        }
    }

    @Override
    public Affinity getAffinity()
    {
        return Affinity.ENDER;
    }

    @Override
    public List<Affinity> getValidTinkerAffinities()
    {
        return List.of(Affinity.ENDER);
    }

    @Override
    public SoundEvent SoundEffect()
    {
        return SFX.Spell.Impact.Single.ENDER;
    }
}
