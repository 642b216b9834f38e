/*
 * Supplies one render type, GLOW, which is built once when the class loads through RenderType's
 * static factory. It draws triangles from a 32768-sized buffer, with no crumbling overlay and
 * sorting on upload. Its composite state chains a position-colour shader and the shards its
 * Javadoc describes, and is closed without an outline.
 */
package com.belbevan.mia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/**
 * Extending RenderType lets the GLOW initialiser name RenderStateShard's inherited static shard
 * fields without qualifying them.
 */
public final class RunicShieldRenderType extends RenderType {
    /**
     * Position-colour triangles with additive blending, no depth write and culling off, for the
     * shield haze and ribbon.
     */
    public static final RenderType GLOW = RenderType.m_173215_(
            "mia_runic_shield_glow",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.TRIANGLES,
            32768,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
                    .m_110685_(f_110136_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110691_(false));

    /**
     * This constructor is needed because RenderType has no no-argument constructor. Being private,
     * it can be called only from inside this class.
     */
    private RunicShieldRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                  boolean affectsCrumbling, boolean sortOnUpload,
                                  Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }
}
