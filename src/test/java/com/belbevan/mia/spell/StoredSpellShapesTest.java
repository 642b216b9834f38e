/*
 * Casts the shapes that leave state on the player and reads that state back through
 * ArcaneArrowState and MnemonicEchoState. A loaded arrow keeps a payload tag holding a mode and
 * either a magnitude or the stored spell and its cost, and only one arrow is loaded at a time.
 * Imprints fill numbered slots chosen by precision, and a slot above the magnitude is refused.
 * Message checks compare against the key followed by its arguments, as messages() returns them.
 */
package com.belbevan.mia.spell;

import static com.belbevan.mia.spell.ShapeCasts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.enchantment.MnemonicEchoState;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.arcane_archer.ArcaneArrowState;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.SpellCastingResultCode;
import com.mna.api.spells.attributes.Attribute;
import com.mna.spells.crafting.SpellRecipe;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Shapes that store something on the caster: loaded arrows and imprint slots. */
class StoredSpellShapesTest {

    @Test
    void arrowOfSlayingLoadsTheModeOfTheSpellAffinityUntilItsDurationRunsOut() {
        ServerPlayer player = caster("slaying");

        // Sets a 30-second duration on the shape; the 601-tick wait below outlasts it by one tick.
        cast(player, with(recipe(SpellRegistry.ARROW_OF_SLAYING, SpellRegistry.SCORCHING_RAY), Attribute.DURATION, 30));

        assertTrue(player.m_21023_(MIAEffectRegistry.LOADED_ARROW_OF_AQUATIC_SLAYING.get()));
        CompoundTag payload = ArcaneArrowState.playerPayload(player);
        assertEquals("slay_aquatic", payload.m_128461_("mode"), "fire slays aquatic mobs");
        // 2.0 is the expected magnitude when the recipe sets none.
        assertEquals(2.0F, payload.m_128457_("magnitude"));
        TestWorld.tick(601);
        assertNull(ArcaneArrowState.playerPayload(player), "30 s later nothing is loaded");
    }

    @Test
    void arcaneArrowLoadsThePayloadSpellAndALaterSlayingArrowReplacesIt() {
        ServerPlayer player = caster("arcane_arrow");
        SpellRecipe recipe = recipe(SpellRegistry.ARCANE_ARROW, SpellRegistry.SCORCHING_RAY);

        cast(player, recipe);

        CompoundTag payload = ArcaneArrowState.playerPayload(player);
        assertEquals("arcane_arrow", payload.m_128461_("mode"));
        assertTrue(SpellRecipe.fromNBT(payload.m_128469_("spell")).containsPart(SpellRegistry.SCORCHING_RAY));
        // The payload cost must match what SpellManaCosts.componentManaCost gives for the same
        // recipe.
        assertEquals(SpellManaCosts.componentManaCost(recipe), payload.m_128457_("mana_cost"));

        // Loading a slaying arrow removes the arcane arrow effect and overwrites the payload mode.
        cast(player, recipe(SpellRegistry.ARROW_OF_SLAYING, SpellRegistry.SCORCHING_RAY));
        assertFalse(player.m_21023_(MIAEffectRegistry.LOADED_ARCANE_ARROW.get()), "one loaded arrow at a time");
        assertEquals("slay_aquatic", ArcaneArrowState.playerPayload(player).m_128461_("mode"));
    }

    @Test
    void eldritchImprintStoresTheSpellInTheSlotItsPrecisionNames() {
        ServerPlayer player = caster("imprint");

        // Precision 2 picks slot 2, and the confirmation message carries the slot number.
        cast(player, with(recipe(SpellRegistry.ELDRITCH_IMPRINT, SpellRegistry.SCORCHING_RAY), Attribute.PRECISION, 2));

        var slots = MnemonicEchoState.occupiedSlots(player);
        assertEquals(1, slots.size());
        assertEquals(2, slots.get(0).slotId());
        assertTrue(slots.get(0).spell().containsPart(SpellRegistry.SCORCHING_RAY));
        assertTrue(messages(player).contains("message.mia.eldritch_imprint.stored 2"));
    }

    @Test
    void eldritchImprintRefusesALockedSlotAndTheEraseMarkerClearsTheSlot() {
        ServerPlayer player = caster("imprint_rules");
        // Fills one slot at the default precision, so the checks below start from one occupied
        // slot.
        cast(player, recipe(SpellRegistry.ELDRITCH_IMPRINT, SpellRegistry.SCORCHING_RAY));

        // Slot 4 is past the default magnitude of 3.
        var locked = cast(player, with(recipe(SpellRegistry.ELDRITCH_IMPRINT, SpellRegistry.SCORCHING_RAY), Attribute.PRECISION, 4));
        // The refusal comes back as CANCELED_BY_EVENT, and its message gives the requested slot,
        // 4, then the magnitude limit, 3.
        assertEquals(SpellCastingResultCode.CANCELED_BY_EVENT, locked.getCode());
        assertTrue(messages(player).contains("message.mia.eldritch_imprint.slot_locked 4 3"));
        assertEquals(1, MnemonicEchoState.occupiedSlots(player).size());

        SpellRecipe erase = recipe(SpellRegistry.ELDRITCH_IMPRINT, SpellRegistry.ERASE_IMPRINT);
        // A recipe carrying the erase marker empties the filled slot instead of storing a spell.
        cast(player, erase);
        assertTrue(MnemonicEchoState.occupiedSlots(player).isEmpty());
        assertTrue(messages(player).contains("message.mia.eldritch_imprint.cleared 1"));
        // Applied on its own, the marker component returns FAIL.
        assertEquals(ComponentApplicationResult.FAIL, ComponentsTest.apply(erase, player, player), "the marker itself applies nothing");
    }
}
