/*
 * Builds the one render type used to draw cast blocks. It takes quad-mode vertices in format
 * f_85812_ and the atlas texture InventoryMenu.f_39692_ with the flags false and true. It uses a
 * 64 KiB buffer, sorts on upload and assembles its composite state from shared shards. The class
 * extends RenderType so that it can reach the shard constants and the m_173215_ factory declared
 * there.
 */
package com.belbevan.mia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.inventory.InventoryMenu;

final class CourtOfBlissRenderType extends RenderType {
    private CourtOfBlissRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                   boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    static RenderType create() {
        CompositeState state = CompositeState.m_110628_()
                .m_173292_(f_173066_)
                .m_173290_(new RenderStateShard.TextureStateShard(InventoryMenu.f_39692_, false, true))
                .m_110685_(f_110139_)
                .m_110663_(f_110113_)
                .m_110687_(f_110115_)
                .m_110661_(f_110110_)
                .m_110671_(f_110152_)
                .m_110677_(f_110154_)
                .m_110675_(f_110123_)
                .m_110691_(true);
        // Passing true for sort on upload orders these translucent quads before they are drawn.
        return RenderType.m_173215_("mia_court_of_bliss", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                65536, false, true, state);
    }
}
