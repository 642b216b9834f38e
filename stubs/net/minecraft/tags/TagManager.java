// Stand-in for Minecraft's TagManager (the game can't be had here): loads data/<ns>/tags/<registry dir>/**.json and binds the tags.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.registries.ForgeRegistryTagManager;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's first reload listener: for each registry (Forge's, then the data registries of the registry access), reads
 * its tag files, resolves entries and "#" references, and binds each tag. A tag naming an unknown required id or tag is
 * not loaded (logged, as the game does); optional ones are skipped.
 */
public class TagManager implements PreparableReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagManager.class);
    private static final Map<String, String> PLURAL_DIRS = Map.of("minecraft:block", "blocks", "minecraft:item", "items",
            "minecraft:entity_type", "entity_types", "minecraft:fluid", "fluids", "minecraft:game_event", "game_events");

    private final RegistryAccess registryAccess;
    /** Plumbing for the host's report: registry id to the tags loaded into it, with their sizes. */
    public final Map<ResourceLocation, Map<ResourceLocation, Integer>> loaded = new LinkedHashMap<>();

    public TagManager(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }

    /** "tags/" plus the registry path (five vanilla registries use plural names; other namespaces add theirs first). */
    private static String tagDir(ResourceKey<? extends Registry<?>> registry) {
        ResourceLocation id = registry.m_135782_();
        String plural = PLURAL_DIRS.get(id.toString());
        if (plural != null) return "tags/" + plural;
        return "tags/" + (id.m_135827_().equals("minecraft") ? "" : id.m_135827_() + "/") + id.m_135815_();
    }

    /**
     * Loads and binds every tag in one synchronous call on the caller's thread, whereas the game's
     * TagManager reads its tag files on a background executor during a reload's prepare stage and
     * passes its results on only after the reload's preparation barrier.
     */
    @Override
    public void reloadNow(ResourceManager manager) {
        Set<ResourceLocation> forgeIds = new HashSet<>();
        for (IForgeRegistry<?> registry : RegistryManager.all()) {
            forgeIds.add(registry.getRegistryName());
            bindForge(manager, registry);
        }
        for (MappedRegistry<?> registry : registryAccess.registries())
            if (!forgeIds.contains(registry.key().m_135782_())) bindMapped(manager, registry);
    }

    private <V> void bindForge(ResourceManager manager, IForgeRegistry<V> registry) {
        Map<ResourceLocation, Set<V>> tags = load(manager, registry.getRegistryKey(), id -> registry.containsKey(id) ? registry.getValue(id) : null);
        record(registry.getRegistryName(), tags);
        if (!(registry.tags() instanceof ForgeRegistryTagManager<V> tagManager)) return;
        tags.forEach((id, values) -> tagManager.bind(TagKey.m_203882_(registry.getRegistryKey(), id), values));
    }

    private <T> void bindMapped(ResourceManager manager, MappedRegistry<T> registry) {
        Map<ResourceLocation, Set<Holder.Reference<T>>> tags = load(manager, registry.key(),
                id -> registry.m_203636_(ResourceKey.m_135785_(registry.key(), id)).orElse(null));
        record(registry.key().m_135782_(), tags);
        Map<TagKey<T>, List<Holder.Reference<T>>> bound = new LinkedHashMap<>();
        tags.forEach((id, holders) -> bound.put(TagKey.m_203882_(registry.key(), id), new ArrayList<>(holders)));
        registry.bindTags(bound);
    }

    private void record(ResourceLocation registry, Map<ResourceLocation, ? extends Set<?>> tags) {
        if (tags.isEmpty()) return;
        Map<ResourceLocation, Integer> sizes = loaded.computeIfAbsent(registry, k -> new LinkedHashMap<>());
        tags.forEach((id, values) -> sizes.put(id, values.size()));
    }

    /** Tag id to its resolved elements; a tag that does not resolve is bound empty (a reload drops what it held). */
    private static <E> Map<ResourceLocation, Set<E>> load(ResourceManager manager, ResourceKey<? extends Registry<?>> registry,
                                                        Function<ResourceLocation, E> lookup) {
        String dir = tagDir(registry);
        Map<ResourceLocation, List<JsonElement>> raw = new LinkedHashMap<>();
        manager.m_214160_(dir, id -> id.m_135815_().endsWith(".json")).forEach((file, stack) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(dir.length() + 1, path.length() - ".json".length()));
            for (Resource resource : stack) { // each pack's file in turn: "replace" drops what the packs below listed
                try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    List<JsonElement> entries = raw.computeIfAbsent(id, k -> new ArrayList<>());
                    if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                    json.getAsJsonArray("values").forEach(entries::add);
                } catch (Exception e) {
                    LOGGER.error("Couldn't read tag list {} from {} in data pack", id, file, e);
                }
            }
        });
        Map<ResourceLocation, Set<E>> built = new LinkedHashMap<>();
        Set<ResourceLocation> failed = new HashSet<>();
        for (ResourceLocation id : raw.keySet()) build(id, raw, lookup, built, failed, new HashSet<>());
        for (ResourceLocation id : failed) built.put(id, new LinkedHashSet<>());
        return built;
    }

    private static <E> Set<E> build(ResourceLocation id, Map<ResourceLocation, List<JsonElement>> raw, Function<ResourceLocation, E> lookup,
                                    Map<ResourceLocation, Set<E>> built, Set<ResourceLocation> failed, Set<ResourceLocation> visiting) {
        if (built.containsKey(id)) return built.get(id);
        if (failed.contains(id) || !raw.containsKey(id) || !visiting.add(id)) return null;
        Set<E> values = new LinkedHashSet<>();
        List<String> missing = new ArrayList<>();
        for (JsonElement entry : raw.get(id)) {
            boolean required = !entry.isJsonObject() || !entry.getAsJsonObject().has("required") || entry.getAsJsonObject().get("required").getAsBoolean();
            String ref = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
            if (ref.startsWith("#")) {
                Set<E> sub = build(new ResourceLocation(ref.substring(1)), raw, lookup, built, failed, visiting);
                if (sub != null) values.addAll(sub);
                else if (required) missing.add(ref);
            } else {
                E value = lookup.apply(new ResourceLocation(ref));
                if (value != null) values.add(value);
                else if (required) missing.add(ref);
            }
        }
        visiting.remove(id);
        if (!missing.isEmpty()) {
            LOGGER.error("Couldn't load tag {} as it is missing following references: {}", id, String.join(", ", missing));
            failed.add(id);
            return null;
        }
        built.put(id, values);
        return values;
    }
}
