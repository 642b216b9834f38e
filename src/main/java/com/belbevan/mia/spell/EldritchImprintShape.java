/*
 * Records or erases a spell in one of the player's imprint slots, held by MnemonicEchoState.
 * Target picks the slot from PRECISION and refuses slots above the MAGNITUDE limit. It clears the
 * slot when the recipe carries the ERASE_IMPRINT marker. Otherwise it stores the recipe as
 * pending, but only if SpellCombinationRules finds no rejection. Each outcome is reported to the
 * player as a message.
 */
package com.belbevan.mia.spell;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.enchantment.MnemonicEchoState;
import com.belbevan.mia.registry.SpellRegistry;
import com.mna.api.spells.SpellPartTags;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EldritchImprintShape extends Shape {

    public EldritchImprintShape() {
        super(MnAIntegratedAdventures.id("textures/spell/shape/eldritch_imprint.png"),
                new AttributeValuePair(Attribute.MAGNITUDE, 3f, 1f, 5f,
                        1f, 20f),
                new AttributeValuePair(Attribute.PRECISION, 1f, 1f, 12f,
                        1f, 0f));
    }

    @Override
    public List<SpellTarget> Target(SpellSource source, Level level,
            IModifiedSpellPart<Shape> attributes, ISpellDefinition recipe) {
        // Only server-side casts by a player are handled, since every slot operation below takes
        // the casting player.
        if (level.m_5776_() || !(level instanceof ServerLevel) || !source.isPlayerCaster()) {
            return List.of(SpellTarget.NONE);
        }

        Player player = source.getPlayer();
        // Both values are rounded and floored at 1. PRECISION 4 with MAGNITUDE 3 gives slot 4 over
        // limit 3 and is refused, while PRECISION 0.4 still maps to slot 1.
        int slotId = Math.max(1, Math.round(attributes.getValue(Attribute.PRECISION)));
        int magnitude = Math.max(1, Math.round(attributes.getValue(Attribute.MAGNITUDE)));
        if (slotId > magnitude) {
            player.m_5661_(
                    Component.m_237110_("message.mia.eldritch_imprint.slot_locked", slotId, magnitude),
                    true);
            return List.of(SpellTarget.NONE);
        }

        // Erasing takes priority over storing. The marker component's own effect does nothing, so
        // the slot is cleared here and the recipe is never evaluated or stored.
        if (recipe.containsPart(SpellRegistry.ERASE_IMPRINT)) {
            MnemonicEchoState.clearSlot(player, slotId);
            player.m_5661_(
                    Component.m_237110_("message.mia.eldritch_imprint.cleared", slotId),
                    true);
            return List.of(new SpellTarget(player));
        }

        SpellCombinationRules.Rejection rejection =
                SpellCombinationRules.evaluate(recipe);
        // storePending is reached only when no rule rejected the recipe, and a false return from
        // it falls through to the generic capture_failed message.
        if (rejection == null && MnemonicEchoState.storePending(player, slotId, recipe)) {
            player.m_5661_(
                    Component.m_237110_("message.mia.eldritch_imprint.stored", slotId),
                    true);
            return List.of(new SpellTarget(player));
        }

        player.m_5661_(
                rejection != null
                        ? rejection.message()
                        : Component.m_237115_(
                                "message.mia.eldritch_imprint.capture_failed"),
                true);
        return List.of(SpellTarget.NONE);
    }

    @Override
    public boolean spawnsTargetEntity() {
        return true;
    }

    @Override
    public float initialComplexity() {
        return 20f;
    }

    @Override
    public int requiredXPForRote() {
        return 1500;
    }

    /**
     * Targets the caster, matching the player target returned by a successful clear or store.
     */
    @Override
    public boolean affectsCaster() {
        return true;
    }

    @Override
    public com.mna.api.spells.SpellPartTags getUseTag() {
        return com.mna.api.spells.SpellPartTags.FRIENDLY;
    }
}
