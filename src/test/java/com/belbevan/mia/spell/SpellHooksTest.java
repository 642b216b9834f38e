/*
 * Checks the mod's additions to the magic mod's spell pipeline by driving each one directly.
 * Adjusters are run through SpellCaster.applyAdjusters at named stages. Combination rules are
 * tested by posting a SpellCastEvent on the Forge bus, and the mana cost hook by posting a
 * CalculatingManaCostEvent. Forge's post returns true when a listener cancels the event, so the
 * local cast helper answers "was the cast refused". Rejections are checked through the caster's
 * sentMessages, which are cleared first so only that cast's messages count.
 */
package com.belbevan.mia.spell;

import static com.belbevan.mia.spell.ComponentsTest.caster;
import static com.belbevan.mia.spell.ComponentsTest.recipe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.registry.SpellRegistry;
import com.mna.api.affinity.Affinity;
import com.mna.api.capabilities.IPlayerMagic;
import com.mna.api.events.CalculatingManaCostEvent;
import com.mna.api.events.SpellCastEvent;
import com.mna.api.spells.adjusters.SpellCastStage;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** The hooks the mod adds to the magic mod's spell system: adjuster, combination rules, mana cost. */
class SpellHooksTest {

    @Test
    void blazingWaltzTurnsAFireSpellHellfireAndTriplesItsCostOnce() {
        ServerPlayer caster = caster("waltz");
        SpellRecipe fire = recipe(SpellRegistry.BLAZING_WALTZ, SpellRegistry.CORONAL_RADIANCE);
        float cost = fire.getManaCost();

        // The mana-cost stage turns the fire spell Hellfire and triples its cost, so a base of 10
        // becomes 30. The later CASTING stage must leave that 30 as is, because the spell already
        // has Hellfire affinity.
        SpellCaster.applyAdjusters(ItemStack.f_41583_, caster, InteractionHand.MAIN_HAND, false, fire, SpellCastStage.CALCULATING_MANA_COST);
        assertEquals(Affinity.HELLFIRE, fire.getHighestAffinity());
        assertEquals(cost * 3.0F, fire.getManaCost(), 1.0E-4F);
        SpellCaster.applyAdjusters(ItemStack.f_41583_, caster, InteractionHand.MAIN_HAND, false, fire, SpellCastStage.CASTING);
        assertEquals(cost * 3.0F, fire.getManaCost(), 1.0E-4F, "a Hellfire spell is not adjusted again");

        // A water spell on the same shape is the control: neither its affinity nor its cost
        // changes.
        SpellRecipe water = recipe(SpellRegistry.BLAZING_WALTZ, SpellRegistry.TORRENT);
        float waterCost = water.getManaCost();
        SpellCaster.applyAdjusters(ItemStack.f_41583_, caster, InteractionHand.MAIN_HAND, false, water, SpellCastStage.CALCULATING_MANA_COST);
        assertEquals(Affinity.WATER, water.getHighestAffinity());
        assertEquals(waterCost, water.getManaCost(), 1.0E-4F);
    }

    @Test
    void defaultRulesCancelACastPotionOnASpellbladeShape() {
        ServerPlayer caster = caster("rules_default");
        // Each assertRejected call checks two things: the event was cancelled, and the caster got
        // a message starting with that key's text. The first two cases are incompatible shape and
        // component pairs; the third adds a component that breaks an exclusive rule.
        assertRejected(caster, recipe(SpellRegistry.SPELLBLADE_SCAR, SpellRegistry.CAST_POTION), "gui.mia.inscription.incompatible");
        assertRejected(caster, recipe(SpellRegistry.STORM, SpellRegistry.MY_PACE), "gui.mia.inscription.incompatible");
        assertRejected(caster, recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.AUREA_POCULUM, SpellRegistry.TORRENT),
                "gui.mia.inscription.component_exclusive");
        // The allowed combination leaves the event uncancelled, so post returns false.
        assertFalse(cast(caster, recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.TORRENT)), "an allowed spell is cast");
    }

    @Test
    void manualAutomationAndMnemonicRulesCancelTheirInvalidCasts() {
        ServerPlayer caster = caster("rules_feature");
        assertRejected(caster, recipe(SpellRegistry.STORM, SpellRegistry.MANUAL_AUTOMATION), "gui.mia.inscription.incompatible");
        assertRejected(caster, recipe(SpellRegistry.STORM, SpellRegistry.ERASE_IMPRINT), "gui.mia.inscription.incompatible");
        assertRejected(caster, recipe(SpellRegistry.ELDRITCH_IMPRINT, SpellRegistry.ERASE_IMPRINT, SpellRegistry.TORRENT),
                "gui.mia.inscription.component_exclusive");
    }

    @Test
    void spellbladeScarAddsPartOfTheCastersMaxManaToTheCost() {
        ServerPlayer caster = caster("scar_cost");
        IPlayerMagic magic = caster.getCapability(PlayerMagicProvider.MAGIC).orElse(null);
        float max = magic.getCastingResource().getMaxAmount();
        assertTrue(max > 0.0F);

        // The starting cost of 30 goes in through the event. With a max pool of 100, the scar
        // shape would raise it to 30 + 65 = 95.
        CalculatingManaCostEvent scar = new CalculatingManaCostEvent(caster, recipe(SpellRegistry.SPELLBLADE_SCAR, SpellRegistry.TORRENT), 30.0F);
        MinecraftForge.EVENT_BUS.post(scar);
        assertEquals(30.0F + max * 0.65F, scar.getManaCost(), 1.0E-3F);

        // Another shape with the same component leaves the 30 untouched, so the extra cost comes
        // from the shape alone.
        CalculatingManaCostEvent other = new CalculatingManaCostEvent(caster, recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.TORRENT), 30.0F);
        MinecraftForge.EVENT_BUS.post(other);
        assertEquals(30.0F, other.getManaCost(), 1.0E-3F);
    }

    @Test
    void aCastRejectedByManualAutomationKeepsTheCastPotionBrew() {
        ServerPlayer caster = ShapeCasts.caster("ma_brew");
        // The off hand holds one item, and the last assertion requires that count still to be 1
        // after the refused cast.
        caster.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42589_));
        caster.sentMessages.clear();

        // Unlike the other tests here, this goes through the full player cast in ShapeCasts, so
        // the off-hand stack sits on the real cast path.
        ShapeCasts.cast(caster, recipe(SpellRegistry.CHANNELING_TOUCH, SpellRegistry.CAST_POTION, SpellRegistry.MANUAL_AUTOMATION));

        String told = Component.m_237115_("message.mia.manual_automation.requires_hands").getString();
        assertTrue(caster.sentMessages.stream().anyMatch(c -> c.getString().equals(told)), "rejected, got " + caster.sentMessages);
        assertEquals(1, caster.m_21206_().m_41613_(), "a rejected cast costs no brew");
    }

    /**
     * Posts the cast event straight to the bus without going through SpellCaster. The result is
     * Forge's cancelled flag: true when a rule refused the spell.
     */
    private static boolean cast(ServerPlayer caster, SpellRecipe recipe) {
        return MinecraftForge.EVENT_BUS.post(new SpellCastEvent(new SpellSource(caster, InteractionHand.MAIN_HAND), recipe,
                new SpellContext(caster.m_9236_(), recipe)));
    }

    /**
     * Matches with startsWith rather than equals, so the message may carry more text after the
     * key's text.
     */
    private static void assertRejected(ServerPlayer caster, SpellRecipe recipe, String messageKey) {
        caster.sentMessages.clear();
        assertTrue(cast(caster, recipe), "the cast is cancelled");
        String told = Component.m_237115_(messageKey).getString();
        assertTrue(caster.sentMessages.stream().anyMatch(c -> c.getString().startsWith(told)),
                "caster is told " + messageKey + ", got " + caster.sentMessages);
    }
}
