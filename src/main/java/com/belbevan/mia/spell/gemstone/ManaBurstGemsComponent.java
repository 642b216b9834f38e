/*
 * Deals arcane-affinity spell damage to a living target, scaled by the gemstone data attached to
 * the casting spell. ApplyEffect reads the DAMAGE attribute and multiplies it by the gemstone
 * performance multiplier, by an extra-level multiplier from MIACommonConfig (used only for the
 * EXTRA gemstone type) and by the general damage multiplier, then passes the float result to the
 * target entity's call. The remaining overrides fix the part's metadata: ARCANE affinity and
 * tinker affinity, complexity 10, 500 rote XP, silver spell, harmful tag, tier 3, and no block
 * targeting.
 */
package com.belbevan.mia.spell.gemstone;

import com.belbevan.mia.config.MIACommonConfig;
import com.mna.api.affinity.Affinity;
import com.mna.api.entities.DamageHelper;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.SpellPartTags;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IDamageComponent;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.config.GeneralConfig;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;

public final class ManaBurstGemsComponent extends SpellEffect implements IDamageComponent {

    public ManaBurstGemsComponent(ResourceLocation icon) {
        // DAMAGE is the part's only attribute; the value modified by the caster's tinkering is
        // what ApplyEffect later reads through attributes.getValue.
        super(icon,
                new AttributeValuePair(Attribute.DAMAGE, 10f, 2f, 40f, 1f, 3f));
    }

    @Override
    public ComponentApplicationResult ApplyEffect(
            SpellSource source,
            SpellTarget target,
            IModifiedSpellPart<SpellEffect> attributes,
            SpellContext context) {

        // Only living targets of a spell carrying gemstone cast data take damage.
        if (!target.isLivingEntity() || context.getSpell() == null
                || !(context.getSpell() instanceof GemstoneCastDataHolder holder)) {
            // FAIL covers non-living targets, a missing spell and spells whose object does not
            // implement GemstoneCastDataHolder.
            return ComponentApplicationResult.FAIL;
        }

        GemstoneCastData data = holder.mia$getGemstoneCastData();
        // A holder may exist without data attached, so this second check is still needed before
        // the fields are read.
        if (data == null) return ComponentApplicationResult.FAIL;

        // Any gemstone type other than EXTRA uses a neutral 1.0, so extraLevel is only consulted
        // for EXTRA.
        double extraMultiplier = data.type() == GemstoneType.EXTRA
                ? MIACommonConfig.gemstoneExtraMultiplier(data.extraLevel())
                : 1.0;
        // Worked example: DAMAGE 10, performance 1.2, non-EXTRA type and general multiplier 1.0
        // give 10 × 1.2 × 1.0 × 1.0 = 12, narrowed to a float below.
        double damage = attributes.getValue(Attribute.DAMAGE)
                * data.performanceMultiplier()
                * extraMultiplier
                * GeneralConfig.getDamageMultiplier();

        target.getLivingEntity().m_6469_(
                DamageHelper.createSourcedType(DamageTypes.f_268515_, context.getLevel().m_9598_(),
                        source.getCaster()),
                (float) damage);

        return ComponentApplicationResult.SUCCESS;
    }

    @Override
    public Affinity getAffinity() {
        return Affinity.ARCANE;
    }

    @Override
    public List<Affinity> getValidTinkerAffinities() {
        return List.of(Affinity.ARCANE);
    }

    @Override
    public float initialComplexity() {
        return 10f;
    }

    @Override
    public int requiredXPForRote() {
        return 500;
    }

    @Override
    public boolean isSilverSpell() {
        return true;
    }

    @Override
    public SpellPartTags getUseTag() {
        return SpellPartTags.HARMFUL;
    }

    @Override
    public int getTier(Level level) {
        return 3;
    }

    @Override
    public boolean targetsBlocks() {
        return false;
    }
}
