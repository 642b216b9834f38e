/*
 * Declares six shared RenderType constants, each built by RenderType.m_173215_ from a name, vertex
 * format, primitive mode, buffer size, two flags and a composite state chain. Five of them get
 * their shader from StellarGuidanceShaders through method references. Those references read the
 * static shader fields each time they are called, so those types only have a shader once
 * StellarGuidanceShaders.register has stored one. Each of those five uses the same vertex format
 * its shader is loaded with in StellarGuidanceShaders, so the two have to change together.
 */
package com.belbevan.mia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * No code in this class creates an instance; it is used only through its static fields.
 */
public final class StellarGuidanceRenderType extends RenderType {
    /**
     * PORTAL adds this texture and END_PORTAL_TEXTURE with two m_173132_ calls, and the order of
     * those calls decides which slot each one takes.
     */
    private static final ResourceLocation END_SKY_TEXTURE = new ResourceLocation("minecraft", "textures/environment/end_sky.png");
    private static final ResourceLocation END_PORTAL_TEXTURE = new ResourceLocation("minecraft", "textures/entity/end_portal.png");

    /**
     * The only constant here that uses the game's own shader, GameRenderer::m_172811_, instead of
     * one from StellarGuidanceShaders, so it does not depend on register. It draws TRIANGLES with
     * a 4096 buffer.
     */
    public static final RenderType GLOW =
            RenderType.m_173215_(
                    "mia_stellar_guidance_glow",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.TRIANGLES,
                    4096,
                    false,
                    true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
                            .m_110685_(RenderType.f_110136_)
                            .m_110687_(RenderType.f_110115_)
                            .m_110661_(RenderType.f_110110_)
                            .m_110663_(RenderType.f_110113_)
                            .m_110691_(false));
    /**
     * Triangles in format f_166851_, the same format the stellar_guidance_portal shader is created
     * with. PORTAL and SKY pass f_110139_ to m_110685_, while the other four pass f_110136_.
     */
    public static final RenderType PORTAL =
            RenderType.m_173215_(
                    "mia_stellar_guidance_portal",
                    DefaultVertexFormat.f_166851_,
                    VertexFormat.Mode.TRIANGLES,
                    4096,
                    false,
                    true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(StellarGuidanceShaders::portal))
                            .m_173290_(RenderStateShard.MultiTextureStateShard.m_173127_()
                                    .m_173132_(END_SKY_TEXTURE, false, false)
                                    .m_173132_(END_PORTAL_TEXTURE, false, false)
                                    .m_173131_())
                            .m_110685_(RenderType.f_110139_)
                            .m_110687_(RenderType.f_110115_)
                            .m_110661_(RenderType.f_110110_)
                            .m_110663_(RenderType.f_110113_)
                            .m_110691_(false));
    /**
     * STAR, ORB and IMPACT share format f_85819_, quads and the same state chain. They differ only
     * in shader, buffer size and IMPACT's texture.
     */
    public static final RenderType STAR =
            RenderType.m_173215_(
                    "mia_stellar_guidance_star",
                    DefaultVertexFormat.f_85819_,
                    VertexFormat.Mode.QUADS,
                    2048,
                    false,
                    true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(StellarGuidanceShaders::star))
                            .m_110685_(RenderType.f_110136_)
                            .m_110687_(RenderType.f_110115_)
                            .m_110661_(RenderType.f_110110_)
                            .m_110663_(RenderType.f_110113_)
                            .m_110691_(false));
    /**
     * Differs from the others in two places: its sixth argument to m_173215_ is false, and
     * m_110663_ gets f_110111_ instead of f_110113_. Its 256 buffer is the smallest here.
     */
    public static final RenderType SKY =
            RenderType.m_173215_(
                    "mia_stellar_guidance_sky",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(StellarGuidanceShaders::sky))
                            .m_110685_(RenderType.f_110139_)
                            .m_110687_(RenderType.f_110115_)
                            .m_110661_(RenderType.f_110110_)
                            .m_110663_(RenderType.f_110111_)
                            .m_110691_(false));
    public static final RenderType ORB =
            RenderType.m_173215_(
                    "mia_stellar_guidance_orb",
                    DefaultVertexFormat.f_85819_,
                    VertexFormat.Mode.QUADS,
                    1024,
                    false,
                    true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(StellarGuidanceShaders::orb))
                            .m_110685_(RenderType.f_110136_)
                            .m_110687_(RenderType.f_110115_)
                            .m_110661_(RenderType.f_110110_)
                            .m_110663_(RenderType.f_110113_)
                            .m_110691_(false));
    /**
     * Must stay above IMPACT, because using a static field by simple name in an initializer placed
     * before its declaration is a compile error.
     */
    private static final ResourceLocation IMPACT_TEXTURE = new ResourceLocation("mia", "textures/effect/stellar_guidance_impact.png");
    /**
     * The only constant with a single TextureStateShard, built from IMPACT_TEXTURE with the flags
     * true and false.
     */
    public static final RenderType IMPACT =
            RenderType.m_173215_(
                    "mia_stellar_guidance_impact",
                    DefaultVertexFormat.f_85819_,
                    VertexFormat.Mode.QUADS,
                    4096,
                    false,
                    true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(StellarGuidanceShaders::impact))
                            .m_173290_(new RenderStateShard.TextureStateShard(IMPACT_TEXTURE, true, false))
                            .m_110685_(RenderType.f_110136_)
                            .m_110687_(RenderType.f_110115_)
                            .m_110661_(RenderType.f_110110_)
                            .m_110663_(RenderType.f_110113_)
                            .m_110691_(false));

    /**
     * Passes every argument straight to RenderType.
     */
    private StellarGuidanceRenderType(
            String name,
            VertexFormat format,
            VertexFormat.Mode mode,
            int bufferSize,
            boolean affectsCrumbling,
            boolean sortOnUpload,
            Runnable setupState,
            Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }
}
