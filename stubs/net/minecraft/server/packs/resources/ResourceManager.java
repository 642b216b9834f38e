// Stand-in for Minecraft's ResourceManager (the game can't be had here): only what this mod uses.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** Plumbing: the data/ tree of the class path (directories and jars) over the built-in data packs. */
    static ResourceManager fromClasspath() { return new ClasspathResourceManager("data"); }

    Optional<Resource> m_213713_(ResourceLocation id);

    /** Resources under a directory whose ids pass the filter: the top pack's file of each id. */
    Map<ResourceLocation, Resource> m_214159_(String path, java.util.function.Predicate<ResourceLocation> filter);

    /** Plumbing for the tag load: every pack's file of each id, bottom pack first. */
    Map<ResourceLocation, java.util.List<Resource>> m_214160_(String path, java.util.function.Predicate<ResourceLocation> filter);
}
