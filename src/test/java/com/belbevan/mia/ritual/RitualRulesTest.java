/*
 * Checks what the mod's rituals refuse or give back. It borrows RitualsTest's Context, its ritual
 * lookup and its scan for entities near a centre, and uses ShippedData for recipe variants and
 * registry items. The wisdom test registers a stricter summon entry through
 * ShippedData.withRecipes, which puts the loaded recipe list back after the body even when an
 * assertion throws. Each test uses its own player name and its own centre, and removes the
 * entities its scan finds, so one test's zombies or dropped items never show up in another test's
 * three-block scan.
 */
package com.belbevan.mia.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aranaira.magichem.block.entity.MateriaJarBlockEntity;
import com.aranaira.magichem.item.MateriaItem;
import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.TestWorld;
import com.belbevan.mia.flesh.FleshOrgan;
import com.belbevan.mia.flesh.FleshSublimationState;
import com.belbevan.mia.item.CodexSummonItem;
import com.belbevan.mia.recipe.ShippedData;
import com.belbevan.mia.spell.ShapeCasts;
import com.belbevan.mia.registry.ItemRegistry;
import com.google.gson.JsonObject;
import com.mna.api.rituals.RitualEffect;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** What the rituals refuse or give back: wisdom gates, a lethal surgery, and materia that runs short. */
class RitualRulesTest {

    /**
     * Copies the shipped zombie summon entry, raises its wisdom requirement to 2, and registers
     * the copy under a new id for the duration of summonWise only.
     */
    @Test
    void summoningNeedsTheCastersWisdomForTheSelectedEntry() {
        JsonObject wise = ShippedData.json("summon_entry/zombie");
        wise.addProperty("wisdom", 2);
        ResourceLocation id = MnAIntegratedAdventures.id("summon_entry/wise_zombie");
        ServerPlayer caster = TestWorld.newPlayer("unwise_summoner");
        // The static RecipeManager call builds a recipe from the edited JSON under the new id;
        // that recipe is the extra one withRecipes adds beside the loaded set.
        ShippedData.withRecipes(caster.m_9236_(), () -> summonWise(caster, id), RecipeManager.m_44045_(id, wise));
    }

    private static void summonWise(ServerPlayer caster, ResourceLocation id) {
        // Wisdom 1 is below the entry's required 2, so the first run must fail and leave no zombie
        // near the centre.
        ShapeCasts.wisdom(caster, 1);
        BlockPos center = new BlockPos(8700, 64, 8700);
        ItemStack codex = new ItemStack(ItemRegistry.CODEX_SUMMON.get());
        CodexSummonItem.setSelectedSummon(codex, id);
        RitualEffect ritual = RitualsTest.ritual("ritual-effect-summoning");

        assertFalse(ritual.run(new RitualsTest.Context(caster, center, codex)));
        assertTrue(RitualsTest.around(caster.m_9236_(), Zombie.class, center).isEmpty());

        // Wisdom is the only thing that changes between the two runs; the codex, centre and ritual
        // object are reused, so the success isolates the wisdom gate.
        ShapeCasts.wisdom(caster, 2);
        assertTrue(ritual.run(new RitualsTest.Context(caster, center, codex)));
        List<Zombie> summoned = RitualsTest.around(caster.m_9236_(), Zombie.class, center);
        // The zombies are removed before the count is asserted, so a wrong count still leaves none
        // behind in the shared level.
        summoned.forEach(Entity::m_146870_);
        assertEquals(1, summoned.size());
    }

    @Test
    void aLethalSurgeryInstallsNothingAndDropsTheOrganBack() {
        ServerPlayer caster = TestWorld.newPlayer("frail_patient");
        // The patient is placed at the middle of the centre block, so anything dropped at the
        // player lands inside the three-block scan around the centre.
        caster.m_6034_(8710.5D, 64.0D, 8710.5D);
        BlockPos center = new BlockPos(8710, 64, 8710);

        // Three lich marrow are offered, and this player's health is not raised as it is in
        // RitualsTest's successful surgery; the run still reports true even though the test
        // expects the patient to die.
        assertTrue(RitualsTest.ritual("ritual-effect-flesh-sublimation")
                .run(new RitualsTest.Context(caster, center, new ItemStack(ItemRegistry.LICH_MARROW.get(), 3))));

        assertTrue(caster.m_21224_());
        assertFalse(FleshSublimationState.has(caster, FleshOrgan.LICH_MARROW));
        // Exactly one item entity holding one marrow is expected, not the whole stack of three
        // that was offered.
        List<ItemEntity> dropped = RitualsTest.around(caster.m_9236_(), ItemEntity.class, center);
        dropped.forEach(Entity::m_146870_);
        assertEquals(1, dropped.size());
        assertEquals(ItemRegistry.LICH_MARROW.get(), dropped.get(0).m_32055_().m_41720_());
        assertEquals(1, dropped.get(0).m_32055_().m_41613_());
    }

    @Test
    void resonantHeartRefusesWithoutItsJarsAndReturnsReagentsWhenMateriaRunsShort() {
        ServerPlayer caster = TestWorld.newPlayer("short_of_ignis");
        ShapeCasts.wisdom(caster, 1);
        Level level = caster.m_9236_();
        BlockPos center = new BlockPos(8720, 64, 8720);
        Item sword = ShippedData.item("minecraft", "iron_sword");
        Item ingot = ShippedData.item("minecraft", "iron_ingot");
        RitualEffect ritual = RitualsTest.ritual("ritual-effect-resonant-heart");

        // With no jar near the centre, the start check returns a refusal, which is compared by the
        // text of its translation key.
        Component missing = ritual.canRitualStart(new RitualsTest.Context(caster, center, new ItemStack(sword)));
        assertEquals("feedback.ritual.resonant_heart.missing_materia_container", missing.getString());

        MateriaJarBlockEntity ignis = null;
        // Four jars sit two blocks out from the centre, one on each side along x and z; only the
        // first, at (-2,0,0), is kept and filled.
        for (BlockPos offset : new BlockPos[] {new BlockPos(-2, 0, 0), new BlockPos(0, 0, -2), new BlockPos(0, 0, 2), new BlockPos(2, 0, 0)}) {
            MateriaJarBlockEntity jar = new MateriaJarBlockEntity(center.m_121955_(offset), Blocks.f_50016_.m_49966_());
            level.m_151523_(jar);
            if (ignis == null) ignis = jar;
        }
        // Five ignis is less than the 8 that stage 1 of the shipped iron sword recipe costs (see
        // RitualsTest), so the run must fail.
        ignis.setContents((MateriaItem) ShippedData.item("magichem", "ignis"), 5);
        assertFalse(ritual.run(new RitualsTest.Context(caster, center, new ItemStack(sword), new ItemStack(ingot))));

        // The stock stays at 5, so a failed run drains nothing. The returned items are compared as
        // a set, which checks that the sword, the ingot and purified vinteum dust came back and
        // nothing else, but not how many of each.
        assertEquals(5, ignis.getCurrentStock());
        List<ItemEntity> returned = RitualsTest.around(level, ItemEntity.class, center);
        returned.forEach(Entity::m_146870_);
        assertEquals(Set.of(sword, ingot, ForgeRegistries.ITEMS.getValue(new ResourceLocation("mna", "purified_vinteum_dust"))),
                returned.stream().map(e -> e.m_32055_().m_41720_()).collect(Collectors.toSet()));
    }
}
