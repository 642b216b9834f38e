// Stand-in for the magic mod's ItemBookRenderer (that mod can't be had here): only what this mod uses.
package com.mna.items.renderers.books;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;

/** Draws a guide book item with an open and a closed model; drawing does nothing in this build. */
public class ItemBookRenderer extends BlockEntityWithoutLevelRenderer {
    protected final ResourceLocation openModel;
    protected final ResourceLocation closedModel;

    public ItemBookRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet models, ResourceLocation openModel, ResourceLocation closedModel) {
        super(dispatcher, models);
        this.openModel = openModel;
        this.closedModel = closedModel;
    }
}
