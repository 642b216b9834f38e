/*
 * Boots the launcher once and checks that the mod's four JSON reload listeners were registered,
 * and that each one answers queries from the data that the boot loaded. The tests read gemstone
 * definitions by item, court plant pools by category and placement, silver thesis wisdom
 * requirements, and caster-to-target shape pulse intervals. Items and blocks are looked up through
 * the game registries, so every assertion depends on the shipped data naming entries that those
 * registries hold. The launcher sits in a static field, so all tests read the same loaded data.
 */
package com.belbevan.mia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.spell.elemental.CasterToTargetShapes;
import com.belbevan.mia.spell.fey.CourtPlantPools;
import com.belbevan.mia.spell.gemstone.GemstoneDefinition;
import com.belbevan.mia.spell.gemstone.GemstoneDefinitions;
import com.belbevan.mia.spell.gemstone.GemstoneType;
import com.belbevan.mia.spell.thesis.SilverThesisDefinitions;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import launcher.Launcher;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each of the mod's own JSON reload listeners (the ones it adds on AddReloadListenerEvent), as the boot's data load ran
 * it on the shipped data, read back through the listener: the game content the data names comes from the game.
 */
class ReloadListenersTest {
    /**
     * Set once in boot before any test runs and shared by every test in the class.
     */
    private static Launcher launcher;

    @BeforeAll
    static void boot() {
        launcher = Launcher.boot();
    }

    @Test
    void gemstonesAreReadByItem() {
        // Each of the four listener classes must have an instance among the launcher's reload
        // listeners. isInstance also matches subclasses, and the failure message names the class
        // that is missing.
        for (Class<?> type : new Class<?>[] {CourtPlantPools.class, SilverThesisDefinitions.class, CasterToTargetShapes.class, GemstoneDefinitions.class})
            assertTrue(launcher.reloadListeners.stream().anyMatch(type::isInstance), type.getSimpleName() + " was not added on AddReloadListenerEvent");

        // Diamond gets the fullest check: its type, a multiplier of 1.5 and a capacity of 1000.
        // The other vanilla gems below are checked by type only.
        GemstoneDefinition diamond = GemstoneDefinitions.find(new ItemStack(vanillaItem("diamond")));
        assertNotNull(diamond);
        assertEquals(GemstoneType.BUSTER, diamond.type());
        assertEquals(1.5F, diamond.performanceMultiplier());
        assertEquals(1000, diamond.manaCapacity());
        // The result of find is dereferenced directly here, so a missing definition fails with an
        // exception rather than an assertion message.
        assertEquals(GemstoneType.ARTS, GemstoneDefinitions.find(new ItemStack(vanillaItem("lapis_lazuli"))).type());
        assertEquals(GemstoneType.QUICK, GemstoneDefinitions.find(new ItemStack(vanillaItem("emerald"))).type());
        assertEquals(GemstoneType.EXTRA, GemstoneDefinitions.find(new ItemStack(vanillaItem("amethyst_shard"))).type());
        // The magic mod's gem is read as well, since that mod registers it.
        assertNotNull(GemstoneDefinitions.find(new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("mna", "chimerite_gem")))));
        // find returns null for a stack that no loaded definition names.
        assertNull(GemstoneDefinitions.find(ItemStack.f_41583_));
    }

    @Test
    void everyGemstoneTypeLoadsThreeItemsSoThatItCanFormAnImprint() {
        // An imprint takes the anchor gem and two other distinct items of its type.
        for (GemstoneType type : GemstoneType.values())
            assertTrue(GemstoneDefinitions.all().stream().filter(d -> d.type() == type).count() >= 3, type + " has fewer than three gems");
    }

    @Test
    void courtPoolsAreReadPerCategory() {
        Block poppy = vanillaBlock("poppy");
        Block dandelion = vanillaBlock("dandelion");
        Block lilyPad = vanillaBlock("lily_pad");
        Block seagrass = vanillaBlock("seagrass");

        // A fixed seed of 7 makes the 200 draws repeatable, and the set keeps only the distinct
        // blocks that were drawn.
        RandomSource random = RandomSource.m_216335_(7L);
        Set<Block> plains = Stream.generate(() -> CourtPlantPools.choose("plains", random))
                .limit(200).map(entry -> entry.state().m_60734_()).collect(Collectors.toSet());
        // The check is on presence, not frequency: 200 draws only need to hit each of the two
        // flowers once.
        assertTrue(plains.contains(poppy) && plains.contains(dandelion), "plains picks " + plains);
        // No plains draw resolves to Blocks.f_50016_.
        assertFalse(plains.contains(Blocks.f_50016_));
        // With the WATER_SURFACE placement, depths resolves to the lily pad entry, and its weight
        // of 3 comes back from the data.
        CourtPlantPools.Entry surface = CourtPlantPools.choose("depths", random, CourtPlantPools.Placement.WATER_SURFACE);
        assertEquals(lilyPad, surface.state().m_60734_());
        assertEquals(3, surface.weight());
        // These draws use the same random source, so they continue the sequence after the plains
        // and surface draws. Reordering the calls above changes which blocks are drawn.
        Set<Block> underwater = Stream.generate(() -> CourtPlantPools.choose("depths", random, CourtPlantPools.Placement.UNDERWATER))
                .limit(100).map(entry -> entry.state().m_60734_()).collect(Collectors.toSet());
        assertTrue(underwater.contains(seagrass) && !underwater.contains(lilyPad), "underwater picks " + underwater);
        // A placement with no entries in a known category returns null, just as an unknown
        // category does.
        assertNull(CourtPlantPools.choose("depths", random, CourtPlantPools.Placement.CEILING));
        assertNull(CourtPlantPools.choose("no_such_category", random));
    }

    @Test
    void thesisDropsManageTheSilverShapes() {
        // Wisdom needed per managed shape: storm 2, skyfire 3 and blade_mill 4.
        assertEquals(2, SilverThesisDefinitions.requiredWisdom(MnAIntegratedAdventures.id("shapes/storm")));
        assertEquals(3, SilverThesisDefinitions.requiredWisdom(MnAIntegratedAdventures.id("shapes/skyfire")));
        assertEquals(4, SilverThesisDefinitions.requiredWisdom(MnAIntegratedAdventures.id("shapes/blade_mill")));
        // wisdomMap must hold exactly these three entries, so any extra managed shape in the data
        // fails the Map equality.
        assertEquals(Map.of(MnAIntegratedAdventures.id("shapes/storm"), 2, MnAIntegratedAdventures.id("shapes/skyfire"), 3,
                MnAIntegratedAdventures.id("shapes/blade_mill"), 4), SilverThesisDefinitions.wisdomMap());
        assertFalse(SilverThesisDefinitions.isManaged(MnAIntegratedAdventures.id("shapes/water_mirror")));
        // A shape that is not managed reports -1 as its required wisdom.
        assertEquals(-1, SilverThesisDefinitions.requiredWisdom(MnAIntegratedAdventures.id("shapes/water_mirror")));
    }

    @Test
    void casterToTargetShapesKeepTheirPulseInterval() {
        ResourceLocation touch = MnAIntegratedAdventures.id("shapes/channeling_touch");
        assertTrue(CasterToTargetShapes.contains(touch));
        // channeling_touch is listed with a pulse interval of 10 ticks.
        assertEquals(10, CasterToTargetShapes.pulseInterval(touch));
        // The magic mod's shapes are optional entries, listed since that mod registers them.
        assertTrue(CasterToTargetShapes.contains(new ResourceLocation("mna", "shapes/touch")));
        assertEquals(10, CasterToTargetShapes.pulseInterval(new ResourceLocation("mna", "shapes/beam")));
        assertFalse(CasterToTargetShapes.contains(MnAIntegratedAdventures.id("shapes/storm")));
        // A shape missing from the set reports a pulse interval of 0 rather than failing.
        assertEquals(0, CasterToTargetShapes.pulseInterval(MnAIntegratedAdventures.id("shapes/storm")));
    }

    /**
     * Returns whatever the Forge item registry holds under the minecraft namespace. A missing name
     * is not checked here.
     */
    private static Item vanillaItem(String name) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", name));
    }

    /**
     * Block lookup under the minecraft namespace through the built-in registry. The result is used
     * as the expected block in the pool assertions.
     */
    private static Block vanillaBlock(String name) {
        return BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft", name));
    }
}
