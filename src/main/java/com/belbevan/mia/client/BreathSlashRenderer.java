/*
 * Draws a breath slash projectile as a stack of model layers oriented along its velocity: one body
 * layer plus padded glow shells whose colours shift and fade outward. The orientation comes from
 * the yaw and pitch of the motion vector plus the entity's roll, and the whole slash is stretched
 * by its width. A lifetime fade multiplies every layer's alpha. renderPaddedLayer turns padding in
 * blocks into per-axis scale factors around the shared model.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.spell.fey.BreathSlashProjectile;
import com.mna.tools.render.ModelUtils;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class BreathSlashRenderer extends EntityRenderer<BreathSlashProjectile> {
    private static final float WIDTH_PER_MODIFIER = 2.5F;
    private static final float MODEL_DEPTH = 0.4F;
    private static final float MODEL_THICKNESS = 0.075F;
    private static final int HALO_SHELLS = 10;
    public static final ResourceLocation MODEL = MnAIntegratedAdventures.id("obj/entity/breath_slash");

    public BreathSlashRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(BreathSlashProjectile entity, float yaw, float partialTick, PoseStack pose,
                MultiBufferSource buffers, int light) {
        Vec3 motion = entity.m_20184_();
        // A nearly stopped projectile has no direction to face, so nothing is drawn, and the super
        // call at the end is skipped too.
        if (motion.m_82556_() < 1.0E-6D) return;

        Vec3 forward = motion.m_82541_();
        // Yaw is the atan2 of x over z, and pitch is the negated arcsine of y. The y component is
        // clamped because rounding can push a normalized value past ±1, where asin returns NaN.
        float yawRadians = (float) Mth.m_14136_(forward.f_82479_, forward.f_82481_);
        float pitchRadians = (float) -Math.asin(Mth.m_14008_(forward.f_82480_, -1.0D, 1.0D));
        Quaternionf orientation = new Quaternionf()
                .rotateY(yawRadians)
                .rotateX(pitchRadians);

        // Alpha rises over the first 1.5 ticks and falls from age 10 to 13. Age 0.75 gives 0.5 × 1
        // and age 11.5 gives 1 × 0.5; from 13 on, every layer is skipped.
        float age = entity.f_19797_ + partialTick;
        float fadeIn = Mth.m_14036_(age / 1.5F, 0.0F, 1.0F);
        float fadeOut = Mth.m_14036_((13.0F - age) / 3.0F, 0.0F, 1.0F);
        float alpha = fadeIn * fadeOut;

        pose.m_85836_();
        pose.m_252781_(orientation);
        pose.m_252781_(Axis.f_252403_.m_252977_(entity.getRoll()));
        float slashWidth = entity.getSlashWidth();
        // X is stretched by the slash width, which makes the model WIDTH_PER_MODIFIER × slashWidth
        // blocks wide as renderPaddedLayer assumes.
        pose.m_85841_(slashWidth, 1.4814816F, 1.0F);
        VertexConsumer body = buffers.m_6299_(BreathSlashRenderType.BODY);
        VertexConsumer glow = buffers.m_6299_(BreathSlashRenderType.GLOW);
        // The body is drawn first at 0.82 of alpha, then three glow layers follow with growing
        // padding and falling alpha.
        renderPaddedLayer(body, pose, slashWidth, 0.0F, 0.0F, 0.0F,
                new float[] { 1.0F, 0.97F, 1.0F }, 0.82F * alpha);
        renderPaddedLayer(glow, pose, slashWidth, 0.0F, 0.0F, 0.0F,
                new float[] { 1.0F, 0.98F, 1.0F }, 0.28F * alpha);
        renderPaddedLayer(glow, pose, slashWidth, 0.025F, 0.018F, 0.010F,
                new float[] { 1.0F, 0.90F, 0.97F }, 0.13F * alpha);
        renderPaddedLayer(glow, pose, slashWidth, 0.060F, 0.035F, 0.020F,
                new float[] { 1.0F, 0.77F, 0.91F }, 0.08F * alpha);
        // Shell t runs from 0.1 to 1.0, and fade stays 1 up to t = 2/3 and then eases to 0. For
        // shell 8, t = 0.8 and edge = 0.4; smoothStep gives 0.352, so fade is 0.648 and green is
        // 0.424. Shell 10 has fade 0 and is skipped.
        for (int shell = 1; shell <= HALO_SHELLS; shell++) {
            float t = shell / (float) HALO_SHELLS;
            float edge = Mth.m_14036_((t - (2.0F / 3.0F)) * 3.0F, 0.0F, 1.0F);
            float fade = 1.0F - smoothStep(edge);
            float green = Mth.m_14179_(t, 0.72F, 0.35F);
            float blue = Mth.m_14179_(t, 0.91F, 0.70F);
            renderPaddedLayer(glow, pose, slashWidth, 0.28F * t, 0.16F * t, 0.065F * t,
                    new float[] { 1.0F, green, blue }, 0.06F * fade * alpha);
        }
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Scales the model so each side grows by its padding. With slashWidth 1, paddingX 0.28 gives
     * scaleX = 1 + 0.56 / 2.5 = 1.224, and paddingZ 0.065 gives scaleZ ≈ 2.73. The scale nests
     * inside the caller's pose and is popped afterwards.
     */
    private static void renderPaddedLayer(VertexConsumer consumer, PoseStack pose, float slashWidth,
            float paddingX, float paddingY, float paddingZ, float[] color, float alpha) {
        if (alpha <= 0.0F) return;
        float visualWidth = WIDTH_PER_MODIFIER * slashWidth;
        float scaleX = 1.0F + 2.0F * paddingX / visualWidth;
        float scaleY = 1.0F + 2.0F * paddingY / MODEL_DEPTH;
        float scaleZ = 1.0F + 2.0F * paddingZ / MODEL_THICKNESS;
        pose.m_85836_();
        pose.m_85841_(scaleX, scaleY, scaleZ);
        ModelUtils.renderEntityModel(consumer, Minecraft.m_91087_().f_91073_, MODEL, pose,
                15728880, OverlayTexture.f_118083_, color, alpha);
        pose.m_85849_();
    }

    /**
     * Cubic ease 3v² − 2v³: 0 at 0, 1 at 1, with zero slope at both ends; its input here is
     * already clamped to [0, 1].
     */
    private static float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    @Override
    public ResourceLocation m_5478_(BreathSlashProjectile entity) {
        return null;
    }
}
