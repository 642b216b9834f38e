/*
 * Loads weighted block-state pools from JSON resources in the "court_pools" folder on each
 * resource reload and draws random entries from them. addReloadListener installs a fresh instance,
 * and the reload callback parses every resource into a new map, then swaps it into the shared
 * volatile field in one write. Because of that single write, choose reads either the whole old set
 * or the whole new set. Each pool is keyed by the resource id's m_135815_() string, and choose
 * filters it by Placement before a weighted roll.
 */
package com.belbevan.mia.spell.fey;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CourtPlantPools extends SimpleJsonResourceReloadListener {
    public enum Placement { GROUND, CLINGING, WATER_SURFACE, UNDERWATER, CEILING }

    public record Entry(BlockState state, int weight, Placement placement) {}

    private static final Gson GSON = new Gson();
    /**
     * Replaced wholesale on reload with an immutable map. A resource that fails to parse is absent
     * from the new map, so its pool reads as empty afterwards.
     */
    private static volatile Map<String, List<Entry>> pools = Map.of();

    public CourtPlantPools() {
        super(GSON, "court_pools");
    }

    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent event) {
        event.addListener(new CourtPlantPools());
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> resources,
                           ResourceManager manager,
                           ProfilerFiller profiler) {
        Map<String, List<Entry>> loaded = new HashMap<>();
        // Any RuntimeException inside one resource drops that whole pool and is logged, while
        // other resources still load. Examples are a missing "entries" array or an unknown
        // placement name thrown by valueOf.
        resources.forEach((id, element) -> {
            try {
                JsonObject object = element.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                for (JsonElement entryElement : object.getAsJsonArray("entries")) {
                    JsonObject entry = entryElement.getAsJsonObject();
                    ResourceLocation blockId =
                            new ResourceLocation(entry.get("block").getAsString());
                    Block block = BuiltInRegistries.f_256975_.m_7745_(blockId);
                    // A null lookup or Blocks.f_50016_ counts as a missing block. Entries marked
                    // "optional": true are skipped silently and others are skipped with a warning;
                    // neither case fails the pool.
                    if (block == null || block == Blocks.f_50016_) {
                        if (entry.has("optional")
                                && entry.get("optional").getAsBoolean()) {
                            continue;
                        }
                        MnAIntegratedAdventures.LOGGER.warn(
                                "Skipping missing Court plant {}", blockId);
                        continue;
                    }
                    BlockState state = block.m_49966_();
                    if (entry.has("properties")) {
                        for (Map.Entry<String, JsonElement> property :
                                entry.getAsJsonObject("properties").entrySet()) {
                            state = withProperty(
                                    state, property.getKey(),
                                    property.getValue().getAsString());
                        }
                    }
                    Placement placement = Placement.valueOf(
                            entry.has("placement")
                                    ? entry.get("placement").getAsString().toUpperCase(Locale.ROOT)
                                    : "GROUND");
                    // A missing weight means 1, and zero or negative weights are raised to 1, so a
                    // pool's total is never below its size. A pool whose entries were all skipped
                    // is still stored as an empty list.
                    entries.add(new Entry(state, Math.max(1,
                            entry.has("weight") ? entry.get("weight").getAsInt() : 1),
                            placement));
                }
                loaded.put(id.m_135815_(), List.copyOf(entries));
            } catch (RuntimeException exception) {
                MnAIntegratedAdventures.LOGGER.error(
                        "Invalid Court plant pool {}", id, exception);
            }
        });
        pools = Map.copyOf(loaded);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState withProperty(BlockState state,
                                           String name,
                                           String value) {
        // An unknown property name, or a value the property cannot parse, leaves the state
        // unchanged instead of failing the entry.
        Property property =
                state.m_60734_().m_49965_().m_61081_(name);
        if (property == null) return state;
        Optional parsed = property.m_6215_(value);
        if (parsed.isEmpty()) return state;
        return state.m_61124_(
                property,
                (Comparable) parsed.get());
    }

    public static Entry choose(String category, RandomSource random) {
        return choose(category, random, null);
    }

    /**
     * Returns null when the category is unknown or no entry has the required placement. A null
     * placement means no filter.
     */
    public static Entry choose(String category, RandomSource random, Placement required) {
        List<Entry> entries = pools.getOrDefault(category, List.of());
        if (required != null) {
            entries = entries.stream().filter(
                    entry -> entry.placement() == required).toList();
        }
        if (entries.isEmpty()) return null;
        int total = entries.stream().mapToInt(Entry::weight).sum();
        int roll = random.m_188503_(Math.max(1, total));
        // Subtracts weights in order until the roll goes negative. With weights 3 and 1, a roll of
        // 2 gives -1 and picks the first entry; a roll of 3 gives 0, then -1, and picks the
        // second.
        for (Entry entry : entries) {
            roll -= entry.weight();
            if (roll < 0) return entry;
        }
        // Reached only if the roll is not below the total.
        return entries.get(entries.size() - 1);
    }
}
