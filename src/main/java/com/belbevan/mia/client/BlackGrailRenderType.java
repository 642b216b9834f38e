/*
 * Builds five black grail render types once, as static constants. GOLD, GEM_CORE and GEM_SHELL
 * sample the InventoryMenu.f_39692_ texture in the f_85812_ format, while GOLD_SHEEN and SMOKE
 * take no texture and use the GameRenderer::m_172811_ shader with the f_85815_ format. Beyond
 * that, the types differ in transparency, write mask, sorting, primitive mode and buffer size.
 */
package com.belbevan.mia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.inventory.InventoryMenu;

final class BlackGrailRenderType extends RenderType {
	static final RenderType GOLD = createGold();
	static final RenderType GOLD_SHEEN = createGoldSheen();
	static final RenderType GEM_CORE = createGemCore();
	static final RenderType GEM_SHELL = createGemShell();
	static final RenderType SMOKE = createSmoke();

	/**
	 * The constructor only forwards to RenderType and is never called here; extending RenderType
	 * lets the builders use the inherited shard fields and m_173215_ directly.
	 */
	private BlackGrailRenderType(String name, VertexFormat format,
		VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
		Runnable setup, Runnable clear) {
		super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
	}

	private static RenderType createGold() {
		CompositeState state = CompositeState.m_110628_()
			.m_173292_(f_173112_)
			.m_173290_(new RenderStateShard.TextureStateShard(
				InventoryMenu.f_39692_, false, true))
			.m_110685_(f_110134_)
			.m_110663_(f_110113_)
			.m_110687_(f_110114_)
			.m_110661_(f_110110_)
			.m_110671_(f_110152_)
			.m_110677_(f_110154_)
			.m_110675_(f_110123_)
			.m_110691_(true);
		// GOLD and GEM_CORE have identical state and differ only in name and buffer size,
		// 1_048_576 here against 65_536.
		return m_173215_("mia_black_grail_gold", DefaultVertexFormat.f_85812_,
			VertexFormat.Mode.QUADS, 1_048_576, false, false, state);
	}

	private static RenderType createGemCore() {
		CompositeState state = CompositeState.m_110628_()
			.m_173292_(f_173114_)
			.m_173290_(new RenderStateShard.TextureStateShard(
				InventoryMenu.f_39692_, false, true))
			.m_110685_(f_110134_)
			.m_110663_(f_110113_)
			.m_110687_(f_110114_)
			.m_110661_(f_110110_)
			.m_110671_(f_110152_)
			.m_110677_(f_110154_)
			.m_110675_(f_110123_)
			.m_110691_(true);
		return m_173215_("mia_black_grail_gem_core", DefaultVertexFormat.f_85812_,
			VertexFormat.Mode.QUADS, 65_536, false, false, state);
	}

	private static RenderType createGoldSheen() {
		CompositeState state = CompositeState.m_110628_()
			.m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
			.m_110685_(f_110135_)
			.m_110663_(f_110112_)
			.m_110687_(f_110115_)
			.m_110661_(f_110110_)
			.m_110675_(f_110123_)
			.m_110691_(false);
		// Unlike GOLD, the sheen uses f_110135_ transparency, the f_110112_ depth test and the
		// f_110115_ write mask, and leaves out the two shards set through m_110671_ and m_110677_.
		return m_173215_("mia_black_grail_gold_sheen", DefaultVertexFormat.f_85815_,
			VertexFormat.Mode.QUADS, 262_144, false, false, state);
	}

	private static RenderType createGemShell() {
		CompositeState state = CompositeState.m_110628_()
			.m_173292_(f_173066_)
			.m_173290_(new RenderStateShard.TextureStateShard(
				InventoryMenu.f_39692_, false, true))
			.m_110685_(f_110139_)
			.m_110663_(f_110113_)
			.m_110687_(f_110115_)
			.m_110661_(f_110110_)
			.m_110671_(f_110152_)
			.m_110677_(f_110154_)
			.m_110675_(f_110123_)
			.m_110691_(true);
		// Only GEM_SHELL and SMOKE pass true for sortOnUpload, and both combine f_110139_
		// transparency with the f_110115_ write mask.
		return m_173215_("mia_black_grail_gem_shell", DefaultVertexFormat.f_85812_,
			VertexFormat.Mode.QUADS, 65_536, false, true, state);
	}

	private static RenderType createSmoke() {
		CompositeState state = CompositeState.m_110628_()
			.m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
			.m_110685_(f_110139_)
			.m_110663_(f_110113_)
			.m_110687_(f_110115_)
			.m_110661_(f_110110_)
			.m_110675_(f_110123_)
			.m_110691_(false);
		// SMOKE is the only type here drawn as triangles, so its vertices must be supplied in
		// groups of three.
		return m_173215_("mia_black_grail_smoke", DefaultVertexFormat.f_85815_,
			VertexFormat.Mode.TRIANGLES, 65_536, false, true, state);
	}
}
