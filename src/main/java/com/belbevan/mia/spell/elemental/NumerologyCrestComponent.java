/*
 * Deals lightning damage to a living target on the server and spawns lightning visuals.
 * ChannelProgressService decides from the spell context and the rounded PRECISION whether the hit
 * is azure. An azure hit doubles the damage and uses the azure variant of the visuals from
 * ElementalComponentVisuals. Impact particles are left empty because the visuals are drawn from
 * ApplyEffect.
 */
package com.belbevan.mia.spell.elemental;

import com.mna.api.affinity.Affinity;
import com.mna.api.entities.DamageHelper;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class NumerologyCrestComponent extends ElementalDamageComponent
{
    public NumerologyCrestComponent(final ResourceLocation icon)
    {
        super(icon, 3,
                new AttributeValuePair(Attribute.DAMAGE, 5.0f, 1.0f, 20.0f, 0.5f, 3.0f),
                new AttributeValuePair(Attribute.PRECISION, 2.0f, 1.0f, 5.0f, 1.0f, 10.0f));
    }

    @Override
    public ComponentApplicationResult ApplyEffect(final SpellSource source, final SpellTarget target, final IModifiedSpellPart<SpellEffect> part, final SpellContext context)
    {
        if (!target.isLivingEntity() || context.getServerLevel() == null)
        {
            return ComponentApplicationResult.FAIL;
        }

        final LivingEntity livingEntity = target.getLivingEntity();
        // PRECISION is rounded and held at 1 or more before it reaches the azure check. For
        // example, 2.4 becomes 2 and 0.3 becomes 1.
        final int precision = Math.max(1, Math.round(part.getValue(Attribute.PRECISION)));
        final boolean azure = ChannelProgressService.shouldUseAzure(context, precision);
        final float multiplier = azure ? 2.0f : 1.0f;
        // Negative DAMAGE is clamped to 0, and the azure doubling is applied before scaledDamage.
        // For example, DAMAGE 5 on an azure hit becomes scaledDamage(10).
        hurt(livingEntity, source, context, DamageHelper.LIGHTNING, scaledDamage(Math.max(0.0f, part.getValue(Attribute.DAMAGE)) * multiplier));
        // The same azure flag that set the damage also picks the visual variant, so the two always
        // agree.
        ElementalComponentVisuals.spawnLightning(livingEntity, source, context, azure);
        return ComponentApplicationResult.SUCCESS;
    }

    /**
     * Left empty on purpose, since spawnLightning in ApplyEffect supplies the visuals.
     */
    @Override
    public void SpawnParticles(final Level level, final Vec3 impactPosition, final Vec3 normal, final int age, final @Nullable LivingEntity caster, final @Nullable ISpellDefinition recipe)
    {
    }

    @Override
    public Affinity getAffinity()
    {
        return Affinity.LIGHTNING;
    }

    @Override
    public List<Affinity> getValidTinkerAffinities()
    {
        return List.of(Affinity.LIGHTNING);
    }

    @Override
    public SoundEvent SoundEffect()
    {
        return SFX.Spell.Impact.Single.LIGHTNING;
    }
}
