/*
 * Spell effect that hands each targeted block position to
 * ManualAutomationCastManager.collectDevice, so the blocks a cast hits become the devices of the
 * caster's running automation. It targets only blocks, is Arcane-aligned, and succeeds only when a
 * device was found and recorded.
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

/** Spell component that targets blocks to collect MagiChem devices for the active cast. */
public final class ManualAutomationComponent extends SpellEffect {
    public ManualAutomationComponent(ResourceLocation icon) {
        // The single DELAY attribute is built entirely from zeros.
        super(icon, new AttributeValuePair(Attribute.DELAY, 0f, 0f, 0f, 0f, 0f));
    }

    @Override
    public ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target,
            IModifiedSpellPart<SpellEffect> modificationData, SpellContext context) {
        // Entity targets, non-player casters and contexts without a server level fail before the
        // manager is consulted.
        if (!target.isBlock() || !source.isPlayerCaster() || context.getServerLevel() == null) {
            return ComponentApplicationResult.FAIL;
        }
        // FAIL here also covers hits made before the cast was accepted, in another dimension,
        // without the required hands, or on a block with no device.
        return ManualAutomationCastManager.collectDevice(source.getPlayer(), context.getServerLevel(), target.getBlock())
                ? ComponentApplicationResult.SUCCESS
                : ComponentApplicationResult.FAIL;
    }

    @Override
    public boolean targetsEntities() {
        return false;
    }

    @Override
    public boolean targetsBlocks() {
        return true;
    }

    @Nullable
    @Override
    public SoundEvent SoundEffect() {
        return null;
    }

    @Override
    public Affinity getAffinity() {
        return Affinity.ARCANE;
    }

    @Override
    public float initialComplexity() {
        // In componentManaCost this base adds 16 × 1.5 = 24 mana before any attribute adjustments.
        return 16f;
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
