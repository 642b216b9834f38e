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
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.damagesource.DamageType;

/** Loads the world's data registries before the server starts: damage types (the stand-in game has no biome data). */
public final class RegistryDataLoader {
    private static final Set<String> SCALINGS = Set.of("never", "when_caused_by_living_non_player", "always");
    private static final Set<String> EFFECTS = Set.of("hurt", "thorns", "drowning", "burning", "poking", "freezing");

    private RegistryDataLoader() {}

    /** Plumbing for the host: registers each data/<ns>/damage_type/<path>.json as ns:path; a bad file fails the load. */
    public static void load(ResourceManager manager, RegistryAccess access) {
        access.m_175515_(Registries.f_256952_);
        MappedRegistry<DamageType> damageTypes = access.m_175515_(Registries.f_268580_);
        String dir = "damage_type";
        List<String> errors = new ArrayList<>();
        manager.m_214159_(dir, id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(dir.length() + 1, path.length() - ".json".length()));
            try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                String scaling = json.get("scaling").getAsString();
                String effects = json.has("effects") ? json.get("effects").getAsString() : "hurt";
                if (!SCALINGS.contains(scaling)) throw new IllegalArgumentException("Unknown damage scaling: " + scaling);
                if (!EFFECTS.contains(effects)) throw new IllegalArgumentException("Unknown damage effects: " + effects);
                damageTypes.register(id, new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
            } catch (Exception e) {
                errors.add(id + ": " + e);
            }
        });
        if (!errors.isEmpty()) throw new IllegalStateException("Failed to load registries due to errors: " + errors);
    }
}
