/*
 * Draws a stationary, flat, horizontal acid pool quad that cycles through the generated pool sheet
 * for its precision tier. provider fixes the tier, the constructor bounds it and gives each pool a
 * random start frame and size, m_5989_ only ages the particle, and m_5744_ picks the sheet cell
 * from the age; the tier's render type binds the sheet in its begin hook and restores render state
 * in its end hook.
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

@OnlyIn(Dist.CLIENT)
public final class AcidSurfaceParticle extends Particle {
    /**
     * One frame step every 5 ticks over a 60-tick life gives 12 steps, one full pass of the 12
     * animation rows.
     */
    private static final int FRAME_TICKS = 5;
    private static final int LIFETIME = 60;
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

    private AcidSurfaceParticle(ClientLevel level, double x, double y, double z, int precision) {
        super(level, x, y, z);
        // Clamping keeps precision - 1 a valid RENDER_TYPES index.
        this.precision = Math.max(1, Math.min(5, precision));
        // Start frame offset into the animation, so pools spawned together are out of step.
        this.phase = f_107223_.m_188503_(AcidPoolTextureCache.FRAME_COUNT);
        this.halfSize = 0.42F + f_107223_.m_188501_() * 0.12F;
        this.f_107225_ = LIFETIME;
        this.f_107219_ = false;
        // Builds the generated pool textures up front
        AcidPoolTextureCache.textureFor(this.precision);
    }

    public static ParticleProvider<MAParticleType> provider(int precision) {
        return (type, level, x, y, z, xSpeed, ySpeed, zSpeed) ->
                new AcidSurfaceParticle(level, x, y, z, precision);
    }

    @Override
    public void m_5989_() {
        // No coordinate is updated, so the pool stays where it spawned; it is only aged until the
        // counter reaches LIFETIME and m_107274_ is called.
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
        float x = (float) (Mth.m_14139_(partialTick, f_107209_, f_107212_) - cameraPos.f_82479_);
        float y = (float) (Mth.m_14139_(partialTick, f_107210_, f_107213_) - cameraPos.f_82480_);
        float z = (float) (Mth.m_14139_(partialTick, f_107211_, f_107214_) - cameraPos.f_82481_);

        int frame = phaseAtAge();
        // The same frame index picks both the shape column (frame % 4) and the animation row, so a
        // pool's outline changes as it animates; frame 6 gives column 2 and row 6, with u 0.5 to
        // 0.75 and v 0.5 to about 0.583.
        float u0 = (frame % AcidPoolTextureCache.SHAPE_COUNT) / (float) AcidPoolTextureCache.SHAPE_COUNT;
        float u1 = u0 + 1.0F / AcidPoolTextureCache.SHAPE_COUNT;
        float v0 = (frame % AcidPoolTextureCache.FRAME_COUNT) / (float) AcidPoolTextureCache.FRAME_COUNT;
        float v1 = v0 + 1.0F / AcidPoolTextureCache.FRAME_COUNT;

        // Flat horizontal quad
        consumer.m_5483_(x - halfSize, y, z - halfSize)
                .m_7421_(u0, v1)
                .m_6122_(255, 255, 255, 210)
                .m_85969_(15728880)
                .m_5752_();
        consumer.m_5483_(x - halfSize, y, z + halfSize)
                .m_7421_(u0, v0)
                .m_6122_(255, 255, 255, 210)
                .m_85969_(15728880)
                .m_5752_();
        consumer.m_5483_(x + halfSize, y, z + halfSize)
                .m_7421_(u1, v0)
                .m_6122_(255, 255, 255, 210)
                .m_85969_(15728880)
                .m_5752_();
        consumer.m_5483_(x + halfSize, y, z - halfSize)
                .m_7421_(u1, v1)
                .m_6122_(255, 255, 255, 210)
                .m_85969_(15728880)
                .m_5752_();
    }

    private int phaseAtAge() {
        // The wrap keeps the result in 0..11; the phase offset shifts which row each age lands on.
        return (phase + f_107224_ / FRAME_TICKS) % AcidPoolTextureCache.FRAME_COUNT;
    }

    private static ParticleRenderType renderType(int precision) {
        return new ParticleRenderType() {
            @Override
            public void m_6505_(BufferBuilder builder, TextureManager textureManager) {
                // Same state handling as the bubble render type but binding this tier's pool
                // sheet; begin and end must keep toggling the same states.
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableCull();
                RenderSystem.setShader(GameRenderer::m_172829_);
                RenderSystem.setShaderTexture(0, AcidPoolTextureCache.textureFor(precision));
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
                return "MIA_ACID_POOL_" + precision;
            }
        };
    }
}
