/*
 * Declares three quad render types for the sky, the lance apertures and the lance impacts, built
 * with the same pattern. Each takes its shader from WaterMirrorShaders through a method reference,
 * so the shader is looked up when the state is applied and a reload takes effect without
 * rebuilding the type. SKY uses a smaller buffer and no sorting. APERTURE and IMPACT share a
 * vertex format and buffer size and sort on upload. IMPACT differs from APERTURE only in its
 * transparency shard.
 */
package com.belbevan.mia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/** Custom render types for the Water Mirror sky, lance apertures and impacts. */
public final class WaterMirrorRenderType extends RenderType {
    /**
     * WaterMirrorClient sizes its shared sky builder from this type and uses its format and mode
     * to begin each build.
     */
    public static final RenderType SKY = m_173215_(
            "mia_water_mirror_sky",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(WaterMirrorShaders::sky))
                    .m_110685_(f_110139_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110111_)
                    .m_110691_(false)
    );

    /**
     * Sorting on upload matters for these translucent quads, so faces that overlap blend in a
     * consistent order.
     */
    public static final RenderType APERTURE = m_173215_(
            "mia_water_mirror_aperture",
            DefaultVertexFormat.f_85818_,
            VertexFormat.Mode.QUADS,
            32768,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(WaterMirrorShaders::aperture))
                    .m_110685_(f_110139_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110111_)
                    .m_110691_(false)
    );

    public static final RenderType IMPACT = m_173215_(
            "mia_water_mirror_impact",
            DefaultVertexFormat.f_85818_,
            VertexFormat.Mode.QUADS,
            32768,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(WaterMirrorShaders::impact))
                    .m_110685_(f_110136_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110111_)
                    .m_110691_(false)
    );

    /**
     * Private and not called in this class; the subclass exists only to reach RenderType's
     * protected factory and shard constants.
     */
    private WaterMirrorRenderType(
            String name,
            VertexFormat format,
            VertexFormat.Mode mode,
            int bufferSize,
            boolean affectsCrumbling,
            boolean sortOnUpload,
            Runnable setupState,
            Runnable clearState
    ) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }
}
