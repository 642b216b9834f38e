/*
 * Defines the render types used to draw the Star of Calvaria, each a static constant built through
 * m_173215_ from a name, vertex format, quad mode, buffer size, two flags and a composite state.
 * SKY, ORB and FINISH use the shaders from StarOfCalvariaShaders. OUTER, INNER, CORE and DARK
 * share one recipe in world, which uses GameRenderer::m_172811_ and differs only by name and
 * transparency shard.
 */
package com.belbevan.mia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

public final class StarOfCalvariaRenderType extends RenderType {
    public static final RenderType SKY = m_173215_("mia_star_of_calvaria_sky",
            DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(StarOfCalvariaShaders::sky))
                    .m_110685_(f_110139_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110111_)
                    .m_110691_(false));
    public static final RenderType OUTER = world("mia_star_of_calvaria_outer", f_110135_);
    public static final RenderType INNER = world("mia_star_of_calvaria_inner", f_110135_);
    public static final RenderType CORE = world("mia_star_of_calvaria_core", f_110135_);
    public static final RenderType DARK = world("mia_star_of_calvaria_dark", f_110139_);
    /**
     * ORB uses vertex format f_85819_, the same format the orb shader is loaded with, while every
     * other type here uses f_85815_, like the sky and finish shaders.
     */
    public static final RenderType ORB = m_173215_("mia_star_of_calvaria_orb",
            DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 32768, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(StarOfCalvariaShaders::orb))
                    .m_110685_(f_110135_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110675_(f_110123_)
                    .m_110691_(true));
    public static final RenderType FINISH = m_173215_("mia_star_of_calvaria_finish",
            DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(StarOfCalvariaShaders::finish))
                    .m_110685_(f_110139_)
                    .m_110663_(f_110111_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110675_(f_110123_)
                    .m_110691_(false));

    /**
     * Shared builder for OUTER, INNER, CORE and DARK: buffer size 65536 and the same shards
     * throughout, with only the name and transparency shard varying.
     */
    private static RenderType world(String name, TransparencyStateShard transparency) {
        return m_173215_(name, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536,
                false, true, RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
                        .m_110685_(transparency)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110115_)
                        .m_110661_(f_110110_)
                        .m_110675_(f_110123_)
                        .m_110691_(true));
    }

    /**
     * Private and never called by this class; it only forwards to super so that RenderType can be
     * extended.
     */
    private StarOfCalvariaRenderType(String name, VertexFormat format, VertexFormat.Mode mode,
            int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setup,
            Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }
}
