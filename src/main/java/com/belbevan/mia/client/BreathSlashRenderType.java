/*
 * Defines the two render types for the breath slash: BODY blends normally and GLOW uses the
 * additive transparency, while every other setting is the same for both.
 */
package com.belbevan.mia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.inventory.InventoryMenu;

/** Render types for the breath slash body and its additive glow layers. */
final class BreathSlashRenderType extends RenderType {
    static final RenderType BODY = create("mia_breath_slash_body", false);
    static final RenderType GLOW = create("mia_breath_slash_glow", true);

    private BreathSlashRenderType(String name, com.mojang.blaze3d.vertex.VertexFormat format,
            com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    /**
     * Builds a QUADS render type with an 8192-byte buffer, sorting on upload and the InventoryMenu
     * texture. Every shard is fixed except transparency, which additive switches, so BODY and GLOW
     * differ only in how they blend.
     */
    private static RenderType create(String name, boolean additive) {
        CompositeState state = CompositeState.m_110628_()
                .m_173292_(f_173066_)
                .m_173290_(new RenderStateShard.TextureStateShard(InventoryMenu.f_39692_, false, true))
                .m_110685_(additive ? f_110136_ : f_110139_)
                .m_110663_(f_110113_)
                .m_110687_(f_110115_)
                .m_110661_(f_110110_)
                .m_110671_(f_110152_)
                .m_110677_(f_110154_)
                .m_110675_(f_110123_)
                .m_110691_(true);
        return RenderType.m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                8192, false, true, state);
    }
}
