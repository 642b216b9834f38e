/*
 * Holds one shared translucent render type for the dimensional-scar glow. It takes triangle lists
 * with a 1536-byte initial buffer, does not affect crumbling, sorts on upload, and gets its
 * composite state from a shader and several state shards.
 */
package com.belbevan.mia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;

/** Translucent material for the dimensional-scar glow. */
public final class ScarRenderType extends RenderType {
    public static final RenderType SCAR_GLOW = m_173215_(
            "mia_scar_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.TRIANGLES, 1536,
            false, true,
            CompositeState.m_110628_()
                    .m_173292_(new ShaderStateShard(GameRenderer::m_172811_))
                    .m_110685_(f_110136_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110111_)
                    .m_110691_(false));

    /**
     * Only forwards to RenderType; nothing here creates an instance, so the class is used through
     * its static SCAR_GLOW field.
     */
    private ScarRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                           boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }
}
