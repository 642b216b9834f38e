/*
 * Water-affinity spell effect that deals damage of the SPELL_PIERCING type to living targets only.
 * ApplyEffect turns the DAMAGE attribute into an amount through the inherited scaledDamage and
 * applies it with the inherited hurt helper. SpawnParticles shows a one-time water burst at the
 * impact point. Tinkering accepts water and ice.
 */
package com.belbevan.mia.spell.elemental;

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

import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 물 속성 수압 컴포넌트.
 *
 * <p>살아있는 대상에게 마법 관통 피해를 준다.</p>
 */
public final class TorrentComponent extends ElementalDamageComponent {

    /**
     * Roughly two thirds, used as the fifth constructor argument of the DAMAGE pair.
     */
    private static final float DAMAGE_STEP = 0.6666667f;

    public TorrentComponent(ResourceLocation icon) {
        // DAMAGE is the only attribute, so unlike the wind component there is no precision switch.
        super(icon, 4, new AttributeValuePair(Attribute.DAMAGE, 10.0f, 1.0f, 30.0f, DAMAGE_STEP, 3.0f));
    }

    @Override
    public ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target,
                                                  IModifiedSpellPart<SpellEffect> attributes,
                                                  SpellContext context) {
        // Blocks and any other non-living target fail at once, so no block is ever changed.
        if (!target.isLivingEntity()) return ComponentApplicationResult.FAIL;
        // Damage goes through the shared hurt helper with the registered SPELL_PIERCING type,
        // rather than a directly built damage source.
        hurt(target.getLivingEntity(), source, context, MIADamageTypes.SPELL_PIERCING,
                scaledDamage(attributes.getValue(Attribute.DAMAGE)));
        return ComponentApplicationResult.SUCCESS;
    }

    @Override
    public void SpawnParticles(Level level, Vec3 impactPosition, Vec3 normal, int age,
                               @Nullable LivingEntity caster, @Nullable ISpellDefinition recipe) {
        // The burst runs only on the first tick, passing 6 and 0.10f to spawnImpactBurst with the
        // water particle type.
        if (age == 0) spawnImpactBurst(level, impactPosition, (ParticleType) ParticleInit.WATER.get(), 6, 0.10f);
    }

    @Override public Affinity getAffinity() { return Affinity.WATER; }

    /**
     * Ice is also accepted for tinkering, although the component's own affinity is water.
     */
    @Override public List<Affinity> getValidTinkerAffinities() { return List.of(Affinity.WATER, Affinity.ICE); }

    @Override public SoundEvent SoundEffect() { return SFX.Spell.Impact.Single.WATER; }
}
