/*
 * Draws the green flame projectile as two translucent layers of the water projectile models,
 * tinted green and pale yellow-green. Both layers share the entity's yaw and pitch orientation and
 * a steady spin, and are drawn through one consumer for the RenderType.m_110466_ layer. The base
 * renderer is called afterwards with the pose as it was passed in.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.puzzlebox.GreenFlameProjectile;
import com.mna.entities.renderers.sorcery.SpellProjectileRenderer;
import com.mna.tools.render.ModelUtils;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class GreenFlameProjectileRenderer
        extends EntityRenderer<GreenFlameProjectile> {
    public GreenFlameProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(GreenFlameProjectile entity, float entityYaw, float partialTicks,
                        PoseStack pose, MultiBufferSource buffers, int packedLight) {
        pose.m_85836_();
        // The yaw from m_146908_ is applied first and the pitch from m_146909_ second, with the
        // pitch negated, so the spin below turns about the already oriented axis.
        pose.m_252781_(Axis.f_252436_.m_252977_(entity.m_146908_()));
        pose.m_252781_(Axis.f_252529_.m_252977_(-entity.m_146909_()));
        // Spins at 24 degrees per tick with partial-tick smoothing. For example, at tick count 10
        // with partialTicks 0.5 the angle is 10.5 * 24 = 252 degrees.
        pose.m_252781_(Axis.f_252403_.m_252977_((entity.f_19797_ + partialTicks) * 24.0F));

        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110466_());
        // The inner layer is drawn first in a saturated green at alpha 0.65, then the outer
        // model_water2 layer in a paler tint at alpha 0.35.
        ModelUtils.renderEntityModel(consumer, Minecraft.m_91087_().f_91073_,
                SpellProjectileRenderer.model_water, pose, packedLight,
                OverlayTexture.f_118083_, new float[]{0.20F, 1.0F, 0.25F}, 0.65F);
        ModelUtils.renderEntityModel(consumer, Minecraft.m_91087_().f_91073_,
                SpellProjectileRenderer.model_water2, pose, packedLight,
                OverlayTexture.f_118083_, new float[]{0.85F, 1.0F, 0.55F}, 0.35F);
        // Undoes the rotations pushed by m_85836_ before the super call, so the base renderer does
        // not inherit them.
        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(GreenFlameProjectile entity) {
        return null;
    }
}
