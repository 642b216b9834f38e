/*
 * Declares five quad render types, all in vertex format f_85819_, sorted on upload and sharing the
 * shards f_110115_, f_110110_ and f_110113_. Two of them draw the splash texture and differ only
 * in transparency (f_110139_ versus f_110136_), and a third draws the eclipse texture, all three
 * built through textured with the fixed shader GameRenderer::m_172820_. The remaining two, AURORA
 * and GROUND_POOL, get their shaders from FirmamentLinkageShaders through method references, so
 * they use whatever instance the registration callback has stored. Buffer sizes run from 4096 to
 * 32768.
 */
package com.belbevan.mia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class FirmamentLinkageRenderType extends RenderType {
    private static final ResourceLocation SPLASH_TEXTURE =
            new ResourceLocation("mia",
                    "textures/effect/firmament_linkage_affinity_splash.png");
    private static final ResourceLocation ECLIPSE_TEXTURE =
            new ResourceLocation("mia",
                    "textures/effect/firmament_linkage_eclipse_band.png");

    /**
     * Same texture as SPLASH_GLOW. Only the transparency shard and the render type name differ.
     */
    public static final RenderType SPLASH_TRANSLUCENT =
            textured("mia_firmament_linkage_splash_translucent", SPLASH_TEXTURE,
                    f_110139_, 8192);
    public static final RenderType SPLASH_GLOW =
            textured("mia_firmament_linkage_splash_glow", SPLASH_TEXTURE,
                    f_110136_, 8192);
    public static final RenderType ECLIPSE =
            textured("mia_firmament_linkage_eclipse", ECLIPSE_TEXTURE,
                    f_110136_, 4096);
    /**
     * The shader supplier reads FirmamentLinkageShaders each time it is called, so this constant
     * can be created before the shaders are registered.
     */
    public static final RenderType AURORA = m_173215_(
            "mia_firmament_linkage_aurora", DefaultVertexFormat.f_85819_,
            VertexFormat.Mode.QUADS, 32768, false, true,
            CompositeState.m_110628_()
                    .m_173292_(new ShaderStateShard(FirmamentLinkageShaders::aurora))
                    .m_110685_(f_110139_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110691_(false));

    public static final RenderType GROUND_POOL = m_173215_(
            "mia_firmament_linkage_ground_pool", DefaultVertexFormat.f_85819_,
            VertexFormat.Mode.QUADS, 8192, false, true,
            CompositeState.m_110628_()
                    .m_173292_(new ShaderStateShard(FirmamentLinkageShaders::groundPool))
                    .m_110685_(f_110139_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110691_(false));

    /**
     * Shared builder for the three textured types. The texture flags true and false are passed to
     * TextureStateShard in that order.
     */
    private static RenderType textured(String name, ResourceLocation texture,
                                       TransparencyStateShard transparency, int bufferSize) {
        return m_173215_(name, DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS,
                bufferSize, false, true,
                CompositeState.m_110628_()
                        .m_173292_(new ShaderStateShard(GameRenderer::m_172820_))
                        .m_173290_(new TextureStateShard(texture, true, false))
                        .m_110685_(transparency)
                        .m_110687_(f_110115_)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110113_)
                        .m_110691_(false));
    }

    private FirmamentLinkageRenderType(String name, VertexFormat format, VertexFormat.Mode mode,
                                       int bufferSize, boolean affectsCrumbling,
                                       boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }
}
