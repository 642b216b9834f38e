/*
 * Draws the entity as two overlaid water-projectile models taken from the spell projectile
 * renderer. The inner one is tinted by the entity's affinity color or its override color, and the
 * outer one is white. Both are rotated from the entity's own angles plus a spin driven by a tick
 * counter.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.spell.offfield.IdeaBurn;
import com.mna.api.affinity.Affinity;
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
import net.minecraft.util.FastColor;

public final class IdeaBurnRenderer extends EntityRenderer<IdeaBurn> {
    public IdeaBurnRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(IdeaBurn entity) {
        return null;
    }

    @Override
    public void m_7392_(IdeaBurn entity, float yaw, float partialTicks, PoseStack pose,
            MultiBufferSource buffers, int light) {
        Affinity affinity = entity.getAffinity();
        int[] color = affinity.getColor();
        int overrideColor = entity.getOverrideColor();
        // -1 means no override; any other value is split into three 0-255 channels that replace
        // the affinity color.
        if (overrideColor != -1) {
            color = new int[] {
                    FastColor.ARGB32.m_13665_(overrideColor),
                    FastColor.ARGB32.m_13667_(overrideColor),
                    FastColor.ARGB32.m_13669_(overrideColor)
            };
        }

        // The push and its matching pop keep these rotations out of the pose that the base
        // renderer call at the end receives.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(entity.m_146908_()));
        pose.m_252781_(Axis.f_252529_.m_252977_(-entity.m_146909_()));
        // The spin angle is 20 times the tick counter, for example 180 at tick 9.
        pose.m_252781_(Axis.f_252403_.m_252977_((float) entity.f_19797_ * 20.0F));

        VertexConsumer builder = buffers.m_6299_(RenderType.m_110466_());
        // Channels are scaled from 0-255 to 0-1. The inner model gets a final factor of 0.55 and
        // the white outer model 0.35, and both are written to the same buffer.
        ModelUtils.renderEntityModel(builder, Minecraft.m_91087_().f_91073_, SpellProjectileRenderer.model_water,
                pose, light, OverlayTexture.f_118083_,
                new float[] { color[0] / 255.0F, color[1] / 255.0F, color[2] / 255.0F }, 0.55F);
        ModelUtils.renderEntityModel(builder, Minecraft.m_91087_().f_91073_, SpellProjectileRenderer.model_water2,
                pose, light, OverlayTexture.f_118083_,
                new float[] { 1.0F, 1.0F, 1.0F }, 0.35F);
        pose.m_85849_();

        super.m_7392_(entity, yaw, partialTicks, pose, buffers, light);
    }
}
