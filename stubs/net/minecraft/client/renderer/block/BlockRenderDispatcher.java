// Stand-in for Minecraft's BlockRenderDispatcher (the game can't be had here): only what this mod uses.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelManager modelManager;

    public BlockRenderDispatcher(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    /** getBlockModel: no block models are baked here, so this is the missing model. */
    public BakedModel m_110910_(BlockState state) {
        return modelManager.m_119409_();
    }
}
