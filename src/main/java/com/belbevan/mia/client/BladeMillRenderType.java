/*
 * Builds a blade mill render type for any given texture: textured quads in the f_85812_ format
 * with f_110139_ transparency and sorting on upload. Every result carries the same name,
 * mia_blade_mill, and differs only by its texture shard.
 */
package com.belbevan.mia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

final class BladeMillRenderType extends RenderType {
	private BladeMillRenderType(String name, VertexFormat format, VertexFormat.Mode mode,
		int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setup,
		Runnable clear) {
		super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
	}

	static RenderType create(ResourceLocation texture) {
		CompositeState state = CompositeState.m_110628_()
			.m_173292_(f_173066_)
			.m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
			.m_110685_(f_110139_)
			.m_110661_(f_110110_)
			.m_110671_(f_110152_)
			.m_110677_(f_110154_)
			.m_110675_(f_110123_)
			.m_110691_(true);
		return m_173215_("mia_blade_mill", DefaultVertexFormat.f_85812_,
			VertexFormat.Mode.QUADS, 16_384, false, true, state);
	}
}
