/*
 * Draws a short-lived bubble that rises, faces the camera and plays an 8-frame strip from
 * AcidPoolTextureCache, with a separate bubble texture for each precision tier 1 to 5. provider
 * fixes the tier per factory, m_5989_ moves and ages the particle each tick, and m_7556_ returns
 * the tier's render type, whose begin hook binds that tier's bubble sheet before m_5744_ emits the
 * four quad corners and whose end hook calls the tesselator and restores render state.
 */
package com.belbevan.mia.client;

import com.mna.api.particles.MAParticleType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public final class AcidBubbleParticle extends Particle {
    /**
     * With 3 ticks per frame and a 24-tick life, a bubble steps through 8 frames, one pass of the
     * strip.
     */
    private static final int FRAME_TICKS = 3;
    private static final int LIFETIME = 24;
    private static final ParticleRenderType[] RENDER_TYPES = {
            renderType(1),
            renderType(2),
            renderType(3),
            renderType(4),
            renderType(5)
    };

    private final int precision;
    private final int phase;
    private final float halfSize;
    private final double risePerTick;

    private AcidBubbleParticle(ClientLevel level, double x, double y, double z, int precision) {
        super(level, x, y, z);
        // The clamp keeps precision - 1 a valid RENDER_TYPES index: 9 becomes tier 5 and 0 becomes
        // tier 1.
        this.precision = Math.max(1, Math.min(5, precision));
        this.phase = f_107223_.m_188503_(3);
        this.halfSize = 0.07F + f_107223_.m_188501_() * 0.05F;
        this.risePerTick = 0.002 + f_107223_.m_188500_() * 0.002;
        this.f_107225_ = LIFETIME;
        this.f_107219_ = false;
        // Builds the generated bubble textures up front
        AcidPoolTextureCache.bubbleTextureFor(this.precision);
    }

    public static ParticleProvider<MAParticleType> provider(int precision) {
        return (type, level, x, y, z, xSpeed, ySpeed, zSpeed) ->
                new AcidBubbleParticle(level, x, y, z, precision);
    }

    @Override
    public void m_5989_() {
        // Copying the current coordinates into the previous ones before moving makes the blend in
        // m_5744_ span exactly this tick's step.
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        // Only the coordinate that m_5744_ uses for wy changes, so the bubble moves along that one
        // axis; a risePerTick of 0.003 moves it 0.072 over 24 ticks.
        f_107213_ += risePerTick;
        f_107224_++;
        if (f_107224_ >= f_107225_) {
            m_107274_();
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return RENDER_TYPES[precision - 1];
    }

    @Override
    public void m_5744_(VertexConsumer consumer, Camera camera, float partialTick) {
        Vec3 cameraPos = camera.m_90583_();
        float wx = (float) (Mth.m_14139_(partialTick, f_107209_, f_107212_) - cameraPos.f_82479_);
        float wy = (float) (Mth.m_14139_(partialTick, f_107210_, f_107213_) - cameraPos.f_82480_);
        float wz = (float) (Mth.m_14139_(partialTick, f_107211_, f_107214_) - cameraPos.f_82481_);

        // The frame advances every FRAME_TICKS ticks from a random phase and wraps at the strip
        // length; phase 1 at age 7 gives (1 + 7 / 3) % 8 = 3, so u spans 0.375 to 0.5.
        int frame = (phase + f_107224_ / FRAME_TICKS) % AcidPoolTextureCache.BUBBLE_FRAME_COUNT;
        float u0 = frame / (float) AcidPoolTextureCache.BUBBLE_FRAME_COUNT;
        float u1 = u0 + 1.0F / AcidPoolTextureCache.BUBBLE_FRAME_COUNT;
        // Fade in over the first ticks and out over the last ones
        float vertical = Mth.m_14036_((f_107224_ + partialTick) / 3.0F, 0.0F, 1.0F);
        float fade = Mth.m_14036_((f_107225_ - f_107224_ - partialTick) / 4.0F, 0.0F, 1.0F);
        // vertical's raw ratio passes 1 after three ticks and fade's drops below 1 only in the
        // last four; alpha is 220 times the smaller once m_14036_ bounds each to 0..1, so age 22
        // with partialTick 0 gives fade 0.5 and alpha 110.
        int alpha = (int) (220.0F * Math.min(vertical, fade));
        // Half-size grows from 75% to full over six ticks; halfSize 0.1 at age 3 gives 0.1 * (0.75
        // + 0.125) = 0.0875.
        float size = halfSize * (0.75F + 0.25F * Mth.m_14036_((f_107224_ + partialTick) / 6.0F, 0.0F, 1.0F));

        // Camera-facing quad
        Quaternionf rotation = new Quaternionf(camera.m_253121_());
        Vector3f[] corners = {
                new Vector3f(-size, -size, 0.0F),
                new Vector3f(-size, size, 0.0F),
                new Vector3f(size, size, 0.0F),
                new Vector3f(size, -size, 0.0F)
        };
        for (Vector3f corner : corners) {
            corner.rotate(rotation).add(wx, wy, wz);
        }

        // Corners run bottom-left, top-left, top-right, bottom-right; the bubble sheet is one
        // frame tall, so v always covers its full height and only u selects the frame.
        consumer.m_5483_(corners[0].x(), corners[0].y(), corners[0].z())
                .m_7421_(u0, 1.0F)
                .m_6122_(255, 255, 255, alpha)
                .m_85969_(15728880)
                .m_5752_();
        consumer.m_5483_(corners[1].x(), corners[1].y(), corners[1].z())
                .m_7421_(u0, 0.0F)
                .m_6122_(255, 255, 255, alpha)
                .m_85969_(15728880)
                .m_5752_();
        consumer.m_5483_(corners[2].x(), corners[2].y(), corners[2].z())
                .m_7421_(u1, 0.0F)
                .m_6122_(255, 255, 255, alpha)
                .m_85969_(15728880)
                .m_5752_();
        consumer.m_5483_(corners[3].x(), corners[3].y(), corners[3].z())
                .m_7421_(u1, 1.0F)
                .m_6122_(255, 255, 255, alpha)
                .m_85969_(15728880)
                .m_5752_();
    }

    private static ParticleRenderType renderType(int precision) {
        return new ParticleRenderType() {
            @Override
            public void m_6505_(BufferBuilder builder, TextureManager textureManager) {
                // begin turns off depth writes and culling and enables blending before binding
                // this tier's sheet; end calls the tesselator and then restores those states, so
                // both hooks must change together.
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableCull();
                RenderSystem.setShader(GameRenderer::m_172829_);
                RenderSystem.setShaderTexture(0, AcidPoolTextureCache.bubbleTextureFor(precision));
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
            }

            @Override
            public void m_6294_(Tesselator tesselator) {
                tesselator.m_85914_();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableBlend();
                RenderSystem.depthMask(true);
                RenderSystem.enableCull();
                RenderSystem.enableDepthTest();
            }

            @Override
            public String toString() {
                return "MIA_ACID_BUBBLE_" + precision;
            }
        };
    }
}
