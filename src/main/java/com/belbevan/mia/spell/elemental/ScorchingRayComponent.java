/*
 * Deals the combined fire damage of several rays to a living target in one hit and then spawns
 * fire visuals for that many rays. The ray count comes from PRECISION and the per-ray damage from
 * DAMAGE. If BlazingWaltzShape reports that the context's spell is a blazing spell, the damage
 * type is CONFLAGRATE; otherwise it is the vanilla DamageTypes.f_268631_. Impact particles are
 * left empty because ElementalComponentVisuals draws the effect.
 */
package com.belbevan.mia.spell.elemental;

import com.belbevan.mia.spell.demon.BlazingWaltzShape;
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

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ScorchingRayComponent extends ElementalDamageComponent
{
    public ScorchingRayComponent(final ResourceLocation icon)
    {
        super(icon, 3,
                new AttributeValuePair(Attribute.DAMAGE, 2.0f, 1.0f, 8.0f, 0.2f, 3.0f),
                new AttributeValuePair(Attribute.PRECISION, 3.0f, 1.0f, 6.0f, 1.0f, 20.0f));
    }

    @Override
    public ComponentApplicationResult ApplyEffect(final SpellSource source, final SpellTarget target, final IModifiedSpellPart<SpellEffect> part, final SpellContext context)
    {
        if (!target.isLivingEntity() || context.getServerLevel() == null)
        {
            return ComponentApplicationResult.FAIL;
        }

        final LivingEntity livingEntity = target.getLivingEntity();
        // PRECISION sets the number of rays; it is rounded and held at 1 or more, so 3.0 gives
        // three rays.
        final int rayCount = Math.max(1, Math.round(part.getValue(Attribute.PRECISION)));
        // Negative DAMAGE is clamped to 0, so the total damage is never negative.
        final float perRay = Math.max(0.0f, part.getValue(Attribute.DAMAGE));
        final ResourceKey<DamageType> damageType = BlazingWaltzShape.isBlazingSpell(context.getSpell())
                ? DamageHelper.CONFLAGRATE
                : DamageTypes.f_268631_;
        // All rays land as one hurt call. For example, DAMAGE 2 with three rays gives
        // scaledDamage(6) once, not three separate hits of 2.
        hurt(livingEntity, source, context, damageType, scaledDamage(perRay * rayCount));
        // The ray count is passed on so that the visuals match the number of rays in the damage.
        ElementalComponentVisuals.spawnFire(livingEntity, source, context, rayCount);
        return ComponentApplicationResult.SUCCESS;
    }

    /**
     * Left empty on purpose, since spawnFire in ApplyEffect supplies the visuals.
     */
    @Override
    public void SpawnParticles(final Level level, final Vec3 impactPosition, final Vec3 normal, final int age, final @Nullable LivingEntity caster, final @Nullable ISpellDefinition recipe)
    {
    }

    @Override
    public Affinity getAffinity()
    {
        return Affinity.FIRE;
    }

    @Override
    public List<Affinity> getValidTinkerAffinities()
    {
        return List.of(Affinity.FIRE);
    }

    @Override
    public SoundEvent SoundEffect()
    {
        return SFX.Spell.Impact.Single.FIRE;
    }
}
