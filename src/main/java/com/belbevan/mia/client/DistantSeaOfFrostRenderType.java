/*
 * Builds a render type that draws textured quads with a caller-supplied texture. Its composite
 * state is assembled from render-state shard constants inherited through RenderType, plus a
 * texture shard with blur and mipmapping both enabled.
 */
package com.belbevan.mia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Extending RenderType is what lets the static factories below reach its protected shard constants
 * and its protected create method.
 */
final class DistantSeaOfFrostRenderType extends RenderType {
    private DistantSeaOfFrostRenderType(String name, com.mojang.blaze3d.vertex.VertexFormat format,
            VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
            Runnable setupTask, Runnable clearTask) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupTask, clearTask);
    }

    /**
     * Uses one fixed render type name for every texture; the two-argument overload takes a custom
     * name.
     */
    static RenderType create(ResourceLocation texture) {
        return create("mia_distant_sea_of_frost", texture);
    }

    static RenderType create(String name, ResourceLocation texture) {
        CompositeState state = CompositeState.m_110628_()
                .m_173292_(f_173066_)
                .m_173290_(new RenderStateShard.TextureStateShard(texture, true, true))
                .m_110685_(f_110139_)
                .m_110663_(f_110113_)
                .m_110687_(f_110115_)
                .m_110661_(f_110110_)
                .m_110671_(f_110152_)
                .m_110677_(f_110154_)
                .m_110675_(f_110123_)
                .m_110691_(true);

        // Quads, a buffer size of 65536, no crumbling and sorting on upload, passed in the same
        // order as the constructor's parameters.
        return m_173215_(
                name,
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                65536,
                false,
                true,
                state);
    }
}
