/*
 * Exercises the mod's items through their registry objects inside the shared TestWorld. The tests
 * cover the codex menu on both sides, tooltips, the Dawnmaker attribute stages and extra melee
 * damage, soul stones worn in Curios slots, the goblet's moon conversion and drinking, the pocket
 * watch's paged tooltip, and the creative tab contents. Helpers build tooltips with a non-advanced
 * flag and read the shipped en_us language file from the classpath. Several tests place players at
 * far-off coordinates. convertUnderTheMoon is shared by two goblet tests and returns the goblet in
 * whatever state its use loop ended in.
 */
package com.belbevan.mia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.TestWorld;
import com.belbevan.mia.flesh.FleshOrgan;
import com.belbevan.mia.flesh.FleshSublimationState;
import com.belbevan.mia.gui.CodexSummonMenu;
import com.belbevan.mia.recipe.ShippedData;
import com.belbevan.mia.spell.ShapeCasts;
import com.belbevan.mia.registry.CreativeTabRegistry;
import com.belbevan.mia.registry.ItemRegistry;
import com.belbevan.mia.registry.MIAAttributeRegistry;
import com.belbevan.mia.spell.CrimsonBloodService;
import com.belbevan.mia.spell.spellblade.etching.ApothicAttributes;
import com.google.common.collect.Multimap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.ChatFormatting;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** The mod's registered items, used through their registry objects as the game uses them. */
class ItemsTest {
    /**
     * The twelve ingredient names whose tooltip must be exactly one gray line keyed
     * tooltip.mia.<name>, each also needing a tooltip entry and an item-name entry in en_us.json.
     */
    private static final String[] DESCRIBED = {"brimstone_ichor", "bone_essence", "necrotic_extract", "psionic_membrane",
            "detonating_blood", "wither_marrow", "exhausted_brain", "verdant_eye", "purgatorial_blood", "lich_marrow",
            "arcane_brain", "faery_eye"};

    /**
     * Calls the item's m_7373_ with a fresh list and a flag whose single method returns false.
     * Because the list starts empty, the result holds only the lines the item wrote.
     */
    static List<Component> tooltip(ItemStack stack, ServerPlayer player) {
        List<Component> lines = new ArrayList<>();
        stack.m_41720_().m_7373_(stack, player.m_9236_(), lines, () -> false);
        return lines;
    }

    /**
     * If the resource is absent, the stream is null and the InputStreamReader constructor throws
     * NullPointerException. Try-with-resources closes the stream after parsing.
     */
    static JsonObject lang() throws Exception {
        try (var in = ItemsTest.class.getClassLoader().getResourceAsStream("assets/mia/lang/en_us.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Wisdom 2 and the stored zombie selection must reach the server menu, which holds the very
     * off-hand stack, and also the client menu, which has only what was sent to it.
     */
    @Test
    void codexSummonOpensItsMenuOnBothSidesWithTheStoredSelection() {
        ServerPlayer player = TestWorld.newPlayer("codex_user");
        ShapeCasts.wisdom(player, 2);
        ItemStack codex = new ItemStack(ItemRegistry.CODEX_SUMMON.get());
        ResourceLocation zombie = MnAIntegratedAdventures.id("summon_entry/zombie");
        CodexSummonItem.setSelectedSummon(codex, zombie);
        player.m_21008_(InteractionHand.OFF_HAND, codex);

        codex.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.OFF_HAND);

        CodexSummonMenu server = assertInstanceOf(CodexSummonMenu.class, player.f_36096_);
        assertEquals(zombie, server.getNbtSelectedSummon());
        assertEquals(2, server.getWisdom());
        assertSame(codex, server.getCodexStack(player));
        // The client builds its copy through the menu type from the data the server wrote.
        CodexSummonMenu client = assertInstanceOf(CodexSummonMenu.class, Minecraft.m_91087_().f_91074_.f_36096_);
        assertEquals(zombie, client.getNbtSelectedSummon());
        assertEquals(2, client.getWisdom());
    }

    @Test
    void codexTooltipNamesTheSelectedEntryOrFlagsAnUnknownOne() {
        ServerPlayer player = TestWorld.newPlayer("codex_reader");
        ItemStack codex = new ItemStack(ItemRegistry.CODEX_SUMMON.get());
        // In this test world getString renders a translatable line as its key followed by its
        // arguments, separated by spaces, which is why the expected strings spell out both.
        assertEquals("tooltip.mia.codex_summon.no_selection", tooltip(codex, player).get(0).getString());

        CodexSummonItem.setSelectedSummon(codex, MnAIntegratedAdventures.id("summon_entry/zombie"));
        assertEquals("tooltip.mia.codex_summon.selected entity.minecraft.zombie", tooltip(codex, player).get(0).getString());
        // An id with no matching summon entry yields the invalid_selection line carrying the raw
        // id as its argument.
        CodexSummonItem.setSelectedSummon(codex, MnAIntegratedAdventures.id("summon_entry/gone"));
        assertEquals("tooltip.mia.codex_summon.invalid_selection mia:summon_entry/gone", tooltip(codex, player).get(0).getString());
    }

    /**
     * Compares the main-hand modifier amounts stage by stage. amount() also demands exactly one
     * modifier per checked attribute, so a duplicate modifier fails there.
     */
    @Test
    void dawnmakerStagesAddTheirBonusesInTheMainHandOnly() {
        Attribute crit = ApothicAttributes.critDamage();
        Multimap<Attribute, AttributeModifier> stage0 = ItemRegistry.DAWNMAKER.get().m_7167_(EquipmentSlot.MAINHAND);
        Multimap<Attribute, AttributeModifier> stage3 = ItemRegistry.DAWNMAKER_EIDOLON_III.get().m_7167_(EquipmentSlot.MAINHAND);
        Multimap<Attribute, AttributeModifier> stage6 = ItemRegistry.DAWNMAKER_EIDOLON_VI.get().m_7167_(EquipmentSlot.MAINHAND);

        assertFalse(stage0.containsKey(crit) || stage0.containsKey(Attributes.f_22276_));
        assertEquals(2.0D, amount(stage0, ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("forge", "entity_reach"))));
        // Stage 3 raises the stage-1 crit bonus by 20%; stage 5 raises both stage-2 bonuses by 20%; stage 4 adds reduction.
        assertEquals(0.4D * 1.2D, amount(stage3, crit), 1.0E-9);
        assertEquals(0.5D, amount(stage3, Attributes.f_22276_), 1.0E-9);
        assertFalse(stage3.containsKey(MIAAttributeRegistry.DAMAGE_REDUCTION.get()));
        // At stage 6, 0.5 × 1.2 = 0.6, with the 0.2 damage reduction added alongside it.
        assertEquals(0.5D * 1.2D, amount(stage6, Attributes.f_22276_), 1.0E-9);
        assertEquals(0.2D, amount(stage6, MIAAttributeRegistry.DAMAGE_REDUCTION.get()), 1.0E-9);
        // Stage 6 carries two separate modifiers on f_22281_, so they are counted directly instead
        // of going through amount().
        assertEquals(2, stage6.get(Attributes.f_22281_).size());
        assertTrue(ItemRegistry.DAWNMAKER_EIDOLON_VI.get().m_7167_(EquipmentSlot.OFFHAND).isEmpty());
    }

    /**
     * Fails unless the attribute has exactly one modifier, then returns that modifier's m_22218_
     * value. The failure message names the attribute.
     */
    private static double amount(Multimap<Attribute, AttributeModifier> modifiers, Attribute attribute) {
        assertEquals(1, modifiers.get(attribute).size(), "modifiers for " + attribute);
        return modifiers.get(attribute).iterator().next().m_22218_();
    }

    /**
     * With stage VI, a 10-point hit removes 13 from a health the test expects to be 20, that is 10
     * plus 30% of 10. With stage V in hand, a separate fresh target loses only the 10.
     */
    @Test
    void dawnmakerSixthStageAddsThirtyPercentTrueDamageToMeleeHits() {
        ServerPlayer attacker = TestWorld.newPlayer("dawn_attacker");
        ServerPlayer target = TestWorld.newPlayer("dawn_target");
        ServerPlayer plainTarget = TestWorld.newPlayer("dawn_plain_target");

        attacker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.DAWNMAKER_EIDOLON_VI.get()));
        target.m_6469_(attacker.m_269291_().m_269075_(attacker), 10.0F);
        assertEquals(20.0F - 13.0F, target.m_21223_(), 1.0E-4F);

        attacker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.DAWNMAKER_EIDOLON_V.get()));
        plainTarget.m_6469_(attacker.m_269291_().m_269075_(attacker), 10.0F);
        assertEquals(10.0F, plainTarget.m_21223_(), 1.0E-4F);
    }

    @Test
    void soulStonesWornAsCuriosBuffTheWearerAndHoldNearbyHostiles() {
        ServerPlayer wearer = TestWorld.newPlayer("soul_wearer");
        // Wearer and zombie stand two blocks apart on the x axis, at a position none of the other
        // tests in this file use.
        wearer.m_6034_(9000.5D, 64.0D, 9000.5D);
        Zombie zombie = ShippedData.zombie(wearer.m_9236_());
        zombie.m_6034_(9002.5D, 64.0D, 9000.5D);
        wearer.m_9236_().m_7967_(zombie);
        String[] slots = {"charm", "ring", "necklace", "belt"};
        Item[] stones = {ItemRegistry.SCEPTER_SOUL_STONE.get(), ItemRegistry.TRIUMPH_SOUL_STONE.get(),
                ItemRegistry.SATISFACTION_SOUL_STONE.get(), ItemRegistry.CORRUPTION_SOUL_STONE.get()};
        var curios = CuriosApi.getCuriosInventory(wearer).orElseThrow(AssertionError::new);
        // Each stone is first checked with canEquip for its own slot type and then put straight
        // into slot 0 of that slot's stack handler.
        for (int i = 0; i < stones.length; i++) {
            ItemStack stone = new ItemStack(stones[i]);
            ICurioItem curio = CuriosApi.getCurio(stone).orElseThrow(AssertionError::new);
            assertTrue(curio.canEquip(new SlotContext(slots[i], wearer, 0, false, true), stone));
            curios.getStacksHandler(slots[i]).orElseThrow(AssertionError::new).getStacks().setStackInSlot(0, stone);
        }
        // A second copy of a worn stone is refused.
        ItemStack second = new ItemStack(ItemRegistry.TRIUMPH_SOUL_STONE.get());
        // The context names bracelet, a slot none of the four stones occupies.
        assertFalse(CuriosApi.getCurio(second).orElseThrow(AssertionError::new)
                .canEquip(new SlotContext("bracelet", wearer, 0, false, true), second));
        // After 120 ticks the test checks the wearer's effect amplifiers, the M&A mana boost and
        // the zombie's hold effects. The zombie is discarded in finally even when an assertion
        // fails, so it does not stay in the shared level.
        try {
            TestWorld.tick(120);

            for (String id : new String[] {"magichem:equanimity", "magichem:evanescence", "magichem:brutality", "magichem:malice"})
                assertEquals(1, wearer.m_21124_(effect(id)).m_19564_(), id);
            for (String id : new String[] {"magichem:radiant_resolve", "magichem:terantic_might", "magichem:memories_of_decadence"})
                assertEquals(0, wearer.m_21124_(effect(id)).m_19564_(), id);
            assertEquals(3, wearer.m_21124_(effect("mna:mana_boost")).m_19564_());
            assertTrue(zombie.m_21023_(effect("mna:gravity_well")) && zombie.m_21023_(effect("mna:entangle")));
            // Corruption deepens once per 40-tick pulse: three pulses in 120 ticks.
            assertEquals(2, zombie.m_21124_(effect("mna:frailty")).m_19564_());
            // Frailty lands on the nearby hostile and not on the wearer.
            assertFalse(wearer.m_21023_(effect("mna:frailty")));
        } finally {
            zombie.m_146870_();
        }
    }

    private static MobEffect effect(String id) {
        return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(id));
    }

    /**
     * Each item comes from ShippedData and its tooltip is built for the client's own player. The
     * list equality requires one line with exactly the gray style.
     */
    @Test
    void describedIngredientsShowTheirOwnTranslatedTooltipKey() throws Exception {
        JsonObject lang = lang();
        for (String name : DESCRIBED) {
            Item item = ShippedData.item("mia", name);
            List<Component> lines = tooltip(new ItemStack(item), TestWorld.boot().player);
            assertEquals(List.of(Component.m_237115_("tooltip.mia." + name).m_130940_(ChatFormatting.GRAY)), lines, name);
            assertTrue(lang.has("tooltip.mia." + name), "no translation for tooltip.mia." + name);
            assertTrue(lang.has("item.mia." + name), "no item name for " + name);
        }
    }

    /** Holds a goblet of three droplets up to the midnight moon until the conversion completes; returns the goblet. */
    private static ItemStack convertUnderTheMoon(ServerPlayer player) {
        ShapeCasts.wisdom(player, 1);
        // Stands the player far from the other tests' roofs, looking straight up.
        player.m_6034_(-9000.5D, 100.0D, -9000.5D);
        player.m_146926_(-90.0F);
        ServerLevel level = (ServerLevel) player.m_9236_();
        long now = level.m_46467_();
        level.setGameTime(now + Math.floorMod(18000L - now, 24000L)); // midnight: the moon overhead
        ItemStack goblet = new ItemStack(ItemRegistry.GOBLET.get());
        GobletItem.setDropletCount(goblet, 3);
        player.m_21008_(InteractionHand.MAIN_HAND, goblet);
        GobletItem item = (GobletItem) goblet.m_41720_();

        item.m_7203_(level, player, InteractionHand.MAIN_HAND);
        // The goblet must be the stack in use; otherwise the tick loop below would drive a use
        // that never started.
        assertSame(goblet, player.m_21211_());
        // Counts down from the item's use duration, calling m_5929_ while the player is still
        // using it. The loop stops early once use ends, which is how a finished conversion shows
        // up. Neither release nor finish is called here.
        for (int remaining = item.m_8105_(goblet); remaining >= 1 && player.m_6117_(); remaining--)
            item.m_5929_(level, player, goblet, remaining);
        return goblet;
    }

    @Test
    void gobletConversionAwardsTheShippedCrimsonSkyAdvancement() {
        ServerPlayer player = TestWorld.newPlayer("goblet_crimson_sky");
        convertUnderTheMoon(player);
        // The advancement is looked up by the mia:crimson_sky id through the server, and it must
        // be complete in the player's progress.
        Advancement crimsonSky = player.f_8924_.m_129889_().m_136041_(MnAIntegratedAdventures.id("crimson_sky"));
        assertTrue(player.m_8960_().m_135996_(crimsonSky).m_8193_());
    }

    @Test
    void gobletTurnsDropletsToBloodUnderTheMoonAndDrinkingFillsCrimsonBlood() {
        ServerPlayer player = TestWorld.newPlayer("goblet_drinker");
        ItemStack goblet = convertUnderTheMoon(player);
        ServerLevel level = (ServerLevel) player.m_9236_();
        GobletItem item = (GobletItem) goblet.m_41720_();

        // Three droplets give 750 blood, 250 apiece, and leave the droplet count at zero.
        assertEquals(750, GobletItem.getBlood(goblet));
        assertEquals(0, GobletItem.getDropletCount(goblet));
        assertFalse(player.m_6117_());

        // A second use, now with blood present, starts a 32-tick drink. Calling m_5922_ directly
        // then moves all 750 into the player's crimson blood and empties the goblet.
        item.m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertEquals(32, item.m_8105_(goblet));
        item.m_5922_(goblet, level, player);
        assertEquals(750, CrimsonBloodService.getAmount(player));
        assertEquals(0, GobletItem.getBlood(goblet));
    }

    @Test
    void pocketWatchTooltipShowsOnePageOfTheSnapshotAtATime() {
        ServerPlayer player = TestWorld.boot().player; // the client's own player: the snapshot goes to it alone
        ShapeCasts.wisdom(player, 1);
        // At wisdom 1, the installed lich marrow organ gives the snapshot its content, and five
        // ticks pass before the tooltip reads it.
        FleshSublimationState.install(player, FleshOrgan.LICH_MARROW);
        TestWorld.tick(5);

        String page = page(tooltip(new ItemStack(ItemRegistry.ALCHEMISTS_POCKET_WATCH.get()), player));
        // Either page is accepted because the test does not fix which page is current; both report
        // a page count of 2.
        assertTrue(Set.of("special_resources 1 2", "organs 2 2").contains(page), page);
    }

    /** "&lt;page kind&gt; &lt;number&gt; &lt;count&gt;" from the watch's tooltip lines. */
    private static String page(List<Component> lines) {
        // The kind is the text after the prefix on the first line that has it, and the page number
        // comes from the last line.
        String prefix = "tooltip.mia.alchemists_pocket_watch.page.";
        String kind = lines.stream().map(Component::getString).filter(s -> s.startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("no page in " + lines)).substring(prefix.length());
        String number = lines.get(lines.size() - 1).getString();
        assertTrue(number.startsWith("tooltip.mia.alchemists_pocket_watch.page_number "), number);
        // The cut falls before the space, so a last line ending page_number 1 2 leaves " 1 2", and
        // special_resources + " 1 2" gives special_resources 1 2.
        return kind + number.substring("tooltip.mia.alchemists_pocket_watch.page_number".length());
    }

    /**
     * Twenty-one items are listed with the codex first. The registered items left out are exactly
     * the six Dawnmaker stages and the dynamic resonant ingredient. The codex is also the tab's
     * m_40787_ item, and the vanilla tab event posted through TestWorld receives only the codex.
     */
    @Test
    void creativeTabListsTheModItemsAndTheCodexJoinsAVanillaTab() throws Exception {
        List<Item> listed = CreativeTabRegistry.MAIN.get().m_261235_().stream().map(ItemStack::m_41720_).toList();
        Set<Item> unlisted = ItemRegistry.ITEMS.getEntries().stream().map(o -> o.get())
                .filter(i -> !listed.contains(i)).collect(Collectors.toSet());

        assertEquals(21, listed.size());
        assertSame(ItemRegistry.CODEX_SUMMON.get(), listed.get(0));
        assertEquals(Set.of(ItemRegistry.DAWNMAKER_EIDOLON_I.get(), ItemRegistry.DAWNMAKER_EIDOLON_II.get(),
                ItemRegistry.DAWNMAKER_EIDOLON_III.get(), ItemRegistry.DAWNMAKER_EIDOLON_IV.get(),
                ItemRegistry.DAWNMAKER_EIDOLON_V.get(), ItemRegistry.DAWNMAKER_EIDOLON_VI.get(),
                ItemRegistry.DYNAMIC_RESONANT_INGREDIENT.get()), unlisted);
        assertSame(ItemRegistry.CODEX_SUMMON.get(), CreativeTabRegistry.MAIN.get().m_40787_().m_41720_());
        assertTrue(lang().has("itemGroup.mia.main"));

        BuildCreativeModeTabContentsEvent vanilla = TestWorld.boot().postMod(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256869_));
        assertEquals(List.of(ItemRegistry.CODEX_SUMMON.get()), vanilla.entries.stream().map(ItemStack::m_41720_).toList());
    }
}
