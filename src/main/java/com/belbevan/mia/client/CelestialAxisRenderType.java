/*
 * Defines three named render types for the celestial axis visuals, all built through
 * RenderType.m_173215_ with the same lighting, cull and depth shards and no outline. TRANSLUCENT
 * and GLOW share one vertex format, triangle mode and the shader from GameRenderer::m_172811_, and
 * differ only in transparency shard and buffer size. SINGULARITY_FOG uses a different vertex
 * format, quads, and the shader held by CelestialAxisShaders.
 */
package com.belbevan.mia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/**
 * Extending RenderType lets the definitions below reach its inherited shard constants through this
 * class name.
 */
public final class CelestialAxisRenderType extends RenderType {

    /**
     * Uses the f_110139_ transparency shard with an 8192-byte buffer.
     */
    public static final RenderType TRANSLUCENT = RenderType.m_173215_(
            "mia_celestial_axis_translucent",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.TRIANGLES,
            8192,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
                    .m_110685_(CelestialAxisRenderType.f_110139_)
                    .m_110687_(CelestialAxisRenderType.f_110115_)
                    .m_110661_(CelestialAxisRenderType.f_110110_)
                    .m_110663_(CelestialAxisRenderType.f_110113_)
                    .m_110691_(false)
    );

    /**
     * Same as TRANSLUCENT except for the f_110136_ transparency shard and a buffer twice as large.
     */
    public static final RenderType GLOW = RenderType.m_173215_(
            "mia_celestial_axis_glow",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.TRIANGLES,
            16384,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
                    .m_110685_(CelestialAxisRenderType.f_110136_)
                    .m_110687_(CelestialAxisRenderType.f_110115_)
                    .m_110661_(CelestialAxisRenderType.f_110110_)
                    .m_110663_(CelestialAxisRenderType.f_110113_)
                    .m_110691_(false)
    );

    /**
     * The shader is fetched through a method reference whenever the state is set up, so it picks
     * up whatever instance registration stored.
     */
    public static final RenderType SINGULARITY_FOG = RenderType.m_173215_(
            "mia_celestial_axis_singularity_fog",
            DefaultVertexFormat.f_85819_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(CelestialAxisShaders::singularityFog))
                    .m_110685_(CelestialAxisRenderType.f_110139_)
                    .m_110687_(CelestialAxisRenderType.f_110115_)
                    .m_110661_(CelestialAxisRenderType.f_110110_)
                    .m_110663_(CelestialAxisRenderType.f_110113_)
                    .m_110691_(false)
    );

    /**
     * Only passes arguments through to RenderType; nothing in this class calls it.
     */
    private CelestialAxisRenderType(final String name,
                                    final VertexFormat vertexFormat,
                                    final VertexFormat.Mode mode,
                                    final int bufferSize,
                                    final boolean affectsCrumbling,
                                    final boolean sortOnUpload,
                                    final Runnable setupState,
                                    final Runnable clearState) {
        super(name, vertexFormat, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }
}
