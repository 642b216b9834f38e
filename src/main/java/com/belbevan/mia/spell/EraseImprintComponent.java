/*
 * A marker effect whose presence in a recipe tells EldritchImprintShape to clear the chosen slot
 * instead of storing the spell. It does no work of its own when applied.
 */
package com.belbevan.mia.spell;

import com.mna.api.affinity.Affinity;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.SpellPartTags;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class EraseImprintComponent extends SpellEffect {

    public EraseImprintComponent(ResourceLocation icon) {
        // DELAY is zero in every position, so the marker has no adjustable range of values.
        super(icon, new AttributeValuePair(Attribute.DELAY, 0f, 0f, 0f, 0f, 0f));
    }

    /**
     * Returns FAIL for every target, so applying the marker never counts as a successful effect.
     */
    @Override
    public ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target,
            IModifiedSpellPart<SpellEffect> modificationData, SpellContext context) {
        // Marker only; EldritchImprintShape checks the recipe for it and clears the slot itself.
        return ComponentApplicationResult.FAIL;
    }

    @Override
    public boolean targetsBlocks() {
        return false;
    }

    @Override
    public @Nullable SoundEvent SoundEffect() {
        return null;
    }

    @Override
    public Affinity getAffinity() {
        return Affinity.ENDER;
    }

    /**
     * Adds no initial complexity to a spell that includes it.
     */
    @Override
    public float initialComplexity() {
        return 0f;
    }

    @Override
    public int requiredXPForRote() {
        return 100;
    }

    @Override
    public SpellPartTags getUseTag() {
        return SpellPartTags.NEUTRAL;
    }
}
