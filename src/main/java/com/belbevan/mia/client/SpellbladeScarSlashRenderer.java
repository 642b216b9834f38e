/*
 * Draws a SpellbladeScarSlash as a pointed lens-shaped rift in two passes: a body through
 * RenderType.m_173239_(), then a rainbow halo through ScarRenderType.SCAR_GLOW. All geometry lies
 * in the local y = 0 plane, with x along the length and z across the thickness. The two rotations,
 * taken from the entity's yaw and negated pitch, set which way that plane faces. The half-width
 * comes from the entity's previous and current render widths blended by partialTicks. The lens
 * thickness is derived from that half-width, so both passes share the outline given by
 * lensHalfDepth.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.spell.spellblade.SpellbladeScarSlash;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * 割痕を中空に浮かぶレンズ形の裂け目として描く。サイズは描画幅から導出し、
 * カメラではなくエンティティの向きに合わせる。
 */
public class SpellbladeScarSlashRenderer extends EntityRenderer<SpellbladeScarSlash> {
    private static final ResourceLocation DUMMY_TEXTURE =
            new ResourceLocation("minecraft", "textures/entity/end_portal.png");

    /**
     * Both passes split the length range u = -1..1 into 48 steps of 1/24. The body emits 8
     * vertices per step, 384 in all, and the halo emits 6 per step and band.
     */
    private static final int SEGMENTS = 48;
    /**
     * Bands across the halo thickness, with v running -1..1 in steps of 0.2. That makes 48 × 10
     * cells × 6 = 2880 halo vertices per frame.
     */
    private static final int HALO_BANDS = 10;

    /** 描画幅に対する見た目の割合。 */
    private static final float VISUAL_SCALE = 1.75F;
    /** 長さに対するレンズの膨らみ（片側の最大厚み）の比。 */
    private static final float LENS_BULGE = 0.16F;
    /** 輪郭光の厚みをレンズに対して広げる倍率。 */
    private static final float HALO_SCALE = 1.4F;
    /** 輪郭光の長さ倍率。 */
    private static final float HALO_LENGTH = 1.06F;
    /** 裂け目本体の長さ倍率。 */
    private static final float PORTAL_LENGTH = 0.95F;
    /** 裂け目本体の厚み倍率。 */
    private static final float PORTAL_DEPTH = 0.72F;
    /** 輪郭光の最大アルファ値。 */
    private static final int HALO_PEAK = 138;

    public SpellbladeScarSlashRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(SpellbladeScarSlash entity, float yaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // 補間したエンティティの向きに合わせて回転する。
        poseStack.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14179_(partialTicks, entity.f_19859_, entity.m_146908_())));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_())));

        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();

        // Example: a render width of 2 gives halfWidth 2 × 1.75 × 0.5 = 1.75 and bulge 0.28. The
        // body then spans x ±1.6625 with a maximum half-depth of 0.2016, and the halo spans x
        // ±1.855 with depth up to ±0.392.
        float halfWidth = Mth.m_14179_(partialTicks, entity.getPreviousRenderWidth(), entity.getRenderWidth()) * VISUAL_SCALE * 0.5F;
        float bulge = halfWidth * LENS_BULGE;
        drawPortalLens(buffer, matrix, halfWidth, bulge);
        // The body batch goes to flush before the glow buffer is requested, so with a BufferSource
        // the two types reach m_109912_ in the order body, then glow.
        flush(buffer, RenderType.m_173239_());

        VertexConsumer glowConsumer = buffer.m_6299_(ScarRenderType.SCAR_GLOW);
        drawHalo(glowConsumer, matrix, halfWidth, bulge, entity.f_19797_, entity.m_19879_());
        flush(buffer, ScarRenderType.SCAR_GLOW);

        poseStack.m_85849_();
        super.m_7392_(entity, yaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * Only a MultiBufferSource.BufferSource is passed to m_109912_. Any other buffer
     * implementation is left untouched.
     */
    private static void flush(MultiBufferSource buffer, RenderType type) {
        if (buffer instanceof MultiBufferSource.BufferSource bufferSource) {
            bufferSource.m_109912_(type);
        }
    }

    /**
     * レンズの、位置 u (-1..1) における片側の厚み。中央が最も厚く両端で 0（先鋭）。
     */
    private static float lensHalfDepth(float u, float bulge) {
        // Parabolic profile: u = 0 gives bulge, u = ±0.5 gives 0.75 × bulge and u = ±1 gives 0,
        // which closes both tips to a point.
        return bulge * (1.0F - u * u);
    }

    /**
     * エンドポータルの描画で裂け目の本体を描く。裏表どちらからも見えるよう、同じ四角形を逆順でも出す。
     */
    private static void drawPortalLens(MultiBufferSource buffer, Matrix4f matrix, float width, float bulge) {
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_173239_());
        for (int i = 0; i < SEGMENTS; i++) {
            float u0 = -1.0F + 2.0F * i / SEGMENTS;
            float u1 = -1.0F + 2.0F * (i + 1) / SEGMENTS;
            float x0 = width * PORTAL_LENGTH * u0;
            float x1 = width * PORTAL_LENGTH * u1;
            float half0 = lensHalfDepth(u0, bulge) * PORTAL_DEPTH;
            float half1 = lensHalfDepth(u1, bulge) * PORTAL_DEPTH;

            portalVertex(consumer, matrix, x0, -half0);
            portalVertex(consumer, matrix, x1, -half1);
            portalVertex(consumer, matrix, x1, half1);
            portalVertex(consumer, matrix, x0, half0);

            portalVertex(consumer, matrix, x0, half0);
            portalVertex(consumer, matrix, x1, half1);
            portalVertex(consumer, matrix, x1, -half1);
            portalVertex(consumer, matrix, x0, -half0);
        }
    }

    private static void portalVertex(VertexConsumer consumer, Matrix4f matrix, float x, float z) {
        // Only a position is written before m_5752_, with y fixed at 0. No color, texture
        // coordinate or light is supplied.
        consumer.m_252986_(matrix, x, 0.0F, z).m_5752_();
    }

    /**
     * 裂け目の周りに虹色の輪郭光を三角形で敷く。
     */
    private static void drawHalo(VertexConsumer consumer, Matrix4f matrix, float width, float bulge, int tickCount, int entityId) {
        for (int i = 0; i < SEGMENTS; i++) {
            float u0 = -1.0F + 2.0F * i / SEGMENTS;
            float u1 = -1.0F + 2.0F * (i + 1) / SEGMENTS;
            for (int band = 0; band < HALO_BANDS; band++) {
                float v0 = -1.0F + 2.0F * band / HALO_BANDS;
                float v1 = -1.0F + 2.0F * (band + 1) / HALO_BANDS;

                int[] c00 = rainbow(u0 + v0 * 0.1F, tickCount, entityId);
                int[] c01 = rainbow(u0 + v1 * 0.1F, tickCount, entityId);
                int[] c10 = rainbow(u1 + v0 * 0.1F, tickCount, entityId);
                int[] c11 = rainbow(u1 + v1 * 0.1F, tickCount, entityId);

                // Each cell is two triangles, (00, 10, 11) and (00, 11, 01), sharing the 00–11
                // diagonal. Corners reuse the same color and alpha as their neighbours, so
                // adjacent cells match along shared edges.
                glowVertex(consumer, matrix, width * HALO_LENGTH * u0, haloDepth(u0, v0, bulge), c00, haloAlpha(u0, v0));
                glowVertex(consumer, matrix, width * HALO_LENGTH * u1, haloDepth(u1, v0, bulge), c10, haloAlpha(u1, v0));
                glowVertex(consumer, matrix, width * HALO_LENGTH * u1, haloDepth(u1, v1, bulge), c11, haloAlpha(u1, v1));
                glowVertex(consumer, matrix, width * HALO_LENGTH * u0, haloDepth(u0, v0, bulge), c00, haloAlpha(u0, v0));
                glowVertex(consumer, matrix, width * HALO_LENGTH * u1, haloDepth(u1, v1, bulge), c11, haloAlpha(u1, v1));
                glowVertex(consumer, matrix, width * HALO_LENGTH * u0, haloDepth(u0, v1, bulge), c01, haloAlpha(u0, v1));
            }
        }
    }

    private static float haloDepth(float u, float v, float bulge) {
        // v scales the lens outline: v = ±1 lands on ±1.4 times the half-depth and v = 0 on the
        // centre line. At the tips every band collapses to z = 0.
        return v * lensHalfDepth(u, bulge) * HALO_SCALE;
    }

    /**
     * 横方向では中央最大・両端 0、縦方向では |v| が peak のとき最大となり、中心と外縁で 0 になる。
     */
    private static int haloAlpha(float u, float v) {
        float longitudinal = Math.max(0.0F, 1.0F - u * u);
        float av = Math.abs(v);
        float peak = 0.71428573F;
        float depth;
        // Example at u = 0: v = -0.6 gives depth 0.6 / 0.71428573 = 0.84 and alpha round(138 ×
        // 0.84) = 116. Both v = ±1 and v = 0 give alpha 0, so the outer edge and the centre line
        // fade out.
        if (av <= peak) {
            depth = av / peak;
        } else {
            depth = (1.0F - av) / (1.0F - peak);
        }
        depth = Mth.m_14036_(depth, 0.0F, 1.0F);
        return Math.round(HALO_PEAK * longitudinal * depth);
    }

    private static void glowVertex(VertexConsumer consumer, Matrix4f matrix, float x, float z, int[] rgb, int a) {
        consumer.m_252986_(matrix, x, 0.0F, z).m_6122_(rgb[0], rgb[1], rgb[2], a).m_5752_();
    }

    /**
     * 位置・時間・エンティティ ID で位相をずらした RGB を返す。
     */
    private static int[] rainbow(float u, int tickCount, int entityId) {
        // Phase advances 0.02 per tick and is offset 0.03 per entity id, so separate slashes cycle
        // out of step. u's half weight spreads one cycle across the full lens length.
        float phase = u * 0.5F + tickCount * 0.02F + entityId * 0.03F;
        return new int[] {wave(phase), wave(phase + 0.333F), wave(phase + 0.666F)};
    }

    private static int wave(float phase) {
        // Java's float % keeps the dividend's sign, so a negative phase gives a remainder in (-1,
        // 0]. Once scaled by 2π, that is a whole cycle away from the positive remainder.
        return 128 + Math.round(127.0F * Mth.m_14031_((float) (phase % 1.0F * Math.PI * 2.0)));
    }

    @Override
    public ResourceLocation m_5478_(SpellbladeScarSlash entity) {
        return DUMMY_TEXTURE;
    }
}
