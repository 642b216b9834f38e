// Stand-in for Minecraft's RegistryDataLoader (the game can't be had here): fills the data-driven registries from data/<ns>/<registry>/*.json.
package net.minecraft.resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.biome.Biome;

/** Loads the world's data registries before the server starts: damage types and biomes. */
public final class RegistryDataLoader {
    private static final Set<String> SCALINGS = Set.of("never", "when_caused_by_living_non_player", "always");
    private static final Set<String> EFFECTS = Set.of("hurt", "thorns", "drowning", "burning", "poking", "freezing");

    private RegistryDataLoader() {}

    /** Plumbing for the host: registers each data/<ns>/<registry dir>/<path>.json as ns:path; a bad file fails the load. */
    public static void load(ResourceManager manager, RegistryAccess access) {
        List<String> errors = new ArrayList<>();
        load(manager, access.m_175515_(Registries.f_268580_), "damage_type", errors, json -> {
            String scaling = json.get("scaling").getAsString();
            String effects = json.has("effects") ? json.get("effects").getAsString() : "hurt";
            if (!SCALINGS.contains(scaling)) throw new IllegalArgumentException("Unknown damage scaling: " + scaling);
            if (!EFFECTS.contains(effects)) throw new IllegalArgumentException("Unknown damage effects: " + effects);
            return new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat());
        });
        // Rain or snow where it has precipitation, snow where the temperature is below 0.15, as the game decides.
        load(manager, access.m_175515_(Registries.f_256952_), "worldgen/biome", errors, json -> new Biome(
                !json.get("has_precipitation").getAsBoolean() ? Biome.Precipitation.NONE
                        : json.get("temperature").getAsFloat() < 0.15F ? Biome.Precipitation.SNOW : Biome.Precipitation.RAIN));
        if (!errors.isEmpty()) throw new IllegalStateException("Failed to load registries due to errors: " + errors);
    }

    private static <T> void load(ResourceManager manager, MappedRegistry<T> registry, String dir, List<String> errors,
                                 Function<JsonObject, T> decoder) {
        manager.m_214159_(dir, id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(dir.length() + 1, path.length() - ".json".length()));
            try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
                registry.register(id, decoder.apply(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception e) {
                errors.add(id + ": " + e);
            }
        });
    }
}
