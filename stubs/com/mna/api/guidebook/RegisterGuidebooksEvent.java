// Stand-in for the magic mod's RegisterGuidebooksEvent (that mod can't be had here): only what this mod uses.
package com.mna.api.guidebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuidebooksEvent extends Event {
    public static class GuidebookRegistry {
        private final List<ResourceLocation> paths = new ArrayList<>();

        public void addGuidebookPath(ResourceLocation path) { paths.add(path); }

        public List<ResourceLocation> getPaths() { return Collections.unmodifiableList(paths); }
    }

    private final GuidebookRegistry registry;

    public RegisterGuidebooksEvent() { this(new GuidebookRegistry()); }

    public RegisterGuidebooksEvent(GuidebookRegistry registry) { this.registry = registry; }

    public GuidebookRegistry getRegistry() { return registry; }
}
