// Stand-in for Minecraft's ResourceManager (the game can't be had here): only what this mod uses.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** Plumbing: the data/ tree of the class path (directories and jars) as one data pack. */
    static ResourceManager fromClasspath() { return new ClasspathResourceManager("data"); }

    Optional<Resource> m_213713_(ResourceLocation id);

    /** Resources under a directory whose ids pass the filter. */
    Map<ResourceLocation, Resource> m_214159_(String path, java.util.function.Predicate<ResourceLocation> filter);
}
