/*
 * Gives the codex summon item the generic book item renderer, set up with two obj model locations
 * in this mod's namespace for its open and closed states.
 */
package com.belbevan.mia.item.renderer;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mna.items.renderers.books.ItemBookRenderer;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;

public class CodexSummonItemRenderer extends ItemBookRenderer {
    public static final ResourceLocation CODEX_SUMMON_OPEN = MnAIntegratedAdventures.id("obj/special/codex_summon_open");
    public static final ResourceLocation CODEX_SUMMON_CLOSED = MnAIntegratedAdventures.id("obj/special/codex_summon_closed");

    /**
     * The open location goes to the inherited constructor ahead of the closed one.
     */
    public CodexSummonItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet models) {
        super(dispatcher, models, CODEX_SUMMON_OPEN, CODEX_SUMMON_CLOSED);
    }
}
