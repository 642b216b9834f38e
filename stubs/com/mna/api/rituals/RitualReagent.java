// Stand-in for the magic mod's RitualReagent (that mod can't be had here): only what this mod uses.
package com.mna.api.rituals;

import net.minecraft.resources.ResourceLocation;

/** What a ritual position asks for: an item id, or a dynamic slot filled by the ritual itself. */
public class RitualReagent {
    private final ResourceLocation resourceLocation;
    private final boolean dynamic;
    private final boolean dynamicSource;

    public RitualReagent(ResourceLocation resourceLocation, boolean dynamic, boolean dynamicSource) {
        this.resourceLocation = resourceLocation;
        this.dynamic = dynamic;
        this.dynamicSource = dynamicSource;
    }

    public ResourceLocation getResourceLocation() { return resourceLocation; }
    public boolean isDynamic() { return dynamic; }
    public boolean isDynamicSource() { return dynamicSource; }
}
