/*
 * Loads the shape_visuals JSON data on each resource reload into an immutable table that maps
 * spell shape ids to pulse intervals. The visual code reads this table to decide whether a shape
 * draws its effects from the caster to the target. The Forge event handler registers a fresh
 * listener for every reload. The override then rebuilds the table from the caster_to_target file
 * and publishes it in one assignment.
 */
package com.belbevan.mia.spell.elemental;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mna.Registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CasterToTargetShapes extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new Gson();
    /**
     * Replaced as a whole on each reload, so readers see either the old or the new table, never one
     * half-built.
     */
    private static volatile Map<ResourceLocation, Integer> SHAPES = Map.of();

    public CasterToTargetShapes() {
        super(GSON, "shape_visuals");
    }

    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent event) {
        event.addListener(new CasterToTargetShapes());
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, Integer> loaded = new HashMap<>();
        resources.forEach((id, json) -> {
            // Only the resource whose id matches caster_to_target contributes entries; every other
            // file under shape_visuals is ignored.
            if (!"caster_to_target".equals(id.m_135815_())) return;
            // A malformed file is logged and the rest of that file is skipped, but entries added
            // to loaded before the failure stay in the table.
            try {
                JsonObject root = json.getAsJsonObject();
                for (JsonElement element : root.getAsJsonArray("shapes")) {
                    JsonObject entry = element.getAsJsonObject();
                    ResourceLocation shapeId = new ResourceLocation(entry.get("id").getAsString());
                    // An entry without a required key counts as required, so only an explicit
                    // false silences the warning for an unregistered shape.
                    boolean required = !entry.has("required") || entry.get("required").getAsBoolean();
                    // Shapes missing from the shape registry are left out, so contains() reports
                    // false for them.
                    if (!Registries.Shape.get().containsKey(shapeId)) {
                        if (required) MnAIntegratedAdventures.LOGGER.warn("Required caster-to-target shape {} is not registered", shapeId);
                        continue;
                    }
                    // A missing interval defaults to 0 and negative values clamp to 0; for
                    // example, -4 stores 0 and 6 stores 6.
                    int pulseInterval = entry.has("pulse_interval") ? Math.max(0, entry.get("pulse_interval").getAsInt()) : 0;
                    loaded.put(shapeId, pulseInterval);
                }
            } catch (RuntimeException exception) {
                MnAIntegratedAdventures.LOGGER.error("Invalid caster-to-target shape file {}", id, exception);
            }
        });
        // Even when every entry fails, an empty table is still published, which clears the shapes
        // from the previous reload.
        SHAPES = Map.copyOf(loaded);
    }

    public static boolean contains(ResourceLocation shapeId) {
        return SHAPES.containsKey(shapeId);
    }

    public static int pulseInterval(ResourceLocation shapeId) {
        // Unknown shapes return 0, the same as a listed shape with no interval, so callers must
        // use contains() to tell the two apart.
        return SHAPES.getOrDefault(shapeId, 0);
    }
}
