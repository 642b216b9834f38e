// Stand-in for Minecraft's ServerAdvancementManager (the game can't be had here): the advancements of
// data/*/advancements (id and criteria), by id.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() { super(new Gson(), "advancements"); }

    /** The reload: each file's criteria by name; one without criteria is skipped, as the game logs it. */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        advancements.clear();
        files.forEach((id, json) -> {
            var criteria = json.getAsJsonObject().getAsJsonObject("criteria");
            if (criteria == null || criteria.size() == 0)
                org.slf4j.LoggerFactory.getLogger(ServerAdvancementManager.class).error("Parsing error loading custom advancement {}: Advancement criteria cannot be empty", id);
            else add(new Advancement(id, criteria.keySet()));
        });
    }

    @Nullable public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); }

    public void add(Advancement advancement) { advancements.put(advancement.m_138327_(), advancement); }

    /** Plumbing for the host's report: the loaded advancements' ids. */
    public java.util.List<ResourceLocation> ids() { return java.util.List.copyOf(advancements.keySet()); }
}
