/*
 * Draws a timed sky effect and a full-window color wash for one server-started session at a time.
 * updateState creates, cancels or marks an EffectState from a CrimsonSkyStateS2CPacket. At the
 * AFTER_SKY stage, captureCleanView runs first to copy the pose matrices and expire the effect,
 * then renderSky reuses those copies to set shader uniforms and draw a cube around the view.
 * renderSceneGrade tints the GUI from the same age and opacity. Static fields hold the level the
 * pose belongs to, the pose copies and the effect, and reset clears them together when the level
 * changes or unloads.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.network.CrimsonSkyStateS2CPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CrimsonSkyClient {
    /**
     * Half-extent of the cube drawn around the view: each face lies 16 units from the origin in
     * pose space.
     */
    private static final float SKY_CUBE_RADIUS = 16.0F;
    /**
     * Length of the cancel fade, in the same time units as now. frame gives opacity 0.5 at 2 units
     * into a cancel, and updateEffect drops the effect once 4 have passed.
     */
    private static final float CANCEL_FADE_TICKS = 4.0F;
    /**
     * Reused for every sky draw; renderSky begins it afresh each frame before filling it.
     */
    private static final BufferBuilder SKY_BUFFER = new BufferBuilder(CrimsonSkyRenderType.SKY.m_110507_());

    /**
     * The pose copies and the effect are valid only for cleanViewLevel, so the render paths
     * compare the current level against it before using them.
     */
    private static ClientLevel cleanViewLevel;
    private static Matrix4f cleanPose;
    private static Matrix3f cleanNormal;
    private static EffectState effect;

    private CrimsonSkyClient() {
    }

    /**
     * HIGHEST priority makes this run before renderSky at the same AFTER_SKY stage, so the copied
     * pose and the expiry check are current when the sky is drawn.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureCleanView(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // With no level or no f_91074_, everything is dropped, including any running effect.
        if (level == null || minecraft.f_91074_ == null) {
            reset();
            return;
        }
        // A level switch discards the old pose and effect before the new level is recorded.
        if (cleanViewLevel != level) {
            reset();
            cleanViewLevel = level;
        }
        // Copies are taken so later changes to the event's pose stack cannot alter them; later
        // passes rebuild a stack from these copies.
        cleanPose = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
        cleanNormal = new Matrix3f(event.getPoseStack().m_85850_().m_252943_());
        // Expiry is checked only here, once per sky pass, with m_46467_() plus the partial tick as
        // the current time.
        updateEffect(level.m_46467_() + event.getPartialTick());
    }

    /**
     * LOWEST priority runs this after captureCleanView at the same stage. It returns early unless
     * the capture matched the current level and an effect exists.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderSky(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || level != cleanViewLevel || cleanPose == null || cleanNormal == null || effect == null) {
            return;
        }
        // A shader that failed to load leaves sky() null, and the effect is then never drawn.
        ShaderInstance shader = CrimsonSkyShaders.sky();
        if (shader == null) {
            return;
        }

        double now = level.m_46467_() + event.getPartialTick();
        VisualFrame frame = effect.frame(now);
        PoseStack pose = cleanPoseStack();
        // The inverse comes from the rebuilt stack's matrix rather than the event's, and is sent
        // as the InverseSkyPose uniform.
        Matrix4f inverseSkyPose = new Matrix4f(pose.m_85850_().m_252922_()).invert();

        // EffectAge and EffectOpacity come from frame(now), so during a cancel the age holds still
        // while the opacity fades.
        setUniform(shader, "EffectAge", frame.age());
        setUniform(shader, "EffectOpacity", frame.opacity());
        setUniform(shader, "VisualSeed", effect.visualSeed);
        setUniform(shader, "InverseSkyPose", inverseSkyPose);
        setUniform(shader, "MoonDirection", effect.directionX, effect.directionY, effect.directionZ);
        setUniform(shader, "MoonRight", effect.rightX, effect.rightY, effect.rightZ);
        setUniform(shader, "MoonUp", effect.upX, effect.upY, effect.upZ);

        // The buffer is begun with the render type's mode and vertex format, filled with the six
        // cube faces, then uploaded at once.
        SKY_BUFFER.m_166779_(CrimsonSkyRenderType.SKY.m_173186_(), CrimsonSkyRenderType.SKY.m_110508_());
        drawSkyCube(SKY_BUFFER, pose, SKY_CUBE_RADIUS);
        drawSkyImmediately(SKY_BUFFER.m_231175_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderSceneGrade(RenderGuiEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || effect == null || level != cleanViewLevel) {
            return;
        }
        VisualFrame frame = effect.frame(level.m_46467_() + minecraft.m_91296_());
        int color = sceneGrade(frame.age(), frame.opacity());
        // A zero alpha byte would draw nothing. This happens at age 0, and again at age 60 with
        // full opacity.
        if ((color >>> 24) == 0) {
            return;
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        event.getGuiGraphics().m_280509_(0, 0, minecraft.m_91268_().m_85445_(),
                minecraft.m_91268_().m_85446_(), color);
        RenderSystem.disableBlend();
    }

    /**
     * START packets apply only when a level is loaded and matches packet.dimension(), and they
     * replace any current effect. Other stages apply only to the effect with the same sessionId,
     * so packets for an older session are ignored.
     */
    public static void updateState(CrimsonSkyStateS2CPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (packet.stage() == CrimsonSkyStateS2CPacket.Stage.START) {
            if (level == null || !level.m_46472_().m_135782_().equals(packet.dimension())) {
                return;
            }
            if (cleanViewLevel != level) {
                reset();
                cleanViewLevel = level;
            }
            effect = new EffectState(packet.sessionId(), packet.startTick(), packet.seed(),
                    packet.directionX(), packet.directionY(), packet.directionZ(),
                    packet.rightX(), packet.rightY(), packet.rightZ(),
                    packet.upX(), packet.upY(), packet.upZ());
            return;
        }

        if (effect == null || !effect.sessionId.equals(packet.sessionId())) {
            return;
        }
        if (packet.stage() == CrimsonSkyStateS2CPacket.Stage.CANCEL) {
            // Without a level, the cancel is stamped at the effect's start time, which freezes the
            // age at 0.
            double now = level == null ? effect.startTime : level.m_46467_();
            // A repeated CANCEL leaves the first cancel time and frozen age unchanged, so the fade
            // is not restarted.
            if (!effect.cancelling()) {
                effect.cancel(now, effect.age(now));
            }
        } else if (packet.stage() == CrimsonSkyStateS2CPacket.Stage.COMPLETE) {
            // COMPLETE only sets the flag; the effect still ends through the age limit of 60 in
            // updateEffect.
            effect.completed = true;
        }
    }

    private static void updateEffect(double now) {
        if (effect == null) {
            return;
        }
        // A cancelled effect ends 4 units after cancelStart. Otherwise it ends when the age,
        // clamped to 60, reaches 60, for example at now = startTime + 60.
        if (effect.cancelling() && now - effect.cancelStart >= CANCEL_FADE_TICKS) {
            effect = null;
        } else if (!effect.cancelling() && effect.age(now) >= 60.0F) {
            effect = null;
        }
    }

    /**
     * Builds a fresh stack from the copies, so drawing never touches the event's own stack.
     */
    private static PoseStack cleanPoseStack() {
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(cleanPose);
        pose.m_85850_().m_252943_().set(cleanNormal);
        return pose;
    }

    /**
     * Depth testing and depth writes are off, so the cube is not hidden by anything already drawn.
     * The finally block clears the render type's state and turns depth back on even if the upload
     * throws.
     */
    private static void drawSkyImmediately(BufferBuilder.RenderedBuffer renderedBuffer) {
        CrimsonSkyRenderType.SKY.m_110185_();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            BufferUploader.m_231202_(renderedBuffer);
        } finally {
            CrimsonSkyRenderType.SKY.m_110188_();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Builds an ARGB color from two terms. A crimson term eases up to 0.065 by age 4, holds there
     * until 8, drops to 0.045 until 13, and fades to 0 by age 60. A white pulse term in 0..1 peaks
     * at age 11, adds up to 0.085 alpha and also drives the red, green and blue values. With
     * opacity 1, age 2 gives alpha round(8.29) = 8, and age 11 gives round(33.15) = 33.
     */
    private static int sceneGrade(float age, float opacity) {
        float whitePulse = smoothPulse(age, 8.0F, 11.0F, 14.0F);
        float crimson = age < 8.0F
                ? smoothStep(Mth.m_14036_(age / 4.0F, 0.0F, 1.0F)) * 0.065F
                : (1.0F - smoothStep(Mth.m_14036_((age - 13.0F) / 47.0F, 0.0F, 1.0F))) * 0.045F;
        int red = Math.round(Mth.m_14179_(whitePulse, 188.0F, 255.0F));
        int green = Math.round(Mth.m_14179_(whitePulse, 22.0F, 242.0F));
        int blue = Math.round(Mth.m_14179_(whitePulse, 42.0F, 250.0F));
        float alpha = (crimson + whitePulse * 0.085F) * opacity;
        // Alpha is clamped to 0..255 before it is shifted into the top byte.
        return (Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255) << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Rises from 0 at start to 1 at peak, then falls back to 0 at end. With 8, 11 and 14, age 9.5
     * gives rise 0.5 and fall 1, so 0.5. The 0.001 floor avoids dividing by zero when two points
     * coincide.
     */
    private static float smoothPulse(float age, float start, float peak, float end) {
        float rise = smoothStep(Mth.m_14036_((age - start) / Math.max(0.001F, peak - start), 0.0F, 1.0F));
        float fall = 1.0F - smoothStep(Mth.m_14036_((age - peak) / Math.max(0.001F, end - peak), 0.0F, 1.0F));
        return rise * fall;
    }

    /**
     * Cubic ease 3v²-2v³ for v in 0..1: 0 maps to 0, 0.5 to 0.5 and 1 to 1.
     */
    private static float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Emits six quads of four vertices each, at plus or minus radius on every axis, all white with
     * full alpha.
     */
    private static void drawSkyCube(VertexConsumer consumer, PoseStack poseStack, float radius) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float negative = -radius;
        float positive = radius;
        face(consumer, matrix, negative, negative, negative, negative, positive, negative,
                positive, positive, negative, positive, negative, negative);
        face(consumer, matrix, positive, negative, positive, positive, positive, positive,
                negative, positive, positive, negative, negative, positive);
        face(consumer, matrix, negative, negative, positive, negative, positive, positive,
                negative, positive, negative, negative, negative, negative);
        face(consumer, matrix, positive, negative, negative, positive, positive, negative,
                positive, positive, positive, positive, negative, positive);
        face(consumer, matrix, negative, positive, negative, negative, positive, positive,
                positive, positive, positive, positive, positive, negative);
        face(consumer, matrix, negative, negative, positive, negative, negative, negative,
                positive, negative, negative, positive, negative, positive);
    }

    private static void face(VertexConsumer consumer, Matrix4f matrix, float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        vertex(consumer, matrix, ax, ay, az);
        vertex(consumer, matrix, bx, by, bz);
        vertex(consumer, matrix, cx, cy, cz);
        vertex(consumer, matrix, dx, dy, dz);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z) {
        consumer.m_252986_(matrix, x, y, z).m_6122_(255, 255, 255, 255).m_5752_();
    }

    /**
     * Each setter looks the uniform up by name and skips it when the lookup returns null, so a
     * shader lacking any of these uniforms still draws.
     */
    private static void setUniform(ShaderInstance shader, String name, float value) {
        if (shader.m_173348_(name) != null) {
            shader.m_173348_(name).m_5985_(value);
        }
    }

    private static void setUniform(ShaderInstance shader, String name, float first, float second, float third) {
        if (shader.m_173348_(name) != null) {
            shader.m_173348_(name).m_5889_(first, second, third);
        }
    }

    private static void setUniform(ShaderInstance shader, String name, Matrix4f value) {
        if (shader.m_173348_(name) != null) {
            shader.m_173348_(name).m_5679_(value);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            reset();
        }
    }

    private static void reset() {
        cleanViewLevel = null;
        cleanPose = null;
        cleanNormal = null;
        effect = null;
    }

    /**
     * Per-session effect data. The start time, the three moon vectors and the seed are fixed at
     * START; the cancel fields change at most once.
     */
    private static final class EffectState {
        private final UUID sessionId;
        private final double startTime;
        private final float directionX;
        private final float directionY;
        private final float directionZ;
        private final float rightX;
        private final float rightY;
        private final float rightZ;
        private final float upX;
        private final float upY;
        private final float upZ;
        private final float visualSeed;
        /**
         * NaN means not cancelled. cancelling() tests for it, so cancel must store a real number.
         */
        private double cancelStart = Double.NaN;
        private float frozenAge;
        private boolean completed;

        private EffectState(UUID sessionId, double startTime, long seed,
                            float directionX, float directionY, float directionZ,
                            float rightX, float rightY, float rightZ,
                            float upX, float upY, float upZ) {
            this.sessionId = sessionId;
            this.startTime = startTime;
            this.directionX = directionX;
            this.directionY = directionY;
            this.directionZ = directionZ;
            this.rightX = rightX;
            this.rightY = rightY;
            this.rightZ = rightZ;
            this.upX = upX;
            this.upY = upY;
            this.upZ = upZ;
            // Keeps the low 16 bits of the seed and scales them to 0..1: seed 0x1FFFF keeps 0xFFFF
            // and gives 1.0, while 0x10000 gives 0.0.
            this.visualSeed = (seed & 0xFFFFL) / 65535.0F;
        }

        /**
         * Time elapsed since the start, clamped to 0..60; a time before the start gives 0.
         */
        private float age(double now) {
            return (float) Math.max(0.0, Math.min(60.0, now - startTime));
        }

        private boolean cancelling() {
            return !Double.isNaN(cancelStart);
        }

        private void cancel(double now, float age) {
            this.cancelStart = now;
            this.frozenAge = age;
        }

        /**
         * Outside a cancel, the age runs on and opacity is 1. During a cancel, the age stays at
         * frozenAge and opacity eases from 1 to 0 over 4 units, reaching 0.5 at the halfway point.
         */
        private VisualFrame frame(double now) {
            if (!cancelling()) {
                return new VisualFrame(age(now), 1.0F);
            }
            float progress = Mth.m_14036_((float) ((now - cancelStart) / CANCEL_FADE_TICKS), 0.0F, 1.0F);
            return new VisualFrame(frozenAge, 1.0F - smoothStep(progress));
        }
    }

    private record VisualFrame(float age, float opacity) {
    }
}
