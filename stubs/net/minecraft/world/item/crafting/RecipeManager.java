// Stand-in for Minecraft's RecipeManager (the game can't be had here): the recipes of data/*/recipes, each read by the
// serializer its "type" names, found by type and id.
package net.minecraft.world.item.crafting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Container;
import net.minecraftforge.registries.ForgeRegistries;

public class RecipeManager extends SimpleJsonResourceReloadListener {
    private final Map<ResourceLocation, Recipe<?>> byName = new LinkedHashMap<>();

    public RecipeManager() { super(new Gson(), "recipes"); }

    /** The reload: every recipe file replaces what was loaded; one that fails to parse is skipped, as the game logs it. */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        List<Recipe<?>> recipes = new ArrayList<>();
        files.forEach((id, json) -> {
            try {
                recipes.add(m_44045_(id, json.getAsJsonObject()));
            } catch (RuntimeException e) {
                org.slf4j.LoggerFactory.getLogger(RecipeManager.class).error("Parsing error loading recipe {}", id, e);
            }
        });
        m_44024_(recipes);
    }

    public static Recipe<?> m_44045_(ResourceLocation id, JsonObject json) {
        if (!json.has("type")) throw new JsonSyntaxException("Missing type, expected to find a string");
        String type = json.get("type").getAsString();
        RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(new ResourceLocation(type));
        if (serializer == null) throw new JsonSyntaxException("Invalid or unsupported recipe type '" + type + "'");
        return serializer.m_6729_(id, json);
    }

    public void m_44024_(Iterable<Recipe<?>> recipes) {
        byName.clear();
        for (Recipe<?> recipe : recipes) {
            if (byName.putIfAbsent(recipe.m_6423_(), recipe) != null)
                throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.m_6423_());
        }
    }

    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) {
        List<T> result = new ArrayList<>();
        for (Recipe<?> recipe : byName.values()) if (recipe.m_6671_() == type) result.add((T) recipe);
        return result;
    }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) { return Optional.ofNullable(byName.get(id)); }

    /** Plumbing for the host's report: the loaded recipes' ids. */
    public List<ResourceLocation> ids() { return List.copyOf(byName.keySet()); }
}
