/*
 * Gives ResonantHeartVFXEntity a renderer that draws nothing for it: m_5478_ returns null and
 * m_7392_ is overridden with an empty body.
 */
package com.belbevan.mia.client.render;

import com.belbevan.mia.ritual.ResonantHeartVFXEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class ResonantHeartVFXRenderer extends EntityRenderer<ResonantHeartVFXEntity> {
    public ResonantHeartVFXRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(ResonantHeartVFXEntity entity) {
        return null;
    }

    @Override
    public void m_7392_(ResonantHeartVFXEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
    }
}
