/*
 * Hooks the beast drive tail into the player's normal layer pass. Each call forwards the pose,
 * buffers, packed light, player, this layer's m_117386_ model and the partial tick to
 * BeastDriveRenderer.renderPlayerLayer, and ignores the limb and head angles.
 */
package com.belbevan.mia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Renders the beast drive tail as part of the normal player pass.
 */
public final class BeastDriveTailLayer
	extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
	public BeastDriveTailLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
		super(parent);
	}

	@Override
	public void m_6494_(PoseStack pose, MultiBufferSource buffers, int packedLight,
		AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
		float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
		BeastDriveRenderer.renderPlayerLayer(pose, buffers, packedLight, player,
			this.m_117386_(), partialTick);
	}
}
