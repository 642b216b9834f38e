// Stand-in for Minecraft's ModelManager (the game can't be had here): only what this mod uses.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

/** Baked models by id: no model files are baked here, so every id gives the missing model. */
public class ModelManager {
    private final BakedModel missingModel = (state, side, random) -> List.of();

    public BakedModel getModel(ResourceLocation id) {
        return missingModel;
    }

    public BakedModel m_119409_() {
        return missingModel;
    }
}
