/*
 * Defines the single render type used to draw the crimson sky cube: QUADS in the f_85815_ format,
 * with buffer size 256 and the shader held by CrimsonSkyShaders.
 */
package com.belbevan.mia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

public final class CrimsonSkyRenderType extends RenderType {
    /**
     * The shader is supplied through a method reference, so each time the state is applied it
     * reads whatever CrimsonSkyShaders holds at that moment, including a shader loaded after this
     * field was created.
     */
    public static final RenderType SKY = RenderType.m_173215_(
            "mia_crimson_sky",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(CrimsonSkyShaders::sky))
                    .m_110685_(f_110139_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110111_)
                    .m_110691_(false));

    /**
     * Extending RenderType lets the field above use the inherited shard fields unqualified; the
     * constructor only forwards to the superclass.
     */
    private CrimsonSkyRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                 boolean affectsCrumbling, boolean sortOnUpload,
                                 Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }
}
