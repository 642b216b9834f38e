/*
 * Runs the mod's three ritual effects, summoning, flesh sublimation and resonant heart, against a
 * bare ritual context instead of a built rune structure. Context supplies the caster, the centre
 * and the collected reagents, and reports no rune positions. ritual looks an effect up by the
 * mod's id in the magic mod's ritual-effect registry, and around lists entities of a given type
 * near a centre; RitualRulesTest reuses all three. Each test uses its own distant centre and
 * removes what it summoned or dropped, so later scans count only their own entities.
 */
package com.belbevan.mia.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import com.belbevan.mia.vowblade.VowbladeData;
import com.mna.api.rituals.IRitualContext;
import com.mna.api.rituals.RitualBlockPos;
import com.mna.api.rituals.RitualEffect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The three rituals, taken from the magic mod's ritual-effect registry and run as the host runs a ritual. */
class RitualsTest {

    /** The host's ritual in progress: caster, centre block, collected reagents and rune positions. */
    record Context(ServerPlayer caster, BlockPos center, NonNullList<ItemStack> reagents) implements IRitualContext {
        /**
         * Starts the canonical constructor with a new empty list and appends the given stacks in
         * order, so tests can pass reagents as plain varargs.
         */
        Context(ServerPlayer caster, BlockPos center, ItemStack... reagents) {
            this(caster, center, NonNullList.m_122779_());
            for (ItemStack stack : reagents) this.reagents.add(stack);
        }

        @Override public Player getCaster() { return caster; }
        @Override public BlockPos getCenter() { return center; }
        /**
         * The level always comes from the caster, so the centre is read in the caster's level.
         */
        @Override public Level getLevel() { return caster.m_9236_(); }
        /**
         * No rune positions are reported; the rituals here run on the caster, the centre and the
         * reagents alone.
         */
        @Override public List<RitualBlockPos> getAllPositions() { return List.of(); }
        @Override public NonNullList<ItemStack> getCollectedReagents() { return reagents; }
        /**
         * Replacement requests are ignored, so the reagents stay exactly as collected.
         */
        @Override public void replaceReagents(ResourceLocation dynamic, NonNullList<ResourceLocation> replacements) { }
    }

    /**
     * Fails the test with the ritual's name as the message when the id is not registered, so
     * callers never receive null.
     */
    static RitualEffect ritual(String name) {
        RitualEffect effect = com.mna.Registries.RitualEffect.get().getValue(MnAIntegratedAdventures.id(name));
        assertNotNull(effect, name);
        return effect;
    }

    /**
     * The box is the centre block grown by 3 on every side; for a centre at x 8600 it spans x 8597
     * to 8604. The predicate also drops entities that the m_213877_ check flags.
     */
    static <T extends Entity> List<T> around(Level level, Class<T> type, BlockPos center) {
        return level.m_6443_(type, new AABB(center).m_82400_(3.0D), e -> !e.m_213877_());
    }

    @Test
    void summoningRitualSummonsTheCodexSelection() {
        ServerPlayer caster = TestWorld.newPlayer("summoner");
        BlockPos center = new BlockPos(8600, 64, 8600);
        ItemStack codex = new ItemStack(ItemRegistry.CODEX_SUMMON.get());
        CodexSummonItem.setSelectedSummon(codex, MnAIntegratedAdventures.id("summon_entry/zombie"));
        // A codex with nothing selected must make the ritual fail before the selected codex is
        // tried at the same centre.
        ItemStack unselected = new ItemStack(ItemRegistry.CODEX_SUMMON.get());

        assertFalse(ritual("ritual-effect-summoning").run(new Context(caster, center, unselected)));
        assertTrue(ritual("ritual-effect-summoning").run(new Context(caster, center, codex)));

        List<Zombie> summoned = around(caster.m_9236_(), Zombie.class, center);
        try {
            assertEquals(1, summoned.size());
            // The expected 8600.5 and 65.0 are the middle of the centre block on x and the block
            // just above the centre's y of 64.
            assertEquals(8600.5D, summoned.get(0).m_20185_(), 1.0E-9);
            assertEquals(65.0D, summoned.get(0).m_20186_(), 1.0E-9);
        } finally {
            summoned.forEach(Entity::m_146870_);
        }
    }

    @Test
    void twoSummoningRitualsUnderWayEachSummonTheirOwnCodexSelection() {
        // A variant of the zombie entry with count 3 gives the second codex a selection whose
        // result could not be mistaken for the first codex's single zombie.
        JsonObject trio = ShippedData.json("summon_entry/zombie");
        trio.addProperty("count", 3);
        ResourceLocation trioId = MnAIntegratedAdventures.id("summon_entry/zombie_trio");
        ServerPlayer caster = TestWorld.newPlayer("two_summoners");
        ShippedData.withRecipes(caster.m_9236_(), () -> {
            BlockPos center = new BlockPos(8630, 64, 8630);
            ItemStack one = new ItemStack(ItemRegistry.CODEX_SUMMON.get());
            CodexSummonItem.setSelectedSummon(one, MnAIntegratedAdventures.id("summon_entry/zombie"));
            ItemStack three = new ItemStack(ItemRegistry.CODEX_SUMMON.get());
            CodexSummonItem.setSelectedSummon(three, trioId);
            RitualEffect ritual = ritual("ritual-effect-summoning");
            Context first = new Context(caster, center, one);

            // start and complete are called separately instead of run, so two summoning rituals
            // are in progress on the same effect at once.
            assertTrue(ritual.start(first));
            // The second ritual sits 10 blocks away on x and z, outside the first centre's 8627 to
            // 8634 scan box, and is never completed.
            assertTrue(ritual.start(new Context(caster, new BlockPos(8640, 64, 8640), three)));
            // Completing the first ritual must use its own context's codex: one zombie, not the
            // trio selected by the ritual started after it.
            assertTrue(ritual.complete(first));

            List<Zombie> summoned = around(caster.m_9236_(), Zombie.class, center);
            summoned.forEach(Entity::m_146870_);
            assertEquals(1, summoned.size(), "the first codex's one zombie");
        }, RecipeManager.m_44045_(trioId, trio));
    }

    @Test
    void fleshSublimationInstallsTheOrganAtTheCostOfThirtyHealth() {
        ServerPlayer caster = TestWorld.newPlayer("surgeon_patient");
        // The attribute base and the player's value are both set to 40 before the run; the 30 cost
        // in the test name then leaves the 10 checked below.
        caster.m_21051_(Attributes.f_22276_).m_22100_(40.0D);
        caster.m_21153_(40.0F);
        Context context = new Context(caster, new BlockPos(8610, 64, 8610), new ItemStack(ItemRegistry.PURGATORIAL_BLOOD.get()));
        RitualEffect ritual = ritual("ritual-effect-flesh-sublimation");

        assertTrue(ritual.run(context));

        assertTrue(FleshSublimationState.has(caster, FleshOrgan.PURGATORIAL_BLOOD));
        assertEquals(10.0F, caster.m_21223_(), 1.0E-4F);
        // The player's recorded messages are matched by their translation key text.
        assertTrue(caster.sentMessages.stream().map(Component::getString)
                .anyMatch("feedback.ritual.flesh_sublimation.purgatorial_blood.success"::equals));
        // A second run for the same organ may not start.
        assertNotNull(ritual.canRitualStart(context));
        // The start check is not null, which means a refusal, so run returns false once the organ
        // is already installed.
        assertFalse(ritual.run(context));
    }

    @Test
    void resonantHeartLevelsTheSwordWithTheStageMateriaAndPresentsIt() {
        ServerPlayer caster = TestWorld.newPlayer("vowbearer");
        ShapeCasts.wisdom(caster, 1);
        Level level = caster.m_9236_();
        BlockPos center = new BlockPos(8620, 64, 8620);
        List<MateriaJarBlockEntity> jars = new ArrayList<>();
        // Four jars sit two blocks out on each side of the centre; only the second, at (0,0,-2),
        // is given 20 ignis, so the materia does not sit in the first jar.
        for (BlockPos offset : new BlockPos[] {new BlockPos(-2, 0, 0), new BlockPos(0, 0, -2), new BlockPos(0, 0, 2), new BlockPos(2, 0, 0)}) {
            MateriaJarBlockEntity jar = new MateriaJarBlockEntity(center.m_121955_(offset), Blocks.f_50016_.m_49966_());
            level.m_151523_(jar);
            jars.add(jar);
        }
        jars.get(1).setContents((MateriaItem) ShippedData.item("magichem", "ignis"), 20);
        ItemStack sword = new ItemStack(ShippedData.item("minecraft", "iron_sword"));
        Context context = new Context(caster, center, sword, new ItemStack(ShippedData.item("minecraft", "iron_ingot")));

        RitualEffect ritual = ritual("ritual-effect-resonant-heart");
        // A null start check means the ritual has no reason to refuse.
        assertEquals(null, ritual.canRitualStart(context));
        assertTrue(ritual.run(context));
        // Stage 1 of the shipped iron sword recipe costs 8 ignis.
        assertEquals(12, jars.get(1).getCurrentStock());

        // The test waits 171 ticks before looking for the presented item, then expects exactly one
        // item entity near the centre.
        TestWorld.tick(171);
        List<ItemEntity> presented = around(level, ItemEntity.class, center);
        try {
            assertEquals(1, presented.size());
            // The data is checked for null before its level and owner are read.
            VowbladeData.Data data = VowbladeData.read(presented.get(0).m_32055_());
            assertNotNull(data);
            assertEquals(1, data.level());
            assertEquals(caster.m_20148_(), data.owner());
            assertTrue(caster.sentMessages.stream().map(Component::getString)
                    .anyMatch("feedback.ritual.resonant_heart.bounded"::equals));
        } finally {
            // The presented item is removed in finally, so a failed assertion leaves nothing for
            // later scans.
            presented.forEach(Entity::m_146870_);
        }
    }
}
