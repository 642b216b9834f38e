/*
 * Implements a spell effect for a living target in a server level: it deals ACID damage scaled
 * from the DAMAGE attribute, then spawns an AcidAreaEntity pool credited to the caster, sized from
 * PRECISION and given a fixed lifetime. The constructor registers the PRECISION and DAMAGE
 * attributes that ApplyEffect later reads. The other overrides report earth affinity, earth and
 * water as tinker affinities, and the earth impact sound.
 */
package com.belbevan.mia.spell.elemental;

import com.belbevan.mia.combat.AcidAreaEntity;
import com.belbevan.mia.registry.MIADamageTypes;
import com.mna.api.affinity.Affinity;
import com.mna.api.sound.SFX;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class VitriolicSphereComponent extends ElementalDamageComponent {
    /**
     * Lifetime passed to every pool that ApplyEffect spawns; no attribute changes it.
     */
    private static final int POOL_LIFETIME = 100;

    public VitriolicSphereComponent(ResourceLocation icon) {
        super(
                icon,
                4,
                new AttributeValuePair(Attribute.PRECISION, 1f, 1f, 5f, 1f, 20f),
                new AttributeValuePair(Attribute.DAMAGE, 5f, 1f, 20f, 0.5f, 3f)
        );
    }

    @Override
    public ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target, IModifiedSpellPart<SpellEffect> attributes, SpellContext context) {
        // hurt needs the living entity and spawnAtGround needs the server level, so if either is
        // missing the cast fails before any damage.
        if (!target.isLivingEntity() || context.getServerLevel() == null) return ComponentApplicationResult.FAIL;

        var world = context.getServerLevel();
        var targetEntity = target.getLivingEntity();

        // Damage lands before the pool spawns; the pool size is Math.round of PRECISION, so 2.5
        // gives 3 and 2.4 gives 2.
        hurt(targetEntity, source, context, MIADamageTypes.ACID, scaledDamage(attributes.getValue(Attribute.DAMAGE)));

        // Leaves an acid pool on the ground below the target; its size follows PRECISION.
        AcidAreaEntity.spawnAtGround(world, targetEntity, source.getCaster(),
                Math.round(attributes.getValue(Attribute.PRECISION)), POOL_LIFETIME);
        return ComponentApplicationResult.SUCCESS;
    }

    @Override
    public Affinity getAffinity() {
        return Affinity.EARTH;
    }

    @Override
    public List<Affinity> getValidTinkerAffinities() {
        return List.of(Affinity.EARTH, Affinity.WATER);
    }

    @Override
    public net.minecraft.sounds.SoundEvent SoundEffect() {
        return SFX.Spell.Impact.Single.EARTH;
    }
}
