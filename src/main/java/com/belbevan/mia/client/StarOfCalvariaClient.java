/*
 * Draws a client-side spell effect from server state packets: update stores one Visual per owner,
 * and Forge render and GUI events draw it. At the AFTER_SKY stage captureCleanView copies the view
 * matrices at highest priority, then renderSky draws one shader cube per visual from that copy. At
 * AFTER_LEVEL renderWorld draws walls, streaks, orbs and ground marks into batched buffers. A
 * white screen flash and a closing finish wipe are drawn either by the GUI event or, when the
 * hidden-GUI flag is set, in clip space from renderWorld. Visuals are pruned 18 ticks after fading
 * starts, and all static state is cleared by reset on a level change or from unload.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.network.StarOfCalvariaStateS2CPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Subscribed on the Forge bus for the client side only, so the static handlers below fire for
 * render, GUI and level events.
 */
@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StarOfCalvariaClient {
    /**
     * Half edge length of the cube drawSkyCube builds around the view origin for each sky pass.
     */
    private static final float SKY_CUBE_RADIUS = 16.0f;
    /**
     * Ticks over which skyCenter eases the sky focus from the release point to the target once
     * channeling starts; at age 5 the smoothed progress is smoothStep(0.5) = 0.5.
     */
    private static final float RELEASE_CENTER_TRANSITION = 10.0f;
    /**
     * Ticks over which opacity falls from 1 to 0 after beginFade; 4 ticks in it is 1 -
     * smoothStep(0.5) = 0.5.
     */
    private static final float WORLD_FADE_TICKS = 8.0f;
    /**
     * Fade age at which finished turns true and prune drops the visual; it equals the 7-tick hold
     * plus 11-tick fall written into overlayState, so the finish overlay reaches zero just as the
     * visual is removed.
     */
    private static final float FINISH_TICKS = 18.0f;
    /**
     * Ticks for the finish wipe to close from the middle of the screen to full cover, counted from
     * fadeStart.
     */
    private static final float FINISH_WIPE_TICKS = 5.0f;
    private static final float FINISH_HOLD_TICKS = 7.0f;
    /**
     * Minimum ticks between rebuilds of a Visual's boundary, lit-face and top-surface caches in
     * refreshBoundaries.
     */
    private static final int BOUNDARY_REFRESH_TICKS = 20;
    /**
     * Reused for every sky pass: renderSky restarts it with the SKY mode and format, fills one
     * cube and hands the result straight to drawSkyImmediately.
     */
    private static final BufferBuilder SKY_BUFFER = new BufferBuilder(StarOfCalvariaRenderType.SKY.m_110507_());
    /**
     * Reused by renderHiddenGuiOverlay with the same restart, fill and immediate draw pattern as
     * SKY_BUFFER.
     */
    private static final BufferBuilder FINISH_BUFFER = new BufferBuilder(StarOfCalvariaRenderType.FINISH.m_110507_());
    /**
     * Each of the five world layers has its own builder, so every visual in a frame writes into
     * one shared buffer per type; the larger capacities hold the many quads of walls, streaks and
     * orbs.
     */
    private static final MultiBufferSource.BufferSource WORLD_BUFFERS = MultiBufferSource.m_109900_(
            Map.of(
                    StarOfCalvariaRenderType.OUTER, new BufferBuilder(65536),
                    StarOfCalvariaRenderType.INNER, new BufferBuilder(65536),
                    StarOfCalvariaRenderType.CORE, new BufferBuilder(65536),
                    StarOfCalvariaRenderType.DARK, new BufferBuilder(32768),
                    StarOfCalvariaRenderType.ORB, new BufferBuilder(65536)
            ),
            new BufferBuilder(256));
    /**
     * One visual per owner UUID; a new non-CLEAR packet replaces the owner's entry outright,
     * discarding its fade state and cached samples.
     */
    private static final Map<UUID, Visual> VISUALS = new HashMap<>();

    /**
     * View pose copied at AFTER_SKY; renderSky and renderWorld rebuild their PoseStack from it via
     * cleanPoseStack rather than from the event's own stack.
     */
    private static final Matrix4f CLEAN_VIEW_POSE = new Matrix4f();
    private static final Matrix3f CLEAN_VIEW_NORMAL = new Matrix3f();
    /**
     * Level the captured matrices belong to; renders for any other level are skipped until
     * captureCleanView runs for it.
     */
    private static ClientLevel cleanViewLevel;
    /**
     * False after reset until the next capture, so no render runs with the identity matrices the
     * fields start with.
     */
    private static boolean hasCleanView;

    private StarOfCalvariaClient() {
    }

    /**
     * Handles one state packet. CLEAR only starts the fade, and only when its castId matches the
     * stored visual, so a late CLEAR from an earlier cast leaves a newer one alone; other stages
     * are stored only when a client level exists and its dimension key equals the packet's.
     */
    public static void update(StarOfCalvariaStateS2CPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        Visual existing = VISUALS.get(packet.ownerId());
        if (packet.stage() == StarOfCalvariaStateS2CPacket.Stage.CLEAR) {
            if (existing != null && existing.packet.castId().equals(packet.castId())) {
                // beginFade keeps the first start time, so repeated CLEAR packets never restart
                // the fade.
                existing.beginFade(level == null ? 0.0 : level.m_46467_());
            }
            return;
        }
        if (level == null || !level.m_46472_().m_135782_().equals(packet.dimension())) {
            return;
        }
        // A fresh Visual resets fadeStart to NaN and empties the caches, which refreshBoundaries
        // rebuilds on its first call.
        VISUALS.put(packet.ownerId(), new Visual(packet));
    }

    /**
     * Runs at HIGHEST priority on AFTER_SKY, so the copy is taken before lower-priority handlers
     * of the same event, renderSky among them. It also detects level changes: a missing or
     * different level triggers reset, dropping every stored visual.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureCleanView(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            reset();
            return;
        }
        if (cleanViewLevel != level) {
            reset();
            cleanViewLevel = level;
        }
        // The matrices are copied into the static fields with set rather than kept by reference,
        // so later changes to the event's stack don't reach them.
        CLEAN_VIEW_POSE.set(event.getPoseStack().m_85850_().m_252922_());
        CLEAN_VIEW_NORMAL.set(event.getPoseStack().m_85850_().m_252943_());
        hasCleanView = true;
    }

    /**
     * Draws one full cube per visible visual with the sky shader, each pass with its own uniforms;
     * it does nothing without the shader, without a capture for this level, or with no visuals.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderSky(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || level != cleanViewLevel || !hasCleanView || VISUALS.isEmpty()) {
            return;
        }
        ShaderInstance shader = StarOfCalvariaShaders.sky();
        if (shader == null) {
            return;
        }
        // now is fractional, the tick value plus the partial tick, so shader time and fades move
        // smoothly between ticks.
        double now = level.m_46467_() + event.getPartialTick();
        // Pruning first keeps finished and other-dimension visuals out of this loop.
        prune(level, now);
        Camera camera = event.getCamera();
        PoseStack pose = cleanPoseStack();
        // The pose is the same for every visual in this pass, so its inverse is computed once and
        // passed to each draw as InverseSkyPose.
        Matrix4f inverseSkyPose = new Matrix4f(pose.m_85850_().m_252922_()).invert();
        for (Visual visual : VISUALS.values()) {
            if (!visual.inDimension(level) || visual.opacity(now) <= 0.0f) {
                continue;
            }
            Vec3 center = visual.skyCenter(level, event.getPartialTick(), now);
            if (center == null) {
                continue;
            }
            // The focus point sits 32 above level.m_151558_(), the same height renderBlade uses
            // for the blade top, so the sky focus lines up with where the blade begins.
            double skyY = level.m_151558_() + 32.0;
            Vec3 focus = new Vec3(center.f_82479_, skyY, center.f_82481_).m_82546_(camera.m_90583_());
            // A near-zero offset gives no usable FocusDirection, so that visual is skipped for
            // this frame.
            if (focus.m_82556_() < 0.001) {
                continue;
            }
            focus = focus.m_82541_();
            // Uniforms must be set before the cube is uploaded; each visual overwrites the
            // previous one's values, which is why the draw happens inside the loop.
            setUniform(shader, "GameTime", (float) now);
            setUniform(shader, "PreparationProgress", visual.preparationProgress(now));
            setUniform(shader, "ChannelAge", visual.channelAge(now));
            setUniform(shader, "EffectOpacity", visual.opacity(now));
            setUniform(shader, "VisualSeed", visual.seed());
            setUniform(shader, "StarCount", visual.starCount());
            setUniform(shader, "InverseSkyPose", inverseSkyPose);
            setUniform(shader, "FocusDirection", (float) focus.f_82479_, (float) focus.f_82480_, (float) focus.f_82481_);
            setUniform2(shader, "ArrayAxis", visual.packet.axisX(), visual.packet.axisZ());
            // The builder is restarted every iteration and the cube is drawn at once, so the
            // shared builder is free again for the next visual.
            SKY_BUFFER.m_166779_(StarOfCalvariaRenderType.SKY.m_173186_(), StarOfCalvariaRenderType.SKY.m_110508_());
            drawSkyCube(SKY_BUFFER, pose, SKY_CUBE_RADIUS);
            drawSkyImmediately(SKY_BUFFER.m_231175_());
        }
    }

    /**
     * Draws blade geometry for channeling visuals at least 12 ticks into channeling. All visuals
     * write into the same five consumers and each type's batch is handled once after the loop; the
     * orb consumer is requested only when the orb shader exists, and renderBlade skips orbs when
     * it is null.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderWorld(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || level != cleanViewLevel || !hasCleanView || VISUALS.isEmpty()) {
            return;
        }
        double now = level.m_46467_() + event.getPartialTick();
        prune(level, now);
        Camera renderCamera = event.getCamera();
        Vec3 camera = renderCamera.m_90583_();
        // The camera vector is negated to serve as the billboard's right direction in drawOrb;
        // cameraUp is used as given.
        Vec3 cameraRight = new Vec3(renderCamera.m_252775_()).m_82490_(-1.0);
        Vec3 cameraUp = new Vec3(renderCamera.m_253028_());
        PoseStack pose = cleanPoseStack();
        VertexConsumer outer = WORLD_BUFFERS.m_6299_(StarOfCalvariaRenderType.OUTER);
        VertexConsumer inner = WORLD_BUFFERS.m_6299_(StarOfCalvariaRenderType.INNER);
        VertexConsumer core = WORLD_BUFFERS.m_6299_(StarOfCalvariaRenderType.CORE);
        VertexConsumer dark = WORLD_BUFFERS.m_6299_(StarOfCalvariaRenderType.DARK);
        VertexConsumer orb = StarOfCalvariaShaders.orb() == null ? null : WORLD_BUFFERS.m_6299_(StarOfCalvariaRenderType.ORB);
        for (Visual visual : VISUALS.values()) {
            if (!visual.inDimension(level) || visual.packet.stage() != StarOfCalvariaStateS2CPacket.Stage.CHANNELING) {
                continue;
            }
            float age = visual.channelAge(now);
            float opacity = visual.opacity(now);
            // Before age 12 renderBlade's descent ramp has not begun, so nothing would be drawn.
            if (age < 12.0f || opacity <= 0.0f) {
                continue;
            }
            // now is truncated to whole ticks for the interval check; the call returns early
            // unless 20 ticks have passed since the last rebuild.
            visual.refreshBoundaries(level, (long) now);
            renderBlade(visual, level, camera, cameraRight, cameraUp, pose.m_85850_().m_252922_(), outer, inner, core, dark, orb, now, age, opacity);
        }
        // m_109912_ is called per type only after every visual has written, in the fixed order
        // OUTER, INNER, CORE, DARK, then ORB.
        WORLD_BUFFERS.m_109912_(StarOfCalvariaRenderType.OUTER);
        WORLD_BUFFERS.m_109912_(StarOfCalvariaRenderType.INNER);
        WORLD_BUFFERS.m_109912_(StarOfCalvariaRenderType.CORE);
        WORLD_BUFFERS.m_109912_(StarOfCalvariaRenderType.DARK);
        if (orb != null) {
            WORLD_BUFFERS.m_109912_(StarOfCalvariaRenderType.ORB);
        }
        // renderStrikeFlash returns early when this flag is set, so the overlay is drawn here in
        // clip space instead; the flag selects exactly one of the two paths.
        if (minecraft.f_91066_.f_92062_) {
            renderHiddenGuiOverlay(level, now, renderCamera.m_90583_());
        }
    }

    /**
     * GUI path for the screen overlay: builds the same OverlayState as the clip-space path, using
     * the game renderer's camera position, and draws it with GuiGraphics before the GUI. It needs
     * minecraft.f_91074_ non-null and skips when the hidden-GUI flag is set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderStrikeFlash(RenderGuiEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || VISUALS.isEmpty()) {
            return;
        }
        double now = level.m_46467_() + minecraft.m_91296_();
        OverlayState overlay = overlayState(level, now, minecraft.f_91063_.m_109153_().m_90583_());
        drawGuiOverlay(event, overlay);
    }

    /**
     * Merges all channeling visuals in this dimension into one overlay. strikeStrength is the
     * largest flash value; the finish part comes from the fading visual whose fade times distance
     * fade is strongest. Visuals not channeling are skipped entirely, even if fading.
     */
    private static OverlayState overlayState(ClientLevel level, double now, Vec3 camera) {
        float strongest = 0.0f;
        Visual finishVisual = null;
        float finishStrength = 0.0f;
        for (Visual visual : VISUALS.values()) {
            if (!visual.inDimension(level) || visual.packet.stage() != StarOfCalvariaStateS2CPacket.Stage.CHANNELING) {
                continue;
            }
            float age = visual.channelAge(now);
            // The flash rises over ages 17 to 20 and falls over 20 to 24; at age 18.5 rise is
            // smoothStep(0.5) = 0.5 and fall is still 1.
            float rise = smoothStep(Mth.m_14036_((age - 17.0f) / 3.0f, 0.0f, 1.0f));
            float fall = 1.0f - smoothStep(Mth.m_14036_((age - 20.0f) / 4.0f, 0.0f, 1.0f));
            float distance = visual.viewerDistance(camera);
            // Full within 32 blocks of the blade segment, half at 80 blocks, none from 128 on,
            // using viewerDistance.
            float distanceFade = 1.0f - smoothStep(Mth.m_14036_((distance - 32.0f) / 96.0f, 0.0f, 1.0f));
            strongest = Math.max(strongest, rise * fall * distanceFade * visual.opacity(now));
            if (visual.isFading()) {
                float finishAge = visual.fadeAge(now);
                // The finish holds at 1 for 7 ticks after fading starts, then falls over 11 more;
                // at 12.5 ticks the input is 0.5, so fade is 0.5.
                float fade = finishAge <= 7.0f ? 1.0f : 1.0f - smoothStep(Mth.m_14036_((finishAge - 7.0f) / 11.0f, 0.0f, 1.0f));
                float candidate = fade * distanceFade;
                if (candidate > finishStrength) {
                    finishStrength = candidate;
                    finishVisual = visual;
                }
            }
        }
        // With no fading visual only the flash remains, and the zero finishStrength makes
        // drawGuiOverlay skip the wipe.
        if (finishVisual == null) {
            return new OverlayState(strongest, 0.0f, 0.0f, 0.0f);
        }
        // Progress uses only the chosen visual's fade age: 0 at fadeStart, 0.5 at 2.5 ticks, 1
        // from 5 ticks on.
        float wipe = smoothStep(Mth.m_14036_(finishVisual.fadeAge(now) / FINISH_WIPE_TICKS, 0.0f, 1.0f));
        return new OverlayState(strongest, wipe, finishStrength, finishVisual.seed());
    }

    private static void drawGuiOverlay(RenderGuiEvent.Pre event, OverlayState overlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Flash alpha tops out at 42 of 255, so strength 0.5 gives 21; the low bits give RGB 226,
        // 248, 255, the same colour as the clip-space flash.
        int alpha = Mth.m_14045_(Math.round(overlay.strikeStrength * 42.0f), 0, 42);
        if (alpha > 0) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            event.getGuiGraphics().m_280509_(0, 0, minecraft.m_91268_().m_85445_(),
                    minecraft.m_91268_().m_85446_(), (alpha << 24) | 0x00E2_F8FF);
            RenderSystem.disableBlend();
        }
        // Strengths below 0.001 would round to alpha 0 in drawFinishWipe anyway.
        if (overlay.finishStrength > 0.001f) {
            drawFinishWipe(event, overlay.wipeProgress, overlay.finishStrength, overlay.seed);
        }
    }

    /**
     * Clip-space copy of the GUI overlay: quads with positions from -1 to 1 go into FINISH_BUFFER
     * and are drawn immediately. It needs the finish shader, and returns before starting the
     * builder when both alphas round to 0.
     */
    private static void renderHiddenGuiOverlay(ClientLevel level, double now, Vec3 camera) {
        if (StarOfCalvariaShaders.finish() == null) {
            return;
        }
        OverlayState overlay = overlayState(level, now, camera);
        int strikeAlpha = Mth.m_14045_(Math.round(overlay.strikeStrength * 42.0f), 0, 42);
        int finishAlpha = Mth.m_14045_(Math.round(overlay.finishStrength * 255.0f), 0, 255);
        if (strikeAlpha <= 0 && finishAlpha <= 0) {
            return;
        }
        FINISH_BUFFER.m_166779_(StarOfCalvariaRenderType.FINISH.m_173186_(), StarOfCalvariaRenderType.FINISH.m_110508_());
        if (strikeAlpha > 0) {
            // Covers the whole of clip space, -1 to 1 on both axes, with the flash colour.
            drawClipRectangle(FINISH_BUFFER, -1.0f, -1.0f, 1.0f, 1.0f, 226, 248, 255, strikeAlpha);
        }
        if (finishAlpha > 0) {
            drawClipFinishWipe(FINISH_BUFFER, overlay.wipeProgress, overlay.seed, finishAlpha);
        }
        drawFinishImmediately(FINISH_BUFFER.m_231175_());
    }

    /**
     * Builds the wipe as 96 vertical strips in clip space, each from -lowerReach up to upperReach,
     * so white closes in from the centre line toward top and bottom; from progress 0.999 one full
     * rectangle replaces the strips.
     */
    private static void drawClipFinishWipe(VertexConsumer consumer, float progress, float seed, int alpha) {
        if (progress >= 0.999f) {
            drawClipRectangle(consumer, -1.0f, -1.0f, 1.0f, 1.0f, 255, 255, 255, alpha);
            return;
        }
        int columns = 96;
        // 4p(1-p) is 0 at the start and end and 1 at p = 0.5, so the edge is ragged only mid-wipe
        // and the strips start and finish level.
        double irregularity = 4.0 * progress * (1.0 - progress);
        for (int column = 0; column < columns; column++) {
            float x0 = -1.0f + 2.0f * column / columns;
            // Each strip overlaps its right neighbour by 0.002 so no hairline gaps show between
            // adjacent quads.
            float x1 = -1.0f + 2.0f * (column + 1) / columns + 0.002f;
            // The lower edge's noise is offset by 41.3 so the two edges differ, and the seed
            // shifts the pattern per visual. With noise within ±0.5 and scale 0.24, an edge strays
            // up to 0.12 of the half-height, matching the GUI path's 0.06 of full screen height.
            double upperNoise = smoothNoise(column * 0.37 + seed * 97.0) - 0.5;
            double lowerNoise = smoothNoise(column * 0.37 + seed * 97.0 + 41.3) - 0.5;
            float upperReach = (float) Mth.m_14008_(progress + upperNoise * 0.24 * irregularity, 0.0, 1.0);
            float lowerReach = (float) Mth.m_14008_(progress + lowerNoise * 0.24 * irregularity, 0.0, 1.0);
            // Both reaches clamp at 0, so a sum of 0 means an empty strip.
            if (upperReach + lowerReach <= 0.0f) {
                continue;
            }
            drawClipRectangle(consumer, x0, -lowerReach, x1, upperReach, 255, 255, 255, alpha);
        }
    }

    /**
     * Writes the four corners straight to the consumer with no pose matrix, unlike vertex(), so
     * the coordinates stand in clip space as given.
     */
    private static void drawClipRectangle(VertexConsumer consumer, float x0, float y0, float x1, float y1,
                                          int red, int green, int blue, int alpha) {
        consumer.m_5483_(x0, y0, 0.0).m_6122_(red, green, blue, alpha).m_5752_();
        consumer.m_5483_(x1, y0, 0.0).m_6122_(red, green, blue, alpha).m_5752_();
        consumer.m_5483_(x1, y1, 0.0).m_6122_(red, green, blue, alpha).m_5752_();
        consumer.m_5483_(x0, y1, 0.0).m_6122_(red, green, blue, alpha).m_5752_();
    }

    /**
     * Pixel version of drawClipFinishWipe with the same 96 columns, noise and irregularity,
     * reaches measured in pixels from the middle row. y0 rounds down and y1 up so partial pixels
     * are covered, and blending is enabled only for these fills.
     */
    private static void drawFinishWipe(RenderGuiEvent.Pre event, float progress, float strength, float seed) {
        Minecraft minecraft = Minecraft.m_91087_();
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        int alpha = Mth.m_14045_(Math.round(strength * 255.0f), 0, 255);
        if (alpha <= 0) {
            return;
        }
        int color = (alpha << 24) | 0x00FF_FFFF;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        if (progress >= 0.999f) {
            event.getGuiGraphics().m_280509_(0, 0, width, height, color);
        } else {
            int columns = 96;
            double halfHeight = height * 0.5;
            double irregularity = 4.0 * progress * (1.0 - progress);
            for (int column = 0; column < columns; column++) {
                // Integer division spreads the remainder across columns; width 1000 gives columns
                // 10 or 11 pixels wide, each drawn one pixel wider to overlap the next.
                int x0 = column * width / columns;
                int x1 = (column + 1) * width / columns + 1;
                double upperNoise = smoothNoise(column * 0.37 + seed * 97.0) - 0.5;
                double lowerNoise = smoothNoise(column * 0.37 + seed * 97.0 + 41.3) - 0.5;
                // Reaches clamp to 0..halfHeight, so a column never runs past the screen edge or
                // crosses the middle the wrong way.
                double upperReach = Mth.m_14008_(progress * halfHeight + upperNoise * height * 0.12 * irregularity, 0.0, halfHeight);
                double lowerReach = Mth.m_14008_(progress * halfHeight + lowerNoise * height * 0.12 * irregularity, 0.0, halfHeight);
                int y0 = Mth.m_14107_(halfHeight - upperReach);
                int y1 = Mth.m_14165_(halfHeight + lowerReach);
                if (y1 > y0) {
                    event.getGuiGraphics().m_280509_(x0, y0, x1, y1, color);
                }
            }
        }
        RenderSystem.disableBlend();
    }

    /**
     * Draws one visual's blade: three nested walls, speed lines and optional orbs during descent,
     * plus ground glow, surface streaks and contact marks once landed. The bottom eases from top
     * down to targetY over ages 12 to 20; at age 16 it is halfway.
     */
    private static void renderBlade(Visual visual, ClientLevel level, Vec3 camera, Vec3 cameraRight, Vec3 cameraUp, Matrix4f matrix,
                                    VertexConsumer outer, VertexConsumer inner, VertexConsumer core, VertexConsumer dark,
                                    VertexConsumer orb, double now, float age, float opacity) {
        StarOfCalvariaStateS2CPacket packet = visual.packet;
        double top = level.m_151558_() + 32.0;
        float descent = smoothStep(Mth.m_14036_((age - 12.0f) / 8.0f, 0.0f, 1.0f));
        double bottom = Mth.m_14139_(descent, top, packet.targetY());
        // At the very start of descent the blade is under 0.05 tall and nothing is drawn.
        if (top - bottom < 0.05) {
            return;
        }
        // axis runs along the blade; normal is axis turned a quarter turn about the vertical, so
        // axis (1,0,0) gives normal (0,0,1).
        Vec3 axis = new Vec3(packet.axisX(), 0.0, packet.axisZ()).m_82541_();
        Vec3 normal = new Vec3(-axis.f_82481_, 0.0, axis.f_82479_);
        Vec3 center = new Vec3(packet.targetX(), 0.0, packet.targetZ());
        // widthChunks 4 gives 32, so the blade spans 64 blocks centred on the target.
        double halfLength = packet.widthChunks() * 8.0;

        // Walls nest from a wide faint shell at half thickness 4 with alpha 56, through 1.65, to a
        // thin white core at 0.48 with alpha 226, each scaled by opacity.
        drawWall(matrix, outer, camera, center, axis, normal, halfLength, 4.0, bottom, top, 48, 166, 255, Math.round(56.0f * opacity));
        drawWall(matrix, inner, camera, center, axis, normal, halfLength, 1.65, bottom, top, 72, 220, 255, Math.round(104.0f * opacity));
        drawWall(matrix, core, camera, center, axis, normal, halfLength, 0.48, bottom, top, 255, 255, 255, Math.round(226.0f * opacity));
        renderSpeedLines(visual, matrix, core, dark, camera, center, axis, normal, halfLength, bottom, top, now, opacity);
        if (orb != null) {
            renderAirOrbs(visual, matrix, orb, camera, cameraRight, cameraUp, center, axis, normal, halfLength, bottom, top, now, opacity);
        }

        // Ground effects wait until descent is practically complete, since they use surfaces
        // sampled around targetY.
        if (descent >= 0.999f) {
            renderIllumination(visual.litSurfaces, matrix, outer, camera, opacity);
            renderSurfaceSpeedLines(visual, matrix, core, camera, center, axis, normal, halfLength, now, opacity);
            renderBoundaries(visual.boundaries, matrix, inner, core, camera, axis, normal, now, opacity);
        }
    }

    /**
     * Draws vertical streaks on both faces of the core wall. Light streaks loop from top to bottom
     * over the full blade height; dark streaks loop within the lowest 28 blocks. Each index's
     * position, speed, length and width come from hash, so the pattern is stable across frames and
     * moves only with now.
     */
    private static void renderSpeedLines(Visual visual, Matrix4f matrix, VertexConsumer light, VertexConsumer dark,
                                         Vec3 camera, Vec3 center, Vec3 axis, Vec3 normal, double halfLength,
                                         double bottom, double top, double now, float opacity) {
        double height = top - bottom;
        // At least 96; halfLength 32 gives 128.
        int lightLineCount = Math.max(96, Mth.m_14165_(halfLength * 4.0));
        for (int index = 0; index < lightLineCount; index++) {
            double along = (hash(index * 3.17 + visual.seed()) * 2.0 - 1.0) * halfLength;
            // Each streak travels 0.025 to 0.06 of the height per tick, so one pass takes about 17
            // to 40 ticks.
            double cycle = fract(hash(index * 7.31) + now * (0.025 + hash(index * 1.73) * 0.035));
            double yTop = top - cycle * height;
            double length = 8.0 + hash(index * 5.91) * 32.0;
            double yBottom = Math.max(bottom, yTop - length);
            // yTop never exceeds top because cycle is at least 0; a streak whose head has reached
            // the bottom is skipped.
            if (yTop <= bottom || yBottom >= top) {
                continue;
            }
            double width = 0.015 + hash(index * 11.7) * 0.035;
            int alpha = Math.round((44.0f + (float) hash(index * 2.9) * 96.0f) * opacity);
            Vec3 lineCenter = center.m_82549_(axis.m_82490_(along));
            // Offset 0.51 places the streaks just outside the core wall's 0.48 half thickness.
            drawVerticalRibbon(matrix, light, camera, lineCenter.m_82549_(normal.m_82490_(0.51)), axis, width, yBottom, Math.min(top, yTop), 224, 250, 255, alpha);
            drawVerticalRibbon(matrix, light, camera, lineCenter.m_82546_(normal.m_82490_(0.51)), axis, width, yBottom, Math.min(top, yTop), 224, 250, 255, alpha);
        }
        // All dark streaks share the speed 0.065 per tick, so each loops in about 15 ticks.
        double darkHeight = Math.min(28.0, height);
        // At least 36; halfLength 32 gives 48.
        int darkLineCount = Math.max(36, Mth.m_14165_(halfLength * 1.5));
        for (int index = 0; index < darkLineCount; index++) {
            double along = (hash(index * 9.13 + 4.0) * 2.0 - 1.0) * halfLength;
            double cycle = fract(hash(index * 4.21) + now * 0.065);
            double yTop = bottom + darkHeight * (1.0 - cycle);
            double yBottom = Math.max(bottom, yTop - 3.0 - hash(index) * 11.0);
            Vec3 lineCenter = center.m_82549_(axis.m_82490_(along));
            double width = 0.018 + hash(index * 8.37) * 0.032;
            drawVerticalRibbon(matrix, dark, camera, lineCenter.m_82549_(normal.m_82490_(0.5)), axis, width, yBottom, yTop, 8, 12, 24, Math.round(105.0f * opacity));
            drawVerticalRibbon(matrix, dark, camera, lineCenter.m_82546_(normal.m_82490_(0.5)), axis, width, yBottom, yTop, 8, 12, 24, Math.round(105.0f * opacity));
        }
    }

    /**
     * Lit faces use the outer wall's consumer; a full-strength face reaches alpha 52 at full
     * opacity, a half-strength face 26.
     */
    private static void renderIllumination(List<LitSurface> surfaces, Matrix4f matrix, VertexConsumer glow, Vec3 camera, float opacity) {
        for (LitSurface surface : surfaces) {
            float strength = surface.strength;
            int alpha = Math.round(52.0f * strength * opacity);
            drawLitFace(matrix, glow, camera, surface.position, surface.face, 64, 214, 255, alpha);
        }
    }

    /**
     * Draws camera-facing orbs beside the lowest 28 blocks of the blade that drift outward from
     * 0.6 to 20 blocks as their phase loops, fading in and out over each loop. Count scales with
     * width, clamped to 192..384: widthChunks 4 gives 192, 6 gives 288.
     */
    private static void renderAirOrbs(Visual visual, Matrix4f matrix, VertexConsumer consumer, Vec3 camera,
                                      Vec3 cameraRight, Vec3 cameraUp, Vec3 center, Vec3 axis, Vec3 normal,
                                      double halfLength, double bottom, double top, double now, float opacity) {
        double height = Math.min(28.0, top - bottom);
        // A blade under 0.05 tall leaves no band for orbs.
        if (height <= 0.05) {
            return;
        }
        int count = Mth.m_14045_(Math.round(visual.packet.widthChunks() * 48.0f), 192, 384);
        for (int index = 0; index < count; index++) {
            double seed = index * 7.31 + visual.seed() * 193.0;
            double speed = 0.010 + hash(seed + 3.7) * 0.018;
            double phase = fract(hash(seed + 9.1) + now * speed);
            // Each orb takes one side of the wall from its hash.
            int side = hash(seed + 12.3) < 0.5 ? -1 : 1;
            double along = (hash(seed + 17.9) * 2.0 - 1.0) * halfLength;
            // Sways along the axis by up to 0.45 blocks.
            along += Math.sin(now * 0.045 + seed) * 0.45;
            double depth = 0.6 + phase * 19.4;
            double y = bottom + hash(seed + 23.5) * height + Math.sin(now * 0.07 + seed * 1.7) * 0.55;
            // Clamped after the vertical sway so orbs stay inside the band above the blade bottom.
            y = Mth.m_14008_(y, bottom + 0.05, bottom + height);
            Vec3 position = center.m_82549_(axis.m_82490_(along))
                    .m_82549_(normal.m_82490_(depth * side))
                    .m_82520_(0.0, y, 0.0);
            float lifeFade = Mth.m_14031_((float) (Math.PI * phase));
            float radius = 0.060f + (float) hash(seed + 29.7) * 0.190f;
            int alpha = Math.round((48.0f + (float) hash(seed + 31.1) * 92.0f) * lifeFade * opacity);
            // Orbs whose alpha rounds to 1 or less are not emitted.
            if (alpha <= 1) {
                continue;
            }
            drawOrb(matrix, consumer, camera, cameraRight, cameraUp, position, radius, alpha);
        }
    }

    /**
     * Draws ground streaks on both sides of the blade that run outward from 0.45 to 10 blocks,
     * split into short segments that each follow the cached top surface at their midpoint.
     * Segments over columns with no cached surface are left out, so a streak breaks where no
     * surface was sampled.
     */
    private static void renderSurfaceSpeedLines(Visual visual, Matrix4f matrix, VertexConsumer light, Vec3 camera,
                                                Vec3 center, Vec3 axis, Vec3 normal, double halfLength,
                                                double now, float opacity) {
        // At least 48 lanes; halfLength 32 gives ceil(51.2) = 52, each drawn on both sides.
        int laneCount = Math.max(48, Mth.m_14165_(halfLength * 1.6));
        for (int lane = 0; lane < laneCount; lane++) {
            for (int side = -1; side <= 1; side += 2) {
                double seed = lane * 13.17 + side * 31.9 + visual.seed() * 151.0;
                double along = (hash(seed + 2.3) * 2.0 - 1.0) * halfLength;
                double speed = 0.010 + hash(seed + 5.1) * 0.018;
                double phase = fract(hash(seed + 8.7) + now * speed);
                double head = 0.45 + phase * 9.55;
                double length = 2.20 + hash(seed + 11.9) * 4.80;
                // The tail stays at least 0.30 from the blade even while the head is nearer than
                // the streak's length.
                double tail = Math.max(0.30, head - length);
                // Fades in over the first 10 percent of the loop and out over the last 14 percent,
                // so streaks don't appear or vanish abruptly.
                float cycleFade = smoothStep(Mth.m_14036_((float) (phase / 0.10), 0.0f, 1.0f))
                        * (1.0f - smoothStep(Mth.m_14036_((float) ((phase - 0.86) / 0.14), 0.0f, 1.0f)));
                double halfWidth = 0.022 + hash(seed + 16.3) * 0.050;
                int baseAlpha = Math.round((94.0f + (float) hash(seed + 19.7) * 78.0f) * cycleFade * opacity);
                // Segments step 0.65 but span up to 0.68, overlapping by 0.03; the last one is cut
                // off at head.
                for (double distance = tail; distance < head; distance += 0.65) {
                    double endDistance = Math.min(head, distance + 0.68);
                    double middle = (distance + endDistance) * 0.5;
                    double x = center.f_82479_ + axis.f_82479_ * along + normal.f_82479_ * middle * side;
                    double z = center.f_82481_ + axis.f_82481_ * along + normal.f_82481_ * middle * side;
                    // topSurfaces is filled by refreshIllumination, which renderWorld reaches
                    // through refreshBoundaries before calling renderBlade.
                    BlockPos surface = visual.surfaceAt(x, z);
                    if (surface == null) {
                        continue;
                    }
                    // segment runs from 0 at the tail toward 1 at the head and feeds the alpha
                    // ramp, dimming the tail.
                    float segment = (float) ((middle - tail) / Math.max(0.01, head - tail));
                    int alpha = Math.round(baseAlpha * Mth.m_14179_(segment, 0.55f, 1.0f));
                    // 1.016 above the block's y puts the ribbon 0.016 over its top face, above
                    // drawLitFace's 0.008 lift, so it lies over the glow.
                    drawGroundRibbon(matrix, light, camera, center, axis, normal, along, distance, endDistance,
                            side, surface.m_123342_() + 1.016, halfWidth, 235, 252, 255, alpha);
                }
            }
        }
    }

    /**
     * Marks each boundary point with a contact foot and jagged teeth reaching out on both sides of
     * the wall. Primary points get strength 1, three teeth and longer reach; secondary ones 0.42,
     * two teeth and shorter reach. Tooth length and brightness pulse with a blend of per-tooth
     * noise and noise from the point's position, so neighbouring points move together.
     */
    private static void renderBoundaries(List<BoundaryPoint> points, Matrix4f matrix, VertexConsumer glow,
                                         VertexConsumer core, Vec3 camera, Vec3 axis, Vec3 normal,
                                         double now, float opacity) {
        for (BoundaryPoint point : points) {
            float strength = point.primary ? 1.0f : 0.42f;
            // Lifted 0.012 above the block top, over the 0.008 lift of the lit faces.
            Vec3 base = point.position.m_82520_(0.0, 0.012, 0.0);
            drawContactFoot(matrix, core, camera, base, axis, normal, point.primary, strength, opacity);
            int toothCount = point.primary ? 3 : 2;
            for (int tooth = 0; tooth < toothCount; tooth++) {
                // The packed position long is scaled down so the seed stays in a modest range
                // before entering hash.
                double seed = point.hash * 0.000013 + tooth * 19.37;
                double jitter = (hash(seed + 2.1) * 2.0 - 1.0) * (point.primary ? 0.42 : 0.42);
                double width = (point.primary ? 0.045 : 0.035) + hash(seed + 7.3) * (point.primary ? 0.070 : 0.045);
                // Primary teeth reach 3 to 10 blocks before scaling, secondary 1.5 to 5.
                double baseReach = (point.primary ? 3.0 : 1.5) + hash(seed + 13.9) * (point.primary ? 7.0 : 3.5);
                double speed = 0.070 + hash(seed + 17.1) * 0.090;
                double localMotion = smoothNoise(seed + now * speed);
                double clusterMotion = smoothNoise(point.position.f_82479_ * 0.11 + point.position.f_82481_ * 0.07 + now * 0.09);
                double motion = localMotion * 0.70 + clusterMotion * 0.30;
                // motion lies in 0..1, so the primary scale runs 0.55 to 1.35 and the secondary
                // 0.70 to 1.15; a primary base of 6 with motion 0.5 reaches 5.7.
                double reachScale = point.primary ? 0.55 + motion * 0.80 : 0.70 + motion * 0.45;
                double reach = baseReach * reachScale;
                float motionAlpha = (float) (0.80 + motion * 0.20);
                Vec3 toothBase = base.m_82549_(axis.m_82490_(jitter));
                drawGroundTooth(matrix, glow, camera, toothBase, axis, normal, width, reach, 86, 226, 255, Math.round(168.0f * strength * motionAlpha * opacity));
                // The second tooth mirrors the first through the wall by negating normal, with a
                // lighter colour and lower alpha.
                drawGroundTooth(matrix, glow, camera, toothBase, axis, normal.m_82490_(-1.0), width, reach, 116, 232, 255, Math.round(148.0f * strength * motionAlpha * opacity));
            }
        }
    }

    /**
     * Draws a full-block quad on one face of the block at position, pushed outward by epsilon. UP
     * uses the top; NORTH and SOUTH use the low and high z sides; any other face takes the x
     * branch, WEST on the low side and the rest on the high side.
     */
    private static void drawLitFace(Matrix4f matrix, VertexConsumer consumer, Vec3 camera, BlockPos position,
                                    Direction face, int red, int green, int blue, int alpha) {
        // small epsilon prevents z-fighting exactly on block faces
        double epsilon = 0.008;
        double x0 = position.m_123341_();
        double x1 = x0 + 1.0;
        double y0 = position.m_123342_();
        double y1 = y0 + 1.0;
        double z0 = position.m_123343_();
        double z1 = z0 + 1.0;
        if (face == Direction.UP) {
            y1 += epsilon;
            vertex(consumer, matrix, x0 - camera.f_82479_, y1 - camera.f_82480_, z0 - camera.f_82481_, red, green, blue, alpha);
            vertex(consumer, matrix, x1 - camera.f_82479_, y1 - camera.f_82480_, z0 - camera.f_82481_, red, green, blue, alpha);
            vertex(consumer, matrix, x1 - camera.f_82479_, y1 - camera.f_82480_, z1 - camera.f_82481_, red, green, blue, alpha);
            vertex(consumer, matrix, x0 - camera.f_82479_, y1 - camera.f_82480_, z1 - camera.f_82481_, red, green, blue, alpha);
        } else if (face == Direction.NORTH || face == Direction.SOUTH) {
            double z = face == Direction.NORTH ? z0 - epsilon : z1 + epsilon;
            vertex(consumer, matrix, x0 - camera.f_82479_, y0 - camera.f_82480_, z - camera.f_82481_, red, green, blue, alpha);
            vertex(consumer, matrix, x1 - camera.f_82479_, y0 - camera.f_82480_, z - camera.f_82481_, red, green, blue, alpha);
            vertex(consumer, matrix, x1 - camera.f_82479_, y1 - camera.f_82480_, z - camera.f_82481_, red, green, blue, alpha);
            vertex(consumer, matrix, x0 - camera.f_82479_, y1 - camera.f_82480_, z - camera.f_82481_, red, green, blue, alpha);
        } else {
            double x = face == Direction.WEST ? x0 - epsilon : x1 + epsilon;
            vertex(consumer, matrix, x - camera.f_82479_, y0 - camera.f_82480_, z0 - camera.f_82481_, red, green, blue, alpha);
            vertex(consumer, matrix, x - camera.f_82479_, y0 - camera.f_82480_, z1 - camera.f_82481_, red, green, blue, alpha);
            vertex(consumer, matrix, x - camera.f_82479_, y1 - camera.f_82480_, z1 - camera.f_82481_, red, green, blue, alpha);
            vertex(consumer, matrix, x - camera.f_82479_, y1 - camera.f_82480_, z0 - camera.f_82481_, red, green, blue, alpha);
        }
    }

    /**
     * Draws an open box of four vertical quads: two long faces at plus and minus halfThickness
     * along normal, and two end caps at plus and minus halfLength along axis, each spanning the
     * thickness.
     */
    private static void drawWall(Matrix4f matrix, VertexConsumer consumer, Vec3 camera, Vec3 center,
                                 Vec3 axis, Vec3 normal, double halfLength, double halfThickness,
                                 double bottom, double top, int red, int green, int blue, int alpha) {
        drawVerticalPlane(matrix, consumer, camera, center.m_82549_(normal.m_82490_(halfThickness)), axis, halfLength, bottom, top, red, green, blue, alpha);
        drawVerticalPlane(matrix, consumer, camera, center.m_82546_(normal.m_82490_(halfThickness)), axis, halfLength, bottom, top, red, green, blue, alpha);
        Vec3 left = center.m_82546_(axis.m_82490_(halfLength));
        Vec3 right = center.m_82549_(axis.m_82490_(halfLength));
        drawVerticalPlane(matrix, consumer, camera, left, normal, halfThickness, bottom, top, red, green, blue, alpha);
        drawVerticalPlane(matrix, consumer, camera, right, normal, halfThickness, bottom, top, red, green, blue, alpha);
    }

    /**
     * Emits one quad from bottom to top spanning center plus and minus horizontal times halfWidth;
     * positions are made camera-relative before the matrix, so the floats passed on stay small
     * near the viewer.
     */
    private static void drawVerticalPlane(Matrix4f matrix, VertexConsumer consumer, Vec3 camera, Vec3 center,
                                          Vec3 horizontal, double halfWidth, double bottom, double top,
                                          int red, int green, int blue, int alpha) {
        Vec3 a = center.m_82546_(horizontal.m_82490_(halfWidth));
        Vec3 b = center.m_82549_(horizontal.m_82490_(halfWidth));
        vertex(consumer, matrix, a.f_82479_ - camera.f_82479_, bottom - camera.f_82480_, a.f_82481_ - camera.f_82481_, red, green, blue, alpha);
        vertex(consumer, matrix, b.f_82479_ - camera.f_82479_, bottom - camera.f_82480_, b.f_82481_ - camera.f_82481_, red, green, blue, alpha);
        vertex(consumer, matrix, b.f_82479_ - camera.f_82479_, top - camera.f_82480_, b.f_82481_ - camera.f_82481_, red, green, blue, alpha);
        vertex(consumer, matrix, a.f_82479_ - camera.f_82479_, top - camera.f_82480_, a.f_82481_ - camera.f_82481_, red, green, blue, alpha);
    }

    private static void drawVerticalRibbon(Matrix4f matrix, VertexConsumer consumer, Vec3 camera, Vec3 center,
                                           Vec3 horizontal, double halfWidth, double bottom, double top,
                                           int red, int green, int blue, int alpha) {
        drawVerticalPlane(matrix, consumer, camera, center, horizontal, halfWidth, bottom, top, red, green, blue, alpha);
    }

    /**
     * Draws a spike from a base edge 2 times halfWidth wide along axis to a tip at reach along
     * outward. The tip is emitted twice so the four-vertex quad collapses into a triangle, and its
     * alpha 0 fades the colour out toward the tip.
     */
    private static void drawGroundTooth(Matrix4f matrix, VertexConsumer consumer, Vec3 camera, Vec3 base,
                                        Vec3 axis, Vec3 outward, double halfWidth, double reach,
                                        int red, int green, int blue, int alpha) {
        Vec3 left = base.m_82546_(axis.m_82490_(halfWidth));
        Vec3 right = base.m_82549_(axis.m_82490_(halfWidth));
        Vec3 tip = base.m_82549_(outward.m_82490_(reach));
        // Keep the part touching the cast wall brilliant white; fade only into the distant outer point.
        vertex(consumer, matrix, left.f_82479_ - camera.f_82479_, left.f_82480_ - camera.f_82480_, left.f_82481_ - camera.f_82481_, 255, 255, 255, alpha);
        vertex(consumer, matrix, right.f_82479_ - camera.f_82479_, right.f_82480_ - camera.f_82480_, right.f_82481_ - camera.f_82481_, 255, 255, 255, alpha);
        vertex(consumer, matrix, tip.f_82479_ - camera.f_82479_, tip.f_82480_ - camera.f_82480_, tip.f_82481_ - camera.f_82481_, red, green, blue, 0);
        vertex(consumer, matrix, tip.f_82479_ - camera.f_82479_, tip.f_82480_ - camera.f_82480_, tip.f_82481_ - camera.f_82481_, red, green, blue, 0);
    }

    /**
     * Draws a wall foot at a boundary point: two short white planes 1.1 long at plus and minus
     * shellHalfThickness from the centre line, plus a flat strip on the ground. The primary shell
     * at 1.66 sits just outside the inner wall's 1.65; the secondary at 1.05 lies inside it.
     */
    private static void drawContactFoot(Matrix4f matrix, VertexConsumer consumer, Vec3 camera, Vec3 base,
                                        Vec3 axis, Vec3 normal, boolean primary, float strength, float opacity) {
        double shellHalfThickness = primary ? 1.66 : 1.05;
        double height = primary ? 0.72 : 0.46;
        int verticalAlpha = Math.round((primary ? 188.0f : 122.0f) * strength * opacity);
        drawVerticalPlane(matrix, consumer, camera, base.m_82549_(normal.m_82490_(shellHalfThickness)), axis, 0.55, base.f_82480_, base.f_82480_ + height, 255, 255, 255, verticalAlpha);
        drawVerticalPlane(matrix, consumer, camera, base.m_82546_(normal.m_82490_(shellHalfThickness)), axis, 0.55, base.f_82480_, base.f_82480_ + height, 255, 255, 255, verticalAlpha);
        drawGroundStrip(matrix, consumer, camera, base, axis, normal, primary ? 0.36 : 0.22, 255, 255, 255, Math.round((primary ? 190.0f : 116.0f) * strength * opacity));
    }

    /**
     * Horizontal quad at height y running outward along normal on the given side from
     * startDistance to endDistance, 2 times halfWidth wide along the axis.
     */
    private static void drawGroundRibbon(Matrix4f matrix, VertexConsumer consumer, Vec3 camera, Vec3 center,
                                         Vec3 axis, Vec3 normal, double along, double startDistance, double endDistance, int side,
                                         double y, double halfWidth, int red, int green, int blue, int alpha) {
        Vec3 start = new Vec3(center.f_82479_, y, center.f_82481_).m_82549_(axis.m_82490_(along)).m_82549_(normal.m_82490_(startDistance * side));
        Vec3 end = new Vec3(center.f_82479_, y, center.f_82481_).m_82549_(axis.m_82490_(along)).m_82549_(normal.m_82490_(endDistance * side));
        Vec3 a = start.m_82546_(axis.m_82490_(halfWidth));
        Vec3 b = start.m_82549_(axis.m_82490_(halfWidth));
        Vec3 c = end.m_82549_(axis.m_82490_(halfWidth));
        Vec3 d = end.m_82546_(axis.m_82490_(halfWidth));
        vertex(consumer, matrix, a.f_82479_ - camera.f_82479_, a.f_82480_ - camera.f_82480_, a.f_82481_ - camera.f_82481_, red, green, blue, alpha);
        vertex(consumer, matrix, b.f_82479_ - camera.f_82479_, b.f_82480_ - camera.f_82480_, b.f_82481_ - camera.f_82481_, red, green, blue, alpha);
        vertex(consumer, matrix, c.f_82479_ - camera.f_82479_, c.f_82480_ - camera.f_82480_, c.f_82481_ - camera.f_82481_, red, green, blue, alpha);
        vertex(consumer, matrix, d.f_82479_ - camera.f_82479_, d.f_82480_ - camera.f_82480_, d.f_82481_ - camera.f_82481_, red, green, blue, alpha);
    }

    /**
     * Flat quad at center's own height, 1.04 long along the axis and 2 times halfWidth across it.
     */
    private static void drawGroundStrip(Matrix4f matrix, VertexConsumer consumer, Vec3 camera, Vec3 center,
                                        Vec3 axis, Vec3 normal, double halfWidth, int red, int green, int blue, int alpha) {
        Vec3 a = center.m_82546_(axis.m_82490_(0.52)).m_82546_(normal.m_82490_(halfWidth));
        Vec3 b = center.m_82549_(axis.m_82490_(0.52)).m_82546_(normal.m_82490_(halfWidth));
        Vec3 c = center.m_82549_(axis.m_82490_(0.52)).m_82549_(normal.m_82490_(halfWidth));
        Vec3 d = center.m_82546_(axis.m_82490_(0.52)).m_82549_(normal.m_82490_(halfWidth));
        vertex(consumer, matrix, a.f_82479_ - camera.f_82479_, a.f_82480_ - camera.f_82480_, a.f_82481_ - camera.f_82481_, red, green, blue, alpha);
        vertex(consumer, matrix, b.f_82479_ - camera.f_82479_, b.f_82480_ - camera.f_82480_, b.f_82481_ - camera.f_82481_, red, green, blue, alpha);
        vertex(consumer, matrix, c.f_82479_ - camera.f_82479_, c.f_82480_ - camera.f_82480_, c.f_82481_ - camera.f_82481_, red, green, blue, alpha);
        vertex(consumer, matrix, d.f_82479_ - camera.f_82479_, d.f_82480_ - camera.f_82480_, d.f_82481_ - camera.f_82481_, red, green, blue, alpha);
    }

    /**
     * Camera-facing square: corners are offset by the camera's right and up vectors scaled by
     * radius, with texture coordinates from 0 to 1.
     */
    private static void drawOrb(Matrix4f matrix, VertexConsumer consumer, Vec3 camera, Vec3 cameraRight,
                                Vec3 cameraUp, Vec3 position, float radius, int alpha) {
        Vec3 relative = position.m_82546_(camera);
        Vec3 right = cameraRight.m_82490_(radius);
        Vec3 up = cameraUp.m_82490_(radius);
        orbVertex(consumer, matrix, relative.m_82546_(right).m_82546_(up), 0.0f, 1.0f, alpha);
        orbVertex(consumer, matrix, relative.m_82549_(right).m_82546_(up), 1.0f, 1.0f, alpha);
        orbVertex(consumer, matrix, relative.m_82549_(right).m_82549_(up), 1.0f, 0.0f, alpha);
        orbVertex(consumer, matrix, relative.m_82546_(right).m_82549_(up), 0.0f, 0.0f, alpha);
    }

    /**
     * Writes position, texture coordinate and white colour in that order, clamping alpha as
     * vertex() does.
     */
    private static void orbVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 position, float u, float v, int alpha) {
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_7421_(u, v)
                .m_6122_(255, 255, 255, Mth.m_14045_(alpha, 0, 255))
                .m_5752_();
    }

    /**
     * Shared writer for the colour-only quads: applies matrix to camera-relative coordinates and
     * clamps alpha to 0..255, so callers can pass values like Math.round(226 * opacity) unchecked.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, double x, double y, double z,
                               int red, int green, int blue, int alpha) {
        consumer.m_252986_(matrix, (float) x, (float) y, (float) z)
                .m_6122_(red, green, blue, Mth.m_14045_(alpha, 0, 255))
                .m_5752_();
    }

    /**
     * Draws the sky cube with depth testing and depth writes off, so the cube neither is hidden by
     * nor hides other geometry. The render type's two state calls bracket the upload, and the
     * finally block restores depth state even if the upload throws.
     */
    private static void drawSkyImmediately(BufferBuilder.RenderedBuffer renderedBuffer) {
        StarOfCalvariaRenderType.SKY.m_110185_();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            BufferUploader.m_231202_(renderedBuffer);
        } finally {
            StarOfCalvariaRenderType.SKY.m_110188_();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Same bracketed draw for the finish overlay, leaving depth state untouched.
     */
    private static void drawFinishImmediately(BufferBuilder.RenderedBuffer renderedBuffer) {
        StarOfCalvariaRenderType.FINISH.m_110185_();
        try {
            BufferUploader.m_231202_(renderedBuffer);
        } finally {
            StarOfCalvariaRenderType.FINISH.m_110188_();
        }
    }

    /**
     * Returns a new PoseStack holding copies of the captured matrices, so pushes or edits by a
     * caller never change the stored fields.
     */
    private static PoseStack cleanPoseStack() {
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(CLEAN_VIEW_POSE);
        pose.m_85850_().m_252943_().set(CLEAN_VIEW_NORMAL);
        return pose;
    }

    /**
     * Removes in place, through the entry set, visuals for another dimension and those 18 or more
     * ticks into their fade.
     */
    private static void prune(ClientLevel level, double now) {
        VISUALS.entrySet().removeIf(entry -> !entry.getValue().inDimension(level) || entry.getValue().finished(now));
    }

    /**
     * Cubic ease 3v² - 2v³ for v in 0..1; callers clamp first. smoothStep(0.25) = 0.15625 and
     * smoothStep(0.5) = 0.5.
     */
    private static float smoothStep(float value) {
        return value * value * (3.0f - 2.0f * value);
    }

    /**
     * Fractional part in [0, 1), also for negatives: fract(-0.25) = 0.75.
     */
    private static double fract(double value) {
        return value - Math.floor(value);
    }

    /**
     * Deterministic value in [0, 1) from a scaled sine reduced to its fraction; equal inputs
     * always give equal outputs, which keeps per-index patterns stable between frames.
     */
    private static double hash(double value) {
        return fract(Math.sin(value * 12.9898 + 78.233) * 43758.5453);
    }

    /**
     * Value noise: hashes the integer cell below value and the next one and blends them with a
     * smoothstep weight of the fraction, so nearby inputs give nearby results and the output stays
     * in 0..1.
     */
    private static double smoothNoise(double value) {
        double cell = Math.floor(value);
        double local = fract(value);
        local = local * local * (3.0 - 2.0 * local);
        return Mth.m_14139_(local, hash(cell), hash(cell + 1.0));
    }

    /**
     * Builds the six faces of a cube with half edge radius around the pose's origin, every vertex
     * opaque white, each face call taking its four corners in order.
     */
    private static void drawSkyCube(VertexConsumer consumer, PoseStack poseStack, float radius) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float n = -radius;
        float p = radius;
        face(consumer, matrix, n, n, n, n, p, n, p, p, n, p, n, n);
        face(consumer, matrix, p, n, p, p, p, p, n, p, p, n, n, p);
        face(consumer, matrix, n, n, p, n, p, p, n, p, n, n, n, n);
        face(consumer, matrix, p, n, n, p, p, n, p, p, p, p, n, p);
        face(consumer, matrix, n, p, n, n, p, p, p, p, p, p, p, n);
        face(consumer, matrix, n, n, p, n, n, n, p, n, n, p, n, p);
    }

    private static void face(VertexConsumer consumer, Matrix4f matrix, float ax, float ay, float az, float bx, float by,
                             float bz, float cx, float cy, float cz, float dx, float dy, float dz) {
        skyVertex(consumer, matrix, ax, ay, az);
        skyVertex(consumer, matrix, bx, by, bz);
        skyVertex(consumer, matrix, cx, cy, cz);
        skyVertex(consumer, matrix, dx, dy, dz);
    }

    private static void skyVertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z) {
        consumer.m_252986_(matrix, x, y, z).m_6122_(255, 255, 255, 255).m_5752_();
    }

    /**
     * Each overload looks the uniform up by name and skips it when the shader doesn't declare it,
     * so a shader lacking one of these names still draws.
     */
    private static void setUniform(ShaderInstance shader, String name, float value) {
        if (shader.m_173348_(name) != null) {
            shader.m_173348_(name).m_5985_(value);
        }
    }

    private static void setUniform(ShaderInstance shader, String name, float x, float y, float z) {
        if (shader.m_173348_(name) != null) {
            shader.m_173348_(name).m_5889_(x, y, z);
        }
    }

    private static void setUniform2(ShaderInstance shader, String name, float x, float y) {
        if (shader.m_173348_(name) != null) {
            shader.m_173348_(name).m_7971_(x, y);
        }
    }

    private static void setUniform(ShaderInstance shader, String name, Matrix4f value) {
        if (shader.m_173348_(name) != null) {
            shader.m_173348_(name).m_5679_(value);
        }
    }

    /**
     * Clears all state when the unloading level reports true from m_5776_; captureCleanView
     * separately resets on any level change.
     */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            reset();
        }
    }

    private static void reset() {
        VISUALS.clear();
        cleanViewLevel = null;
        hasCleanView = false;
    }

    /**
     * Client-side state for one cast: its last packet, the fade start, and caches of boundary
     * points, lit faces and column top surfaces sampled from the world. The caches are rebuilt
     * together by refreshBoundaries, at most every 20 ticks.
     */
    private static final class Visual {
        private final StarOfCalvariaStateS2CPacket packet;
        private final List<BoundaryPoint> boundaries = new ArrayList<>();
        private final List<LitSurface> litSurfaces = new ArrayList<>();
        /**
         * Top surface block per column, keyed by the long BlockPos.m_121882_ makes from the
         * column's x and z with y 0; surfaceAt reads it back with the same key.
         */
        private final Map<Long, BlockPos> topSurfaces = new HashMap<>();
        /**
         * Long.MIN_VALUE marks never refreshed, so the first refreshBoundaries call always runs.
         */
        private long lastBoundaryRefresh = Long.MIN_VALUE;
        /**
         * NaN while not fading; set once by beginFade and tested with Double.isNaN, since NaN
         * never equals itself.
         */
        private double fadeStart = Double.NaN;

        private Visual(StarOfCalvariaStateS2CPacket packet) {
            this.packet = packet;
        }

        private void beginFade(double now) {
            if (Double.isNaN(fadeStart)) {
                fadeStart = now;
            }
        }

        private boolean inDimension(ClientLevel level) {
            return level.m_46472_().m_135782_().equals(packet.dimension());
        }

        private float opacity(double now) {
            if (Double.isNaN(fadeStart)) {
                return 1.0f;
            }
            return 1.0f - smoothStep(Mth.m_14036_((float) ((now - fadeStart) / WORLD_FADE_TICKS), 0.0f, 1.0f));
        }

        private boolean finished(double now) {
            return !Double.isNaN(fadeStart) && now - fadeStart >= FINISH_TICKS;
        }

        private boolean isFading() {
            return !Double.isNaN(fadeStart);
        }

        /**
         * -1 when not fading; clamped at 0 so a now before fadeStart gives no negative age.
         */
        private float fadeAge(double now) {
            return isFading() ? (float) Math.max(0.0, now - fadeStart) : -1.0f;
        }

        /**
         * 1 outside PREPARING; otherwise the share of the way from preparationStartTick to
         * readyTick, so start 100, ready 140, now 120 gives 0.5. The window is at least 1 tick, so
         * equal ticks never divide by zero.
         */
        private float preparationProgress(double now) {
            if (packet.stage() != StarOfCalvariaStateS2CPacket.Stage.PREPARING) {
                return 1.0f;
            }
            return Mth.m_14036_((float) ((now - packet.preparationStartTick())
                    / Math.max(1.0, packet.readyTick() - packet.preparationStartTick())), 0.0f, 1.0f);
        }

        /**
         * -1 outside CHANNELING, which fails renderWorld's age test and keeps overlayState's ramps
         * at zero.
         */
        private float channelAge(double now) {
            return packet.stage() == StarOfCalvariaStateS2CPacket.Stage.CHANNELING
                    ? (float) Math.max(0.0, now - packet.releaseTick()) : -1.0f;
        }

        /**
         * Low 16 bits of the packet seed mapped to 0..1: 0xFFFF gives 1.0 and 0 gives 0.0.
         */
        private float seed() {
            return (packet.visualSeed() & 0xFFFFL) / 65535.0f;
        }

        /**
         * Twice the rounded width minus 3, clamped to 7..13: widthChunks 4 gives 5 then 7, 6 gives
         * 9, 8 or more gives 13.
         */
        private float starCount() {
            return Mth.m_14045_(Math.round(packet.widthChunks()) * 2 - 3, 7, 13);
        }

        /**
         * While channeling, the focus moves from the release point to the target over
         * RELEASE_CENTER_TRANSITION ticks; in other stages it follows the owner's position
         * interpolated by partialTick, and is null when the owner isn't found in the level.
         */
        private Vec3 skyCenter(ClientLevel level, float partialTick, double now) {
            if (packet.stage() == StarOfCalvariaStateS2CPacket.Stage.CHANNELING) {
                float progress = smoothStep(Mth.m_14036_(channelAge(now) / RELEASE_CENTER_TRANSITION, 0.0f, 1.0f));
                return new Vec3(
                        Mth.m_14139_(progress, packet.releaseX(), packet.targetX()),
                        0.0,
                        Mth.m_14139_(progress, packet.releaseZ(), packet.targetZ()));
            }
            Entity owner = level.m_46003_(packet.ownerId());
            if (owner == null) {
                return null;
            }
            return new Vec3(
                    Mth.m_14139_(partialTick, owner.f_19854_, owner.m_20185_()),
                    0.0,
                    Mth.m_14139_(partialTick, owner.f_19856_, owner.m_20189_()));
        }

        /**
         * Rebuilds all three caches. Sampling every 0.65 blocks along the blade, it records a
         * primary point on the exposed top nearest targetY, and a secondary point on the first
         * exposed top found from the surface down when that top is at or above targetY. The sets
         * let each block give at most one point.
         */
        private void refreshBoundaries(ClientLevel level, long now) {
            if (lastBoundaryRefresh != Long.MIN_VALUE && now - lastBoundaryRefresh < BOUNDARY_REFRESH_TICKS) {
                return;
            }
            lastBoundaryRefresh = now;
            boundaries.clear();
            litSurfaces.clear();
            topSurfaces.clear();
            Vec3 axis = new Vec3(packet.axisX(), 0.0, packet.axisZ()).m_82541_();
            Vec3 normal = new Vec3(-axis.f_82481_, 0.0, axis.f_82479_);
            double halfLength = packet.widthChunks() * 8.0;
            Set<BlockPos> primary = new HashSet<>();
            Set<BlockPos> all = new HashSet<>();
            for (double along = -halfLength; along <= halfLength; along += 0.65) {
                double x = packet.targetX() + axis.f_82479_ * along;
                double z = packet.targetZ() + axis.f_82481_ * along;
                int blockX = Mth.m_14107_(x);
                int blockZ = Mth.m_14107_(z);
                BlockPos nearestPrimary = null;
                double nearestDistance = Double.MAX_VALUE;
                // Scans six levels, e.g. targetY 64 scans 66 down to 61, keeping the block whose
                // top face y + 1 is nearest targetY; on a tie the higher block, found first,
                // stays.
                for (int y = Mth.m_14107_(packet.targetY() + 2.0); y >= Mth.m_14107_(packet.targetY() - 3.0); y--) {
                    BlockPos pos = new BlockPos(blockX, y, blockZ);
                    if (!isExposedTop(level, pos)) {
                        continue;
                    }
                    double distance = Math.abs((y + 1.0) - packet.targetY());
                    if (distance < nearestDistance) {
                        nearestPrimary = pos;
                        nearestDistance = distance;
                    }
                }
                // The && short-circuits, so a block already taken as primary is neither added nor
                // recorded again.
                if (nearestPrimary != null && primary.add(nearestPrimary) && all.add(nearestPrimary)) {
                    boundaries.add(new BoundaryPoint(new Vec3(x, nearestPrimary.m_123342_() + 1.0, z), true, nearestPrimary.m_121878_()));
                }

                // Starts one below the WORLD_SURFACE heightmap value and steps down at most 8
                // blocks, never under level.m_141937_().
                int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, blockX, blockZ) - 1;
                for (int depth = 0; depth < 8 && surfaceY >= level.m_141937_(); depth++, surfaceY--) {
                    BlockPos pos = new BlockPos(blockX, surfaceY, blockZ);
                    if (!isExposedTop(level, pos)) {
                        continue;
                    }
                    if (surfaceY + 1.0 >= packet.targetY() && all.add(pos)) {
                        boundaries.add(new BoundaryPoint(new Vec3(x, surfaceY + 1.0, z), false, pos.m_121878_()));
                    }
                    // Stops at the first exposed top whether or not it qualified, so deeper ledges
                    // in the same column are never marked.
                    break;
                }
            }
            // Lit faces and topSurfaces are rebuilt in the same pass, so they always match the
            // boundary sample time.
            refreshIllumination(level, axis, normal, halfLength);
        }

        /**
         * Samples both sides of the blade, every 0.85 along and every 0.9 outward from 0.75 to 20
         * blocks, lighting each column's exposed top and any of its side faces that face the wall
         * beside a non-full neighbour. Strength is 1 within 10 blocks and eases to 0 at 20;
         * distance 15 gives 0.5.
         */
        private void refreshIllumination(ClientLevel level, Vec3 axis, Vec3 normal, double halfLength) {
            Set<SurfaceKey> surfaces = new HashSet<>();
            double steadyRadius = 10.0;
            double radius = 20.0;
            for (double along = -halfLength; along <= halfLength; along += 0.85) {
                for (int side = -1; side <= 1; side += 2) {
                    // wallFacing points back toward the blade from this side: normal (0,0,1) with
                    // side 1 gives (0,0,-1), which is NORTH.
                    Direction wallFacing = closestHorizontal(normal.m_82490_(-side));
                    for (double distance = 0.75; distance <= radius; distance += 0.90) {
                        double x = packet.targetX() + axis.f_82479_ * along + normal.f_82479_ * distance * side;
                        double z = packet.targetZ() + axis.f_82481_ * along + normal.f_82481_ * distance * side;
                        int blockX = Mth.m_14107_(x);
                        int blockZ = Mth.m_14107_(z);
                        BlockPos surface = findExposedWorldSurface(level, blockX, blockZ);
                        if (surface == null) {
                            continue;
                        }
                        float fade = Mth.m_14036_((float) ((distance - steadyRadius) / (radius - steadyRadius)), 0.0f, 1.0f);
                        float strength = 1.0f - smoothStep(fade);
                        addLitSurface(surfaces, surface, Direction.UP, strength, (float) distance, side);

                        // Checks the surface block and up to 6 below it, seven in all, never under
                        // level.m_141937_().
                        int minimumY = Math.max(level.m_141937_(), surface.m_123342_() - 6);
                        for (int y = surface.m_123342_(); y >= minimumY; y--) {
                            BlockPos faceBlock = new BlockPos(blockX, y, blockZ);
                            if (!level.m_46805_(faceBlock)
                                    || !WorldEffectSurfaces.isFullSurface(level, faceBlock, level.m_8055_(faceBlock))) {
                                continue;
                            }
                            BlockPos neighbour = faceBlock.m_121945_(wallFacing);
                            if (level.m_46805_(neighbour)
                                    && !WorldEffectSurfaces.isFullSurface(level, neighbour, level.m_8055_(neighbour))) {
                                addLitSurface(surfaces, faceBlock, wallFacing, strength, (float) distance, side);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Records each block face once via SurfaceKey; the first UP face seen for a column also
         * becomes its topSurfaces entry, and later ones are ignored.
         */
        private void addLitSurface(Set<SurfaceKey> surfaces, BlockPos position, Direction face, float strength, float distance, int side) {
            BlockPos immutable = position.m_7949_();
            if (face == Direction.UP) {
                topSurfaces.putIfAbsent(BlockPos.m_121882_(position.m_123341_(), 0, position.m_123343_()), immutable);
            }
            SurfaceKey key = new SurfaceKey(immutable, face);
            if (surfaces.add(key)) {
                litSurfaces.add(new LitSurface(immutable, face, strength, distance, side));
            }
        }

        private BlockPos surfaceAt(double x, double z) {
            return topSurfaces.get(BlockPos.m_121882_(Mth.m_14107_(x), 0, Mth.m_14107_(z)));
        }

        /**
         * Horizontal distance from position to the nearest point on the blade's centre segment,
         * ignoring height. With axis (1,0,0), target (0,0), widthChunks 4 and a camera at x 50, z
         * 10, along 50 clamps to 32, giving sqrt(18² + 10²) ≈ 20.6.
         */
        private float viewerDistance(Vec3 position) {
            Vec3 axis = new Vec3(packet.axisX(), 0.0, packet.axisZ()).m_82541_();
            double dx = position.f_82479_ - packet.targetX();
            double dz = position.f_82481_ - packet.targetZ();
            double along = dx * axis.f_82479_ + dz * axis.f_82481_;
            double clampedAlong = Mth.m_14008_(along, -packet.widthChunks() * 8.0,
                    packet.widthChunks() * 8.0);
            double nearestX = packet.targetX() + axis.f_82479_ * clampedAlong;
            double nearestZ = packet.targetZ() + axis.f_82481_ * clampedAlong;
            double nearestDx = position.f_82479_ - nearestX;
            double nearestDz = position.f_82481_ - nearestZ;
            return (float) Math.sqrt(nearestDx * nearestDx + nearestDz * nearestDz);
        }

        /**
         * Same scan as the secondary pass in refreshBoundaries: at most 8 blocks down from one
         * below the WORLD_SURFACE heightmap value, returning the first exposed top or null.
         */
        private static BlockPos findExposedWorldSurface(ClientLevel level, int x, int z) {
            int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            for (int depth = 0; depth < 8 && surfaceY >= level.m_141937_(); depth++, surfaceY--) {
                BlockPos position = new BlockPos(x, surfaceY, z);
                if (!isExposedTop(level, position)) {
                    continue;
                }
                return position;
            }
            return null;
        }

        /**
         * Nearest of the four horizontal directions; ties go to the x axis, and a zero vector
         * gives EAST.
         */
        private static Direction closestHorizontal(Vec3 direction) {
            if (Math.abs(direction.f_82479_) >= Math.abs(direction.f_82481_)) {
                return direction.f_82479_ >= 0.0 ? Direction.EAST : Direction.WEST;
            }
            return direction.f_82481_ >= 0.0 ? Direction.SOUTH : Direction.NORTH;
        }

        /**
         * A full-surface block whose block above is not full; both positions must pass
         * level.m_46805_ first, otherwise the result is false.
         */
        private static boolean isExposedTop(ClientLevel level, BlockPos pos) {
            if (!level.m_46805_(pos) || !level.m_46805_(pos.m_7494_())) {
                return false;
            }
            return WorldEffectSurfaces.isFullSurface(level, pos, level.m_8055_(pos))
                    && !WorldEffectSurfaces.isFullSurface(level, pos.m_7494_(), level.m_8055_(pos.m_7494_()));
        }
    }

    /**
     * primary marks points found near targetY; hash is the block position's packed long, used to
     * seed that point's teeth.
     */
    private record BoundaryPoint(Vec3 position, boolean primary, long hash) {
    }

    /**
     * strength is the 0..1 light weight computed in refreshIllumination.
     */
    private record LitSurface(BlockPos position, Direction face, float strength, float distance, int side) {
    }

    /**
     * Dedup key for lit faces; record equality compares both position and face.
     */
    private record SurfaceKey(BlockPos position, Direction face) {
    }

    /**
     * strikeStrength drives the flash, wipeProgress the 0..1 wipe edge, finishStrength the wipe's
     * alpha, and seed is the chosen visual's 0..1 seed.
     */
    private record OverlayState(float strikeStrength, float wipeProgress, float finishStrength, float seed) {
    }
}
