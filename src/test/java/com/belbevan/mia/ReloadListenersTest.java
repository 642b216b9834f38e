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
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import launcher.Launcher;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs each of the mod's own JSON reload listeners (the ones it adds on AddReloadListenerEvent) on the
 * shipped data and reads back what they parsed. The game content the data names (vanilla items, blocks,
 * entity types) is registered first, as the game has it; the mod's own shapes come from booting the mod.
 */
class ReloadListenersTest {
    private static Launcher launcher;

    @BeforeAll
    static void boot() {
        launcher = Launcher.boot();
    }

    @Test
    void gemstonesAreReadByItem() throws Exception {
        for (String name : new String[] {"diamond", "lapis_lazuli", "emerald", "amethyst_shard", "quartz", "redstone",
                "prismarine_shard", "prismarine_crystals", "echo_shard", "ghast_tear", "nether_star"}) vanillaItem(name);
        apply(GemstoneDefinitions.class, "gemstones");

        GemstoneDefinition diamond = GemstoneDefinitions.find(new ItemStack(vanillaItem("diamond")));
        assertNotNull(diamond);
        assertEquals(GemstoneType.BUSTER, diamond.type());
        assertEquals(1.5F, diamond.performanceMultiplier());
        assertEquals(1000, diamond.manaCapacity());
        assertEquals(GemstoneType.ARTS, GemstoneDefinitions.find(new ItemStack(vanillaItem("lapis_lazuli"))).type());
        assertEquals(GemstoneType.QUICK, GemstoneDefinitions.find(new ItemStack(vanillaItem("emerald"))).type());
        assertEquals(GemstoneType.EXTRA, GemstoneDefinitions.find(new ItemStack(vanillaItem("amethyst_shard"))).type());
        // The magic mod's gem loads only when that item is registered; otherwise it is skipped, not an error.
        boolean chimerite = ForgeRegistries.ITEMS.containsKey(new ResourceLocation("mna", "chimerite_gem"));
        assertEquals(chimerite ? 12 : 11, GemstoneDefinitions.all().size());
        assertNull(GemstoneDefinitions.find(ItemStack.f_41583_));
    }

    @Test
    void everyGemstoneTypeShipsThreeItemsSoThatItCanFormAnImprint() throws Exception {
        // An imprint takes the anchor gem and two other distinct items of its type.
        Map<String, Set<String>> items = new HashMap<>();
        for (JsonElement json : shipped("gemstones").values())
            items.computeIfAbsent(json.getAsJsonObject().get("type").getAsString(), type -> new HashSet<>())
                    .add(json.getAsJsonObject().get("item").getAsString());
        for (GemstoneType type : GemstoneType.values())
            assertTrue(items.getOrDefault(type.serializedName(), Set.of()).size() >= 3, type + " ships " + items.get(type.serializedName()));
    }

    @Test
    void courtPoolsAreReadPerCategory() throws Exception {
        Block poppy = vanillaBlock("poppy");
        Block dandelion = vanillaBlock("dandelion");
        Block lilyPad = vanillaBlock("lily_pad");
        Block seagrass = vanillaBlock("seagrass");
        apply(CourtPlantPools.class, "court_pools");

        RandomSource random = RandomSource.m_216335_(7L);
        Set<Block> plains = Stream.generate(() -> CourtPlantPools.choose("plains", random))
                .limit(200).map(entry -> entry.state().m_60734_()).collect(Collectors.toSet());
        assertTrue(plains.contains(poppy) && plains.contains(dandelion), "plains picks " + plains);
        assertFalse(plains.contains(Blocks.f_50016_));
        CourtPlantPools.Entry surface = CourtPlantPools.choose("depths", random, CourtPlantPools.Placement.WATER_SURFACE);
        assertEquals(lilyPad, surface.state().m_60734_());
        assertEquals(3, surface.weight());
        Set<Block> underwater = Stream.generate(() -> CourtPlantPools.choose("depths", random, CourtPlantPools.Placement.UNDERWATER))
                .limit(100).map(entry -> entry.state().m_60734_()).collect(Collectors.toSet());
        assertTrue(underwater.contains(seagrass) && !underwater.contains(lilyPad), "underwater picks " + underwater);
        assertNull(CourtPlantPools.choose("depths", random, CourtPlantPools.Placement.CEILING));
        assertNull(CourtPlantPools.choose("no_such_category", random));
    }

    @Test
    void thesisDropsManageTheSilverShapes() throws Exception {
        for (String name : new String[] {"elder_guardian", "wither", "warden"}) vanillaEntity(name);
        apply(SilverThesisDefinitions.class, "thesis_drop");

        assertEquals(2, SilverThesisDefinitions.requiredWisdom(MnAIntegratedAdventures.id("shapes/storm")));
        assertEquals(3, SilverThesisDefinitions.requiredWisdom(MnAIntegratedAdventures.id("shapes/skyfire")));
        assertEquals(4, SilverThesisDefinitions.requiredWisdom(MnAIntegratedAdventures.id("shapes/blade_mill")));
        assertEquals(Map.of(MnAIntegratedAdventures.id("shapes/storm"), 2, MnAIntegratedAdventures.id("shapes/skyfire"), 3,
                MnAIntegratedAdventures.id("shapes/blade_mill"), 4), SilverThesisDefinitions.wisdomMap());
        assertFalse(SilverThesisDefinitions.isManaged(MnAIntegratedAdventures.id("shapes/water_mirror")));
        assertEquals(-1, SilverThesisDefinitions.requiredWisdom(MnAIntegratedAdventures.id("shapes/water_mirror")));
    }

    @Test
    void casterToTargetShapesKeepTheirPulseInterval() throws Exception {
        apply(CasterToTargetShapes.class, "shape_visuals");

        ResourceLocation touch = MnAIntegratedAdventures.id("shapes/channeling_touch");
        assertTrue(CasterToTargetShapes.contains(touch));
        assertEquals(10, CasterToTargetShapes.pulseInterval(touch));
        // The magic mod's shapes are optional entries: listed only when that mod registers them.
        ResourceLocation beam = new ResourceLocation("mna", "shapes/beam");
        assertEquals(com.mna.Registries.Shape.get().containsKey(beam), CasterToTargetShapes.contains(beam));
        assertFalse(CasterToTargetShapes.contains(MnAIntegratedAdventures.id("shapes/storm")));
        assertEquals(0, CasterToTargetShapes.pulseInterval(MnAIntegratedAdventures.id("shapes/storm")));
    }

    /** Finds the listener the mod added and calls its apply (m_5787_) with data/mia/&lt;directory&gt;/**.json. */
    private static void apply(Class<?> type, String directory) throws Exception {
        PreparableReloadListener listener = launcher.reloadListeners.stream().filter(type::isInstance).findFirst()
                .orElseThrow(() -> new AssertionError(type.getSimpleName() + " was not added on AddReloadListenerEvent"));
        Map<ResourceLocation, JsonElement> data = shipped(directory);
        assertFalse(data.isEmpty(), "no shipped data under " + directory);
        Method apply = SimpleJsonResourceReloadListener.class.getDeclaredMethod("m_5787_", Map.class,
                ResourceManager.class, ProfilerFiller.class);
        apply.setAccessible(true);
        apply.invoke(listener, data, null, null);
    }

    /** The shipped JSON of data/mia/&lt;directory&gt;, keyed mia:&lt;path without .json&gt;, as the game reads it. */
    private static Map<ResourceLocation, JsonElement> shipped(String directory) throws Exception {
        URL url = ReloadListenersTest.class.getClassLoader().getResource("data/mia/" + directory);
        assertNotNull(url, "data/mia/" + directory + " is not on the classpath");
        URI uri = url.toURI();
        Path root;
        if ("jar".equals(uri.getScheme())) {
            FileSystem fs;
            try {
                fs = FileSystems.getFileSystem(uri);
            } catch (FileSystemNotFoundException e) {
                fs = FileSystems.newFileSystem(uri, Map.of());
            }
            root = fs.provider().getPath(uri);
        } else {
            root = Path.of(uri);
        }
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                String path = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    out.put(MnAIntegratedAdventures.id(path.substring(0, path.length() - ".json".length())),
                            JsonParser.parseReader(reader));
                }
            }
        }
        return out;
    }

    private static Item vanillaItem(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        if (!ForgeRegistries.ITEMS.containsKey(id)) ForgeRegistries.ITEMS.register(id, new Item(new Item.Properties()));
        return ForgeRegistries.ITEMS.getValue(id);
    }

    private static Block vanillaBlock(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        Block block = BuiltInRegistries.f_256975_.m_7745_(id);
        if (block != null && block != Blocks.f_50016_) return block;
        block = new Block(BlockBehaviour.Properties.m_284310_());
        BuiltInRegistries.f_256975_.register(id, block);
        return block;
    }

    private static void vanillaEntity(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
            EntityType<Entity> type = EntityType.Builder.<Entity>m_20704_((t, level) -> null, MobCategory.MISC)
                    .m_20712_(id.toString());
            ForgeRegistries.ENTITY_TYPES.register(id, type);
        }
    }
}
