/*
 * Drives each `/mia` command through the server's command dispatcher as a newly created player,
 * then checks the state the command changed through the services it touches and the chat lines the
 * player received. Both `run` helpers boot the test world on every call and build a command source
 * at a chosen permission level, 4 unless a test passes another. `texts` turns everything sent to
 * the player into plain strings, so one test's messages build up in order across its runs. A
 * return of 1 marks an accepted command and 0 a refused or unparsable one.
 */
package com.belbevan.mia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.combat.StarOfCalvariaService;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.flesh.FleshOrgan;
import com.belbevan.mia.flesh.FleshSublimationState;
import com.belbevan.mia.puzzlebox.PuzzleBoxAccess;
import com.belbevan.mia.puzzlebox.PuzzleBoxPlayerData;
import com.belbevan.mia.puzzlebox.PuzzleBoxProcess;
import com.belbevan.mia.puzzlebox.PuzzleBoxRelics;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.CrimsonBloodService;
import com.belbevan.mia.spell.ShapeCasts;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;
import com.belbevan.mia.spell.council.FirmamentLinkageShape;
import com.belbevan.mia.spell.fey.WaterMirrorShape;
import com.belbevan.mia.spell.offfield.OffFieldCastService;
import com.belbevan.mia.spell.undead.DistantSeaOfFrostShape;
import com.mna.Registries;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.util.List;
import java.util.Map;

import launcher.Launcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** Each `/mia` command run as a fresh player types it, checked by what it changes and what the player is told. */
class CommandsTest {

    @Test
    void puzzleBoxRevealAssignsAPuzzleForTheProcess() {
        ServerPlayer player = TestWorld.newPlayer("Revealer");

        // The dispatcher's result is the command's own return value, and 1 is what an accepted
        // command gives back.
        assertEquals(1, run(player, "mia puzzle_box reveal manaweaving"));

        PuzzleBoxPlayerData.Analysis analysis = PuzzleBoxPlayerData.analysis(player, PuzzleBoxProcess.manaweaving);
        assertTrue(analysis.revealed());
        assertFalse(analysis.solved());
        // The expected line is the feedback key followed by the process's key, which is how this
        // translatable message is rendered as plain text in the test world.
        assertEquals(List.of("feedback.mia.puzzle_box.revealed gui.mia.puzzle_box.process.manaweaving"), texts(player));
    }

    @Test
    void puzzleBoxUnlockSolvesTheProcessAndOpensARelicSlot() {
        ServerPlayer player = TestWorld.newPlayer("Unlocker");

        assertEquals(1, run(player, "mia puzzle_box unlock coloration"));

        assertTrue(PuzzleBoxPlayerData.analysis(player, PuzzleBoxProcess.coloration).solved());
        // Solving the first process opens exactly one relic slot, so the count moves from none to
        // 1.
        assertEquals(1, PuzzleBoxPlayerData.unlockedSlots(player));
        assertEquals(List.of("feedback.mia.puzzle_box.unlocked gui.mia.puzzle_box.process.coloration"), texts(player));
        // A solved analysis never changes: a second unlock is refused without a word.
        assertEquals(0, run(player, "mia puzzle_box unlock coloration"));
        assertEquals(1, PuzzleBoxPlayerData.unlockedSlots(player));
        // The size still being 1 shows the refused second unlock added no line.
        assertEquals(1, texts(player).size());
    }

    @Test
    void magicOrganInstallRecordsTheOrganAndSyncsItsAttribute() {
        ServerPlayer player = TestWorld.newPlayer("Patient");
        // The attribute is looked up by its id in the Forge registry, so the check reads the same
        // attribute the organ modifies.
        net.minecraft.world.entity.ai.attributes.Attribute arrowVelocity =
                ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("attributeslib", "arrow_velocity"));

        assertEquals(1, run(player, "mia magic_organ install faery_eye"));

        assertTrue(FleshSublimationState.has(player, FleshOrgan.FAERY_EYE));
        // MULTIPLY_TOTAL 3.0 over the base 1.0: four times the base arrow velocity.
        assertEquals(4.0D, player.m_21133_(arrowVelocity), 1.0E-9);
        assertEquals(List.of("feedback.ritual.flesh_sublimation.faery_eye.success"), texts(player));
        // Installing an organ that is already installed is refused with 0, and the list size below
        // shows it sends nothing.
        assertEquals(0, run(player, "mia magic_organ install faery_eye"));
        assertEquals(1, texts(player).size());
    }

    @Test
    void lichMarrowStacksGetAddAndSetWithinTheMagicLevel() {
        ServerPlayer player = TestWorld.newPlayer("Lich");
        // The cap on lich marrow stacks is the magic level, so it is set to 5 before any add;
        // `orElse(null)` makes a missing capability fail here with a NullPointerException.
        player.getCapability(PlayerMagicProvider.MAGIC).orElse(null).setMagicLevel(5);

        // `get` changes nothing but is still accepted and reports, giving the first line of the
        // list below.
        assertEquals(1, run(player, "mia magic_organ lich_marrow_stack get"));
        assertEquals(1, run(player, "mia magic_organ lich_marrow_stack add 3"));
        assertEquals(3, FleshSublimationState.lichStacks(player));
        // Stacks are capped at the magic level: 3 + 10 gives 5, and at the cap a further add is refused.
        assertEquals(1, run(player, "mia magic_organ lich_marrow_stack add 10"));
        assertEquals(5, FleshSublimationState.lichStacks(player));
        // At 5 stacks with level 5 there is no room, so the add is refused and sends no message.
        assertEquals(0, run(player, "mia magic_organ lich_marrow_stack add 1"));
        assertEquals(1, run(player, "mia magic_organ lich_marrow_stack set 2"));
        assertEquals(2, FleshSublimationState.lichStacks(player));

        // Four lines for the four accepted runs in order: get at 0, add to 3, add capped at 5, set
        // to 2; the refused add contributes nothing.
        assertEquals(List.of("message.mia.lich_marrow.kill_bonus 0 0", "message.mia.lich_marrow.kill_bonus 3 3",
                "message.mia.lich_marrow.kill_bonus 5 5", "message.mia.lich_marrow.kill_bonus 2 2"), texts(player));
    }

    @Test
    void spellsClearCdClearsEachPrivateCooldown() {
        ServerPlayer player = TestWorld.newPlayer("Cooler");
        // Maps each spelling used in the command to the shape id whose recipe starts that spell's
        // private cooldown.
        Map<String, ResourceLocation> shapes = Map.of(
                "firmament_linkage", SpellRegistry.FIRMAMENT_LINKAGE,
                "water_mirror", SpellRegistry.WATER_MIRROR,
                "distant_sea_of_frost", SpellRegistry.DISTANT_SEA_OF_FROST);
        // Maps the same spellings to the id under which each private cooldown is stored and
        // queried.
        Map<String, ResourceLocation> cooldowns = Map.of(
                "firmament_linkage", FirmamentLinkageShape.PRIVATE_COOLDOWN_ID,
                "water_mirror", WaterMirrorShape.PRIVATE_COOLDOWN_ID,
                "distant_sea_of_frost", DistantSeaOfFrostShape.PRIVATE_COOLDOWN_ID);

        // `Map.of` gives no fixed iteration order, so each assertion carries the spell name to say
        // which spell failed.
        for (String spell : shapes.keySet()) {
            // Marking an activation with a recipe of that shape is what starts the private
            // cooldown the command must clear.
            PrivateSpellCooldownService.markActivation(player, recipe(shapes.get(spell)), ItemStack.f_41583_);
            ResourceLocation id = cooldowns.get(spell);
            assertTrue(PrivateSpellCooldownService.remainingTicks(player, id) > 0, spell);

            assertEquals(1, run(player, "mia spells " + spell + " clear_cd"), spell);
            assertEquals(0, PrivateSpellCooldownService.remainingTicks(player, id), spell);
            // Nothing left to clear: refused, and nothing is said.
            assertEquals(0, run(player, "mia spells " + spell + " clear_cd"), spell);
        }
        // The three lines are identical, so the unspecified loop order cannot change the result.
        assertEquals(List.of("message.mia.spells.cooldown_cleared", "message.mia.spells.cooldown_cleared",
                "message.mia.spells.cooldown_cleared"), texts(player));

        // A player who is no operator is refused, and the cooldown stays.
        ServerPlayer guest = TestWorld.newPlayer("NotAnOperator");
        PrivateSpellCooldownService.markActivation(guest, recipe(SpellRegistry.WATER_MIRROR), ItemStack.f_41583_);
        // Run at permission level 0 instead of the default 4; the command is refused with 0.
        assertEquals(0, run(guest, "mia spells water_mirror clear_cd", 0));
        assertTrue(PrivateSpellCooldownService.remainingTicks(guest, WaterMirrorShape.PRIVATE_COOLDOWN_ID) > 0);
    }

    @Test
    void spellsStormClearCdEndsTheStormSpecialCooldown() {
        ServerPlayer player = ShapeCasts.caster("Stormcaller");
        // A running storm spent by a scar (with the Weather Fairy Staff in the worn box) starts the special cooldown.
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> curios.getStacksHandler("charm")
                .ifPresent(handler -> handler.getStacks().setStackInSlot(0, new ItemStack(PuzzleBoxAccess.puzzleBoxItem()))));
        // The relic goes into slot 0 of the player's puzzle box data, with the box itself already
        // placed in the charm slot above.
        PuzzleBoxPlayerData.setRelic(player, 0, new ItemStack(ForgeRegistries.ITEMS.getValue(PuzzleBoxRelics.WEATHER_FAIRY_STAFF)));
        // Casting the storm shape first gives the running storm that the scar later spends.
        ShapeCasts.cast(player, ShapeCasts.recipe(SpellRegistry.STORM, SpellRegistry.SCORCHING_RAY));
        ItemStack scar = ShapeCasts.recipe(SpellRegistry.SPELLBLADE_SCAR, SpellRegistry.SCORCHING_RAY).createAsSpell();
        // A plain iron sword fills the main hand while the scar spell sits in the off hand, where
        // the cast below reads it.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties())));
        player.m_21008_(InteractionHand.OFF_HAND, scar);
        var mana = player.getCapability(PlayerMagicProvider.MAGIC).orElse(null).getCastingResource();
        // Mana is filled to its maximum so the scar's cost can be paid and the cast goes through.
        mana.setAmount(mana.getMaxAmount());
        SpellCaster.PlayerCast(scar, player, InteractionHand.OFF_HAND, player.m_146892_(), player.m_20154_(), player.m_9236_(), true, false);
        // Precondition: without the special cooldown running, the command would have nothing to
        // clear.
        assertTrue(OffFieldCastService.isStormSpecialCoolingDown(player));

        assertEquals(1, run(player, "mia spells storm clear_cd"));

        assertFalse(OffFieldCastService.isStormSpecialCoolingDown(player));
        assertEquals(0, run(player, "mia spells storm clear_cd"));
        // One line only, because the second clear was refused and said nothing.
        assertEquals(List.of("message.mia.spells.cooldown_cleared"), texts(player));
    }

    @Test
    void spellsStarOfCalvariaCompletePreparationMakesTheStarReady() {
        ServerPlayer player = TestWorld.newPlayer("Calvarian");
        // Crimson Blood capacity is wisdom x 2000: wisdom 4 holds exactly the 8000 the star costs.
        ShapeCasts.wisdom(player, 4);
        // Filling Crimson Blood to exactly the star's cost lets the cast below begin preparation.
        CrimsonBloodService.setAmount(player, StarOfCalvariaService.BLOOD_COST);
        ShapeCasts.cast(player, ShapeCasts.recipe(SpellRegistry.STAR_OF_CALVARIA, SpellRegistry.SCORCHING_RAY));
        // Precondition for the command, which completes only a star that is preparing.
        assertTrue(StarOfCalvariaService.isPreparing(player));

        assertEquals(1, run(player, "mia spells star_of_calvaria complete_preparation"));

        assertTrue(StarOfCalvariaService.isReady(player));
        // Only a preparing star can be completed.
        assertEquals(0, run(player, "mia spells star_of_calvaria complete_preparation"));
        assertEquals(List.of("message.mia.spells.star_of_calvaria.preparation_completed"), texts(player));
        // A logged-out event is posted for the player at the end, so the mod's logout handlers run
        // for this player.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Test
    void commandErrorsAreReportedByBrigadier() {
        ServerPlayer player = TestWorld.newPlayer("Typo");

        // `spleen` is not one of the four organ names, so parsing fails and nothing runs.
        assertEquals(0, run(player, "mia magic_organ install spleen"));
        // Nothing was recorded under the player's "installed" entry, so the failed parse left the
        // state untouched.
        assertFalse(FleshSublimationState.root(player).m_128469_("installed").m_128431_().iterator().hasNext());
        // The amount argument has a lower bound of 0, so -2 fails at parse time rather than inside
        // the command.
        assertEquals(0, run(player, "mia magic_organ lich_marrow_stack add -2"));
        // Each parse error yields two lines: the error message, then the input context ending in
        // the `<--[HERE]` marker.
        assertEquals(List.of(
                "Invalid enum value 'spleen', expected one of: [purgatorial_blood, lich_marrow, arcane_brain, faery_eye]",
                "...all spleen<--[HERE]",
                "Integer must not be less than 0, found -2", "...stack add -2<--[HERE]"), texts(player));

        // With the puzzle box switched off its whole branch is hidden from players.
        boolean enabled = MIACommonConfig.PUZZLE_BOX_ENABLED.get();
        // The switch is read when the command runs, so changing it here takes effect for the next
        // run.
        MIACommonConfig.PUZZLE_BOX_ENABLED.set(false);
        // The `finally` restores the saved value even if the assertion fails, so later tests see
        // the switch as it was.
        try {
            assertEquals(0, run(player, "mia puzzle_box reveal manaweaving"));
        } finally {
            MIACommonConfig.PUZZLE_BOX_ENABLED.set(enabled);
        }
        // The hidden branch never ran, so the process stays unrevealed.
        assertFalse(PuzzleBoxPlayerData.analysis(player, PuzzleBoxProcess.manaweaving).revealed());
        // Index 4 is the line after the four error lines above: with the branch hidden,
        // `puzzle_box` is not a known argument at all.
        assertEquals("Incorrect argument for command", texts(player).get(4));
    }

    /**
     * Level 4 passes the operator check that the guest at level 0 fails.
     */
    private static int run(ServerPlayer player, String line) {
        return run(player, line, 4);
    }

    private static int run(ServerPlayer player, String line, int permissionLevel) {
        // `boot` is called on every run and hands back the launcher whose server and level build
        // the source.
        Launcher launcher = TestWorld.boot();
        // The player is the source's entity, so feedback goes to that player and the command acts
        // on them; the dispatcher's return value is passed straight back.
        return launcher.server.m_129892_().m_230957_(new CommandSourceStack(launcher.server, launcher.level, player, permissionLevel), line);
    }

    private static List<String> texts(ServerPlayer player) {
        // Each component is rendered with `getString`, so untranslated keys appear with their
        // arguments, as the expected lists show.
        return player.sentMessages.stream().map(Component::getString).toList();
    }

    private static SpellRecipe recipe(ResourceLocation shape) {
        SpellRecipe recipe = new SpellRecipe();
        // The shape is looked up by id in the mod's shape registry.
        recipe.setShape(Registries.Shape.get().getValue(shape));
        // A shape without a part would make the cooldown tests meaningless, so the failure names
        // the id that did not resolve.
        assertNotNull(recipe.getShape().getPart(), shape.toString());
        return recipe;
    }
}
