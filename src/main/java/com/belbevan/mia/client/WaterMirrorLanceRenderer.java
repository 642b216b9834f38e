/*
 * Client-side renderer for lances that fall from a floating aperture onto target entities. Packets
 * add one record per lance to a shared static list, and two per-frame entry points draw those
 * records. renderApertures draws the shader-driven aperture squares and the charge arcs.
 * renderWorld draws the lance model, the additive light effects and the shader-driven impact quad.
 * How each lance looks depends only on its age in ticks since startTick, which runs through fixed
 * phases: charge, emergence, fall, impact, flash fade and a shrinking column. Both entry points
 * prune expired lances and rank the rest into detail tiers before drawing, and the effects follow
 * the target's position until it locks shortly before impact.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.network.WaterMirrorLancesS2CPacket;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix4f;

public final class WaterMirrorLanceRenderer {
    public static final ResourceLocation MODEL = MnAIntegratedAdventures.id("obj/entity/water_mirror_holy_lance");

    /**
     * Phase boundaries, in ticks of lance age. Charge ends at 7 and the model has fully emerged at
     * 11. The target position freezes at 16, the lance lands at 18 and the aperture is gone at 19.
     * The model has faded by 21 and the impact shader runs until 28. The light column holds until
     * 29 and then shrinks to nothing by 33.
     */
    private static final double CHARGE_END = 7.0;
    private static final double EMERGE_END = 11.0;
    private static final double APERTURE_END = 19.0;
    private static final double LOCK_TICK = 16.0;
    private static final double IMPACT_TICK = 18.0;
    private static final double FLASH_END = 21.0;
    private static final double IMPACT_EFFECT_END = 28.0;
    private static final double COLUMN_HOLD_END = 29.0;
    private static final double COLUMN_END = 33.0;
    private static final double LIFE_END = COLUMN_END;
    /**
     * Height in blocks that the model is scaled to, whatever its own size; it is also how far the
     * tip travels out of the aperture.
     */
    private static final double MODEL_HEIGHT = 6.25;
    /**
     * Minimum height of the aperture above the lance's initial position.
     */
    private static final double SOURCE_CLEARANCE = 20.0;

    /**
     * Lances farther than 192 blocks from the camera are not drawn; the check uses squared
     * distance, so no square root is needed.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 192.0 * 192.0;
    /**
     * Detail tiers by distance rank: the nearest 8 visible lances get FULL, ranks 8 to 23 get
     * MEDIUM, and the rest get CORE.
     */
    private static final int FULL_BUDGET = 8;
    private static final int MEDIUM_BUDGET = 24;

    /**
     * Live lances, shared by the packet handler and both render entry points; entries are removed
     * only by prune, removeCast or clear.
     */
    private static final List<VisualLance> LANCES = new ArrayList<>();
    /**
     * Reused builders for the two shader-driven passes, each created with its own render type's
     * vertex format.
     */
    private static final BufferBuilder APERTURE_BUFFER = new BufferBuilder(WaterMirrorRenderType.APERTURE.m_110507_());
    private static final BufferBuilder IMPACT_BUFFER = new BufferBuilder(WaterMirrorRenderType.IMPACT.m_110507_());
    /**
     * Reseeded with the same constant before every quad lookup, so each frame requests the quads
     * with an identical random sequence.
     */
    private static final RandomSource MODEL_RANDOM = RandomSource.m_216335_(6290768097876067660L);
    /**
     * Quads that use this sprite count as the model's glowing edges and go in the additive pass;
     * all other quads form the body.
     */
    private static final ResourceLocation EDGE_SPRITE = new ResourceLocation("minecraft", "block/white_wool");

    private WaterMirrorLanceRenderer() {
    }

    /**
     * Turns each lance in the packet into a record. The aperture height is fixed here and never
     * recomputed. Example: a lance at y 64 with the camera at y 80 gets sourceY = max(84, 104) =
     * 104, so the aperture starts at least 24 blocks above the viewer.
     */
    public static void add(WaterMirrorLancesS2CPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        double cameraY = minecraft.f_91063_.m_109153_().m_90583_().f_82480_;
        for (WaterMirrorLancesS2CPacket.Lance lance : packet.lances()) {
            Vec3 initial = new Vec3(lance.x(), lance.y(), lance.z());
            double sourceY = Math.max(initial.f_82480_ + SOURCE_CLEARANCE, cameraY + 24.0);
            LANCES.add(new VisualLance(
                    packet.castId(),
                    lance.targetEntityId(),
                    lance.startTick(),
                    lance.impactTick(),
                    lance.seed(),
                    initial,
                    sourceY
            ));
        }
    }

    /**
     * Drops every lance of one cast at once, whatever its age.
     */
    public static void removeCast(UUID castId) {
        LANCES.removeIf(lance -> lance.castId.equals(castId));
    }

    public static void clear() {
        LANCES.clear();
    }

    /**
     * Draws the aperture surfaces through the custom shader, then the additive charge arcs, both
     * with depth testing off so they show through terrain. Draws nothing when there is no level or
     * when the aperture shader lookup returns null.
     */
    public static void renderApertures(PoseStack pose, Vec3 camera, long time, float partial) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        ShaderInstance shader = WaterMirrorShaders.aperture();
        if (shader == null) {
            return;
        }

        // Time in fractional ticks; every age below is measured against it, so motion stays smooth
        // between ticks.
        double now = time + partial;
        // Pruning and ranking also run in renderWorld, so either entry point can run first in a
        // frame.
        prune(now);
        assignDetail(camera, now);

        pose.m_85836_();
        // Shifts the pose by the negated camera position, so vertices can be given in world
        // coordinates.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        // Feed the current animation time to the aperture shader.
        if (shader.m_173348_("GameTime") != null) {
            shader.m_173348_("GameTime").m_5985_((float) now);
        }

        // The aperture buffer uses its render type's own mode and vertex format; the colour
        // channel carries packed age and seed rather than a real colour.
        APERTURE_BUFFER.m_166779_(WaterMirrorRenderType.APERTURE.m_173186_(), WaterMirrorRenderType.APERTURE.m_110508_());
        for (VisualLance lance : LANCES) {
            double age = now - lance.startTick;
            // An aperture shows from the lance's start until age 19, one tick after impact.
            if (!lance.visible || age < 0.0 || age >= APERTURE_END) {
                continue;
            }
            // Updates the tracked position first, so the aperture sits over the target's position
            // for this frame.
            updateTarget(lance, age, partial);
            Vec3 aperture = new Vec3(lance.last.f_82479_, lance.sourceY, lance.last.f_82481_);
            // The aperture grows with distance so it stays readable. At 48 blocks the scale is
            // 2.0; at 10 blocks it would be 0.42 and is clamped up to 0.85; beyond 72 blocks it
            // caps at 3.0.
            lance.apertureScale = Mth.m_14008_(aperture.m_82554_(camera) / 24.0, 0.85, 3.0);
            drawApertureSurface(APERTURE_BUFFER, pose.m_85850_().m_252922_(), lance, age);
        }
        // The finished buffer is uploaded here, before the arc pass takes over the shared
        // tesselator.
        drawAperturesImmediately(APERTURE_BUFFER.m_231175_());

        // Additive blending for the arcs; culling, depth test and depth writes are switched off
        // here and restored after the draw.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (VisualLance lance : LANCES) {
            double age = now - lance.startTick;
            // Arcs are drawn only during the charge phase, and only for FULL and MEDIUM lances.
            if (lance.visible && age >= 0.0 && age < CHARGE_END && lance.detail != Detail.CORE) {
                drawApertureArcs(builder, pose.m_85850_().m_252922_(), lance, age, now);
            }
        }
        Tesselator.m_85913_().m_85914_();

        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        pose.m_85849_();
    }

    /**
     * Applies the aperture render type's state, then uploads and draws the buffer with depth test
     * and depth writes off. The finally block clears the render-type state and restores the depth
     * settings even if the upload throws.
     */
    private static void drawAperturesImmediately(BufferBuilder.RenderedBuffer renderedBuffer) {
        var renderType = WaterMirrorRenderType.APERTURE;
        renderType.m_110185_();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            BufferUploader.m_231202_(renderedBuffer);
        } finally {
            renderType.m_110188_();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Draws everything except the apertures, in a fixed order: model body and edges, then the
     * additive light layers in one batch, then the impact shader quads. The level check guards the
     * entity lookups that happen while targets are updated.
     */
    public static void renderWorld(PoseStack pose, Vec3 camera, long time, float partial) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        double now = time + partial;
        prune(now);
        assignDetail(camera, now);
        // Targets are updated once up front, so the model, light and impact passes all use the
        // same position this frame.
        for (VisualLance lance : LANCES) {
            double age = now - lance.startTick;
            if (lance.visible && age >= 0.0 && age < LIFE_END) {
                updateTarget(lance, age, partial);
            }
        }

        // The model passes run before the light layers and the impact quads.
        renderModels(pose, camera, now);

        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        // Additive blending: overlapping glows add together instead of hiding one another.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (VisualLance lance : LANCES) {
            double age = now - lance.startTick;
            // Light layers may draw across the whole life span; drawLightWorldLayers decides which
            // effects each age gets.
            if (lance.visible && age >= 0.0 && age < LIFE_END) {
                drawLightWorldLayers(builder, pose.m_85850_().m_252922_(), camera, lance, age, now);
            }
        }
        Tesselator.m_85913_().m_85914_();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        pose.m_85849_();

        // Impact shader quads are drawn last, with their own pose offset and render state
        // handling.
        renderImpactShaders(pose, camera, now);
    }

    /**
     * Removes a lance once it is at least one tick past the end of its life, so at age 34 or more.
     * Lances aged between 33 and 34 stay in the list, but every draw skips them.
     */
    private static void prune(double now) {
        Iterator<VisualLance> iterator = LANCES.iterator();
        while (iterator.hasNext()) {
            VisualLance lance = iterator.next();
            if (now - lance.startTick >= LIFE_END + 1.0) {
                iterator.remove();
            }
        }
    }

    /**
     * Recomputes visibility and the detail tier of every lance each frame. A lance is visible from
     * one tick before its start until age 33, within 192 blocks. Beyond 16 blocks it must also be
     * in front: the direction to it must have a dot product above -0.2 with the camera's look
     * vector, which excludes most lances behind the viewer. Visible lances are sorted nearest
     * first and tiered by rank; lances that are not visible keep their previous tier.
     */
    private static void assignDetail(Vec3 camera, double now) {
        List<VisualLance> candidates = new ArrayList<>();
        Camera mainCamera = Minecraft.m_91087_().f_91063_.m_109153_();
        Vec3 look = Vec3.m_82498_(mainCamera.m_90589_(), mainCamera.m_90590_());
        for (VisualLance lance : LANCES) {
            double age = now - lance.startTick;
            Vec3 delta = lance.last.m_82546_(camera);
            double distanceSqr = delta.m_82556_();
            // Within one block the direction is not normalized, since the vector may be near zero;
            // such a lance counts as faced.
            double facing = distanceSqr < 1.0 ? 1.0 : delta.m_82541_().m_82526_(look);
            lance.visible = age >= -1.0 && age < LIFE_END
                    && distanceSqr <= MAX_RENDER_DISTANCE_SQR
                    && (distanceSqr < 16.0 * 16.0 || facing > -0.2);
            if (lance.visible) {
                candidates.add(lance);
            }
        }
        // The nearest lance gets index 0. With 30 visible lances, indices 0 to 7 become FULL, 8 to
        // 23 MEDIUM and 24 to 29 CORE.
        candidates.sort(Comparator.comparingDouble(lance -> lance.last.m_82557_(camera)));
        for (int index = 0; index < candidates.size(); index++) {
            VisualLance lance = candidates.get(index);
            if (index < FULL_BUDGET) {
                lance.detail = Detail.FULL;
            } else if (index < MEDIUM_BUDGET) {
                lance.detail = Detail.MEDIUM;
            } else {
                lance.detail = Detail.CORE;
            }
        }
    }

    /**
     * Moves the lance to the target entity's position, interpolated by partial between two of the
     * entity's position values, so it follows smoothly between ticks. From age 16 the position
     * freezes: the first call at or after that age still takes one last reading and then sets
     * locked, and every later call returns at once. If the entity cannot be found, last and
     * grounded keep their previous values.
     */
    private static void updateTarget(VisualLance lance, double age, float partial) {
        if (age >= LOCK_TICK && lance.locked) {
            return;
        }
        Entity target = Minecraft.m_91087_().f_91073_.m_6815_(lance.targetEntityId);
        if (target != null) {
            lance.last = new Vec3(
                    Mth.m_14139_(partial, target.f_19790_, target.m_20185_()),
                    Mth.m_14139_(partial, target.f_19791_, target.m_20186_()),
                    Mth.m_14139_(partial, target.f_19792_, target.m_20189_())
            );
            // grounded decides whether the impact draws a ground ring; it is true when either
            // entity flag is set.
            lance.grounded = target.m_20096_() || target.m_20069_();
        }
        if (age >= LOCK_TICK) {
            lance.locked = true;
        }
    }

    /**
     * Emits one horizontal square centred over the target at aperture height, 3.5 blocks across at
     * scale 1. The colour channels carry data for the shader, not colour. Red is the age scaled to
     * 0 to 255 over the 19-tick aperture life, so age 9.5 gives 128. Green is eight bits of the
     * seed.
     */
    private static void drawApertureSurface(BufferBuilder builder, Matrix4f matrix, VisualLance lance, double age) {
        double halfSize = 1.75 * lance.apertureScale;

        double x = lance.last.f_82479_;
        double y = lance.sourceY;
        double z = lance.last.f_82481_;
        int packedAge = Mth.m_14045_((int) Math.round(age / APERTURE_END * 255.0), 0, 255);
        // Bits 11 to 18 of the seed, giving a value from 0 to 255.
        int packedSeed = (int) ((lance.seed >>> 11) & 0xFFL);

        apertureVertex(builder, matrix, x - halfSize, y, z - halfSize, packedAge, packedSeed, 0.0F, 0.0F);
        apertureVertex(builder, matrix, x - halfSize, y, z + halfSize, packedAge, packedSeed, 0.0F, 1.0F);
        apertureVertex(builder, matrix, x + halfSize, y, z + halfSize, packedAge, packedSeed, 1.0F, 1.0F);
        apertureVertex(builder, matrix, x + halfSize, y, z - halfSize, packedAge, packedSeed, 1.0F, 0.0F);
    }

    /**
     * Writes one aperture vertex: the position goes through the pose matrix, the packed data goes
     * in the colour and the UV runs across the square; blue and alpha are fixed at 255.
     */
    private static void apertureVertex(
            BufferBuilder builder,
            Matrix4f matrix,
            double x,
            double y,
            double z,
            int packedAge,
            int packedSeed,
            float u,
            float v
    ) {
        builder.m_252986_(matrix, (float) x, (float) y, (float) z)
                .m_6122_(packedAge, packedSeed, 255, 255)
                .m_7421_(u, v)
                .m_5752_();
    }

    /**
     * Draws two or four glowing ribbons that sweep around the aperture rim over time.
     * Even-numbered arcs turn at 0.7 radians per tick and odd ones at 0.6 the other way. Each arc
     * starts at 72 to 80 percent of the rim radius and ends 0.35 radians further round, just
     * outside the rim and 0.16 to 0.26 blocks lower.
     */
    private static void drawApertureArcs(BufferBuilder builder, Matrix4f matrix, VisualLance lance, double age, double now) {
        int arcs = lance.detail == Detail.FULL ? 4 : 2;
        double radius = 1.48 * lance.apertureScale;
        Vec3 center = new Vec3(lance.last.f_82479_, lance.sourceY + 0.025, lance.last.f_82481_);
        for (int i = 0; i < arcs; i++) {
            double a = phase(lance.seed + i * 37L) + now * (i % 2 == 0 ? 0.7 : -0.6);
            double r0 = radius * (0.72 + 0.08 * noise(lance.seed, i));
            Vec3 from = center.m_82520_(Math.cos(a) * r0, 0.0, Math.sin(a) * r0);
            Vec3 to = center.m_82520_(Math.cos(a + 0.35) * radius * 1.08, -0.16 - 0.1 * noise(lance.seed, i + 9), Math.sin(a + 0.35) * radius * 1.08);
            ribbon(builder, matrix, from, to, 0.018, 145, 248, 255, 170);
        }
    }

    /**
     * Chooses the additive effects for one lance by its age. During charge, only falling drops are
     * drawn, and only for FULL and MEDIUM lances. From age 7 to 21, while the model is visible, a
     * glowing shell and a crossed beam run along the lance, with 5, 3 or 1 trailing strands by
     * tier. Non-CORE lances also get spirals and motes, and a spinning star appears at the tip
     * once the lance has fully emerged. From impact at age 18, the impact column and ring are
     * added.
     */
    private static void drawLightWorldLayers(BufferBuilder builder, Matrix4f matrix, Vec3 camera, VisualLance lance, double age, double now) {
        if (age < CHARGE_END) {
            if (lance.detail != Detail.CORE) {
                drawDrops(builder, matrix, camera, lance, age);
            }
            return;
        }
        Vec3 tip = tipPosition(lance, age);
        double tailY = tip.f_82480_ + MODEL_HEIGHT;
        double modelAlpha = modelAlpha(age);
        if (age < FLASH_END && modelAlpha > 0.0) {
            // halo goes from 0 to 1 as the lance emerges, so the shell widens from a bottom radius
            // of 0.14 to 0.22 and a top radius of 0.72 to 1.10. Shell alpha follows modelAlpha and
            // peaks at 56.
            double halo = age < EMERGE_END ? smooth((age - CHARGE_END) / (EMERGE_END - CHARGE_END)) : 1.0;
            verticalShell(builder, matrix, tip.f_82480_ + 0.3, tailY, lance.last.f_82479_, lance.last.f_82481_,
                    0.14 + 0.08 * halo, 0.72 + 0.38 * halo, 58, 220, 255, (int) (56.0 * modelAlpha), 16);
            crossedBeam(builder, matrix, tip.f_82480_ + 0.08, tailY + 0.18, lance.last.f_82479_, lance.last.f_82481_,
                    0.055, 225, 253, 255, (int) (180.0 * modelAlpha));
            int strands = lance.detail == Detail.FULL ? 5 : (lance.detail == Detail.MEDIUM ? 3 : 1);
            for (int i = 0; i < strands; i++) {
                double a0 = phase(lance.seed + i * 53L) + now * (0.34 + 0.04 * i);
                Vec3 from = new Vec3(lance.last.f_82479_ + Math.cos(a0) * 0.08, tip.f_82480_ + 0.16, lance.last.f_82481_ + Math.sin(a0) * 0.08);
                Vec3 to = new Vec3(lance.last.f_82479_ + Math.cos(a0 + 1.2) * (0.24 + i * 0.05), tailY, lance.last.f_82481_ + Math.sin(a0 + 1.2) * (0.24 + i * 0.05));
                ribbon(builder, matrix, from, to, 0.018, 220, 252, 255, (int) (150.0 * modelAlpha));
            }
            if (lance.detail != Detail.CORE) {
                drawSpirals(builder, matrix, lance, tip, age, now);
                drawOrbitingMotes(builder, matrix, camera, lance, tip, age, now);
            }
            if (age >= EMERGE_END) {
                drawCrossStar(builder, matrix, camera, lance, tip, now, modelAlpha);
            }
        }
        if (age >= IMPACT_TICK) {
            drawImpact(builder, matrix, lance, age);
        }
    }

    /**
     * Draws small camera-facing drops falling below the aperture: 6 for FULL, 3 otherwise. Each
     * drop falls at its own rate from its own starting offset. The modulo wraps the fall to 0 to
     * 1.7 blocks, so drops loop back up to the aperture. Every third drop is a darker blue.
     */
    private static void drawDrops(BufferBuilder builder, Matrix4f matrix, Vec3 camera, VisualLance lance, double age) {
        int count = lance.detail == Detail.FULL ? 6 : 3;
        for (int i = 0; i < count; i++) {
            double a = phase(lance.seed + i * 101L);
            double radius = 0.35 + 0.75 * noise(lance.seed, i + 2);
            double fall = (age * (0.11 + 0.035 * noise(lance.seed, i + 19)) + noise(lance.seed, i + 31) * 1.4) % 1.7;
            Vec3 center = new Vec3(lance.last.f_82479_ + Math.cos(a) * radius, lance.sourceY - 0.15 - fall, lance.last.f_82481_ + Math.sin(a) * radius);
            billboard(builder, matrix, camera, center, 0.035, 0.10, i % 3 == 2 ? 15 : 44, i % 3 == 2 ? 38 : 174, i % 3 == 2 ? 64 : 221, 150);
        }
    }

    /**
     * Draws 3 or 2 helical ribbons around the lance, from 0.55 above the tip to 0.30 below its
     * top. They widen from radius 0.34 to 0.64 and make one and a half turns (3π radians) along
     * the way. Each spiral is a polyline of 10 or 7 ribbon segments joining 11 or 8 points.
     */
    private static void drawSpirals(BufferBuilder builder, Matrix4f matrix, VisualLance lance, Vec3 tip, double age, double now) {
        int spirals = lance.detail == Detail.FULL ? 3 : 2;
        int segments = lance.detail == Detail.FULL ? 10 : 7;
        for (int s = 0; s < spirals; s++) {
            Vec3 previous = null;
            for (int i = 0; i <= segments; i++) {
                double t = i / (double) segments;
                double y = Mth.m_14139_(t, tip.f_82480_ + 0.55, tip.f_82480_ + MODEL_HEIGHT - 0.30);
                double radius = 0.34 + 0.30 * t;
                double a = phase(lance.seed + s * 71L) + now * (0.7 + 0.08 * s) + t * Math.PI * 3.0;
                Vec3 point = new Vec3(lance.last.f_82479_ + Math.cos(a) * radius, y, lance.last.f_82481_ + Math.sin(a) * radius);
                if (previous != null) {
                    ribbon(builder, matrix, previous, point, 0.014, 154, 245, 255, 90);
                }
                previous = point;
            }
        }
    }

    /**
     * Spreads 8 or 4 motes evenly up the lance, orbiting at different speeds and radii. t puts
     * mote i in the middle of slot i: with 4 motes the fractions are 0.125, 0.375, 0.625 and
     * 0.875, giving heights from about 1.31 to 4.99 above the tip.
     */
    private static void drawOrbitingMotes(BufferBuilder builder, Matrix4f matrix, Vec3 camera, VisualLance lance, Vec3 tip, double age, double now) {
        int count = lance.detail == Detail.FULL ? 8 : 4;
        for (int i = 0; i < count; i++) {
            double t = (i + 0.5) / count;
            double a = phase(lance.seed + i * 43L) + now * (0.9 + 0.06 * i);
            double radius = 0.46 + 0.42 * noise(lance.seed, i + 8);
            Vec3 center = new Vec3(lance.last.f_82479_ + Math.cos(a) * radius, tip.f_82480_ + 0.7 + t * 4.9, lance.last.f_82481_ + Math.sin(a) * radius);
            billboard(builder, matrix, camera, center, 0.07, 0.16, 186, 250, 255, 135);
        }
    }

    /**
     * Builds a right and up basis facing the camera and rotates it by a spin angle of 1.65 radians
     * per tick plus a per-lance phase. It then draws two long thin quads, 0.96 by 0.05, crossed at
     * right angles just above the tip.
     */
    private static void drawCrossStar(BufferBuilder builder, Matrix4f matrix, Vec3 camera, VisualLance lance, Vec3 tip, double now, double alpha) {
        Vec3 star = tip.m_82520_(0.0, 0.08, 0.0);
        Vec3 view = star.m_82546_(camera).m_82541_();
        Vec3 right = view.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // When the view is straight up or down, the cross product with world up vanishes, so the X
        // axis is used instead of normalizing a zero vector.
        if (right.m_82556_() < 0.00001) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = right.m_82537_(view).m_82541_();
        double angle = now * 1.65 + phase(lance.seed);
        Vec3 a = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
        Vec3 b = right.m_82490_(-Math.sin(angle)).m_82549_(up.m_82490_(Math.cos(angle)));
        orientedQuad(builder, matrix, star, a, b, 0.48, 0.025, 245, 255, 255, (int) (235.0 * alpha));
        orientedQuad(builder, matrix, star, b, a, 0.48, 0.025, 245, 255, 255, (int) (235.0 * alpha));
    }

    /**
     * Draws a camera-facing shader quad for each visible lance from impact at age 18 until age 28,
     * through the impact render type. Draws nothing when the impact shader lookup returns null.
     */
    private static void renderImpactShaders(PoseStack pose, Vec3 camera, double now) {
        if (WaterMirrorShaders.impact() == null) {
            return;
        }
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        IMPACT_BUFFER.m_166779_(
                WaterMirrorRenderType.IMPACT.m_173186_(),
                WaterMirrorRenderType.IMPACT.m_110508_()
        );
        for (VisualLance lance : LANCES) {
            double age = now - lance.startTick;
            if (!lance.visible || age < IMPACT_TICK || age >= IMPACT_EFFECT_END) {
                continue;
            }

            // The quad is centred 0.36 blocks above the locked target position.
            Vec3 center = lance.last.m_82520_(0.0, 0.36, 0.0);
            drawImpactSurface(IMPACT_BUFFER, pose.m_85850_().m_252922_(), camera, center, lance, age);
        }
        drawImpactsImmediately(IMPACT_BUFFER.m_231175_());
        pose.m_85849_();
    }

    /**
     * Builds a camera-facing quad 11.2 blocks on a side. Red carries impact progress over the
     * 10-tick effect, so age 23 gives round(0.5 × 255) = 128. Green carries the same eight seed
     * bits as the aperture.
     */
    private static void drawImpactSurface(
            BufferBuilder builder,
            Matrix4f matrix,
            Vec3 camera,
            Vec3 center,
            VisualLance lance,
            double age
    ) {
        Vec3 view = center.m_82546_(camera).m_82541_();
        Vec3 right = view.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 0.00001) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = right.m_82537_(view).m_82541_();

        double halfSize = 5.6;
        Vec3 horizontal = right.m_82490_(halfSize);
        Vec3 vertical = up.m_82490_(halfSize);
        int packedAge = Mth.m_14045_((int) Math.round(((age - IMPACT_TICK) / (IMPACT_EFFECT_END - IMPACT_TICK)) * 255.0), 0, 255);
        int packedSeed = (int) ((lance.seed >>> 11) & 0xFFL);

        impactVertex(builder, matrix, center.m_82546_(horizontal).m_82546_(vertical), packedAge, packedSeed, 0.0F, 1.0F);
        impactVertex(builder, matrix, center.m_82549_(horizontal).m_82546_(vertical), packedAge, packedSeed, 1.0F, 1.0F);
        impactVertex(builder, matrix, center.m_82549_(horizontal).m_82549_(vertical), packedAge, packedSeed, 1.0F, 0.0F);
        impactVertex(builder, matrix, center.m_82546_(horizontal).m_82549_(vertical), packedAge, packedSeed, 0.0F, 0.0F);
    }

    /**
     * Same vertex layout as apertureVertex, but takes a point vector.
     */
    private static void impactVertex(
            BufferBuilder builder,
            Matrix4f matrix,
            Vec3 point,
            int packedAge,
            int packedSeed,
            float u,
            float v
    ) {
        builder.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_(packedAge, packedSeed, 255, 255)
                .m_7421_(u, v)
                .m_5752_();
    }

    /**
     * Does the same as drawAperturesImmediately for the impact render type: the finally block
     * clears the state and restores the depth settings even if the upload throws.
     */
    private static void drawImpactsImmediately(BufferBuilder.RenderedBuffer renderedBuffer) {
        var renderType = WaterMirrorRenderType.IMPACT;
        renderType.m_110185_();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            BufferUploader.m_231202_(renderedBuffer);
        } finally {
            renderType.m_110188_();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Draws the light column and, for grounded targets, a spreading ground ring. The column widens
     * over the 4 ticks after impact, holds until age 29 and shrinks to nothing by 33. Its height
     * rises from 7 to 10.5 blocks and then stays there. Three nested shells fade upward: a bright
     * core, a deep blue middle and a pale outer sheath, each with alpha scaled by the same column
     * factor.
     */
    private static void drawImpact(BufferBuilder builder, Matrix4f matrix, VisualLance lance, double age) {
        double impactAge = age - IMPACT_TICK;
        double expansion = smooth(impactAge / 4.0);
        double contraction = 1.0 - smooth((age - COLUMN_HOLD_END) / (COLUMN_END - COLUMN_HOLD_END));
        double column = age < COLUMN_HOLD_END ? expansion : contraction;
        double height = 7.0 + 3.5 * expansion;
        double radius = 1.06 * column;
        Vec3 impact = lance.last.m_82520_(0.0, 0.04, 0.0);
        // column is 0 at the exact impact tick and from age 33 on, so nothing is emitted then.
        if (column > 0.0) {
            verticalShell(builder, matrix, impact.f_82480_, impact.f_82480_ + height, impact.f_82479_, impact.f_82481_, radius * 0.30, radius * 0.42, 248, 255, 255, (int) (205.0 * column), 16);
            verticalShell(builder, matrix, impact.f_82480_, impact.f_82480_ + height, impact.f_82479_, impact.f_82481_, radius * 0.62, radius * 0.78, 25, 100, 238, (int) (128.0 * column), 16);
            verticalShell(builder, matrix, impact.f_82480_, impact.f_82480_ + height, impact.f_82479_, impact.f_82481_, radius * 0.90, radius, 180, 250, 255, (int) (105.0 * column), 16);
        }
        // The ring grows 0.34 blocks per tick from 0.35 and fades out over 15 ticks. At age 22 its
        // outer radius is 1.71 and its inner radius 1.61, and the inner radius never goes below
        // zero.
        if (lance.grounded) {
            double waveAge = impactAge;
            double waveRadius = 0.35 + waveAge * 0.34;
            double waveAlpha = 1.0 - smooth(waveAge / 15.0);
            ring(builder, matrix, impact, Math.max(0.0, waveRadius - 0.10), waveRadius, 218, 250, 255, (int) (190.0 * waveAlpha), 32);
        }
    }

    /**
     * Fetches the lance model's quads and measures their bounds once per frame. It then draws the
     * body quads with normal blending, and the edge quads additively in a second pass.
     */
    private static void renderModels(PoseStack pose, Vec3 camera, double now) {
        Minecraft minecraft = Minecraft.m_91087_();
        BakedModel model = minecraft.m_91304_().getModel(MODEL);
        MODEL_RANDOM.m_188584_(6290768097876067660L);
        List<BakedQuad> quads = model.getQuads(null, null, MODEL_RANDOM, ModelData.EMPTY, null);
        ModelBounds bounds = modelBounds(quads);

        renderModelGeometryPass(pose, camera, now, quads, bounds, false);
        renderModelGeometryPass(pose, camera, now, quads, bounds, true);
    }

    /**
     * Runs one of the two model passes for every lance aged 7 to 21, with culling and depth writes
     * off. edgePass picks additive blending and decides which quads drawModelGeometry keeps.
     * reveal starts at 0.06 at age 7 and reaches 1 at age 11, matching tipPosition.
     */
    private static void renderModelGeometryPass(PoseStack pose, Vec3 camera, double now, List<BakedQuad> quads, ModelBounds bounds, boolean edgePass) {
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        RenderSystem.enableBlend();
        if (edgePass) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (VisualLance lance : LANCES) {
            double age = now - lance.startTick;
            if (!lance.visible || age < CHARGE_END || age >= FLASH_END) {
                continue;
            }
            Vec3 tip = tipPosition(lance, age);
            double reveal = age < EMERGE_END ? 0.06 + 0.94 * smooth((age - CHARGE_END) / (EMERGE_END - CHARGE_END)) : 1.0;
            double alpha = modelAlpha(age);
            drawModelGeometry(builder, matrix, quads, bounds, lance, tip, reveal, alpha, edgePass);
        }
        Tesselator.m_85913_().m_85914_();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        pose.m_85849_();
    }

    /**
     * Places the model's quads at the tip in world space. Positions are shifted so the model's
     * base centre sits at the origin, scaled to 6.25 blocks tall, squashed in height by reveal,
     * and turned about the vertical axis by a per-lance angle taken from the seed. Body quads are
     * tinted by height through bodyLight and edge quads use one fixed colour; both take their
     * alpha from modelAlpha.
     */
    private static void drawModelGeometry(
            BufferBuilder builder,
            Matrix4f matrix,
            List<BakedQuad> quads,
            ModelBounds bounds,
            VisualLance lance,
            Vec3 tip,
            double reveal,
            double alpha,
            boolean edgePass
    ) {
        double modelScale = MODEL_HEIGHT / bounds.height();
        double angle = phase(lance.seed);
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);
        for (BakedQuad quad : quads) {
            // A quad is an edge quad when its sprite name equals the white wool sprite; it is
            // skipped when it does not belong to the current pass.
            boolean edge = EDGE_SPRITE.equals(quad.m_173410_().m_245424_().m_246162_());
            if (edge != edgePass) {
                continue;
            }
            int red;
            int green;
            int blue;
            int packedAlpha;
            if (edgePass) {
                red = 133;
                green = 255;
                blue = 250;
                packedAlpha = (int) Math.round(235.0 * alpha);
            } else {
                float normalizedY = (float) ((quadAverageY(quad) - bounds.minY()) * modelScale);
                float light = bodyLight(normalizedY);
                red = Math.round(Mth.m_14179_(light, 0.035F, 0.120F) * 255.0F);
                green = Math.round(Mth.m_14179_(light, 0.250F, 0.820F) * 255.0F);
                blue = Math.round(Mth.m_14179_(light, 0.290F, 0.800F) * 255.0F);
                packedAlpha = (int) Math.round(240.0 * alpha);
            }
            int[] vertices = quad.m_111303_();
            // Each quad packs four vertices into one int array, and the first three ints of each
            // vertex are its x, y and z stored as float bits.
            int stride = vertices.length / 4;
            for (int vertexIndex = 0; vertexIndex < 4; vertexIndex++) {
                int offset = vertexIndex * stride;
                double localX = (Float.intBitsToFloat(vertices[offset]) - bounds.centerX()) * modelScale;
                double localY = (Float.intBitsToFloat(vertices[offset + 1]) - bounds.minY()) * modelScale * reveal;
                double localZ = (Float.intBitsToFloat(vertices[offset + 2]) - bounds.centerZ()) * modelScale;
                // Rotation about the Y axis by the seed angle.
                double rotatedX = localX * cosine + localZ * sine;
                double rotatedZ = -localX * sine + localZ * cosine;
                vertex(builder, matrix, tip.f_82479_ + rotatedX, tip.f_82480_ + localY, tip.f_82481_ + rotatedZ, red, green, blue, packedAlpha);
            }
        }
    }

    /**
     * Scans every vertex of every quad to find the model's extent, and returns the horizontal
     * centre, the lowest Y and the height. An empty list, or a model with no height, falls back to
     * origin bounds with height 6.25. That fallback gives a scale of 1 and avoids dividing by
     * zero.
     */
    private static ModelBounds modelBounds(List<BakedQuad> quads) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (BakedQuad quad : quads) {
            int[] vertices = quad.m_111303_();
            int stride = vertices.length / 4;
            for (int vertex = 0; vertex < 4; vertex++) {
                int offset = vertex * stride;
                float x = Float.intBitsToFloat(vertices[offset]);
                float y = Float.intBitsToFloat(vertices[offset + 1]);
                float z = Float.intBitsToFloat(vertices[offset + 2]);
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                maxZ = Math.max(maxZ, z);
            }
        }
        if (!Double.isFinite(minY) || maxY - minY < 0.00001) {
            return new ModelBounds(0.0, 0.0, 0.0, MODEL_HEIGHT);
        }
        return new ModelBounds((minX + maxX) * 0.5, minY, (minZ + maxZ) * 0.5, maxY - minY);
    }

    /**
     * Mean of the quad's four vertex Y values, in model units.
     */
    private static float quadAverageY(BakedQuad quad) {
        int[] vertices = quad.m_111303_();
        int stride = vertices.length / 4;
        float total = 0.0F;
        for (int vertex = 0; vertex < 4; vertex++) {
            total += Float.intBitsToFloat(vertices[vertex * stride + 1]);
        }
        return total * 0.25F;
    }

    /**
     * Maps a height along the scaled lance (0 to about 6.25) to a brightness from 0 to 1. It is
     * bright at the base and fades over the first 2.5 blocks, dark in the middle, and brightens
     * again from 4.35 to 6.25. Example: y 1.25 gives lowerTip 0.5 and upperTip 0, so the result is
     * smooth(0.5) = 0.5.
     */
    private static float bodyLight(float y) {
        float lowerTip = 1.0F - Mth.m_14036_(y / 2.5F, 0.0F, 1.0F);
        float upperTip = Mth.m_14036_((y - 4.35F) / 1.90F, 0.0F, 1.0F);
        return (float) smooth(Math.max(lowerTip, upperTip));
    }

    /**
     * Gives the world position of the lance tip. During emergence the tip moves down from the
     * aperture as reveal grows; at age 9, reveal is 0.53 and the tip is 3.31 blocks below the
     * aperture. From age 11 to 18 it eases from a full model length below the aperture down to
     * 0.12 above the target, and after that it stays at that point.
     */
    private static Vec3 tipPosition(VisualLance lance, double age) {
        if (age < EMERGE_END) {
            double reveal = 0.06 + 0.94 * smooth((age - CHARGE_END) / (EMERGE_END - CHARGE_END));
            return new Vec3(lance.last.f_82479_, lance.sourceY - MODEL_HEIGHT * reveal, lance.last.f_82481_);
        }
        if (age < IMPACT_TICK) {
            double fall = smooth((age - EMERGE_END) / (IMPACT_TICK - EMERGE_END));
            double start = lance.sourceY - MODEL_HEIGHT;
            return new Vec3(lance.last.f_82479_, Mth.m_14139_(fall, start, lance.last.f_82480_ + 0.12), lance.last.f_82481_);
        }
        return lance.last.m_82520_(0.0, 0.12, 0.0);
    }

    /**
     * Model opacity: 0 during charge, full until impact, then easing to 0 over three ticks. Age
     * 19.5 gives 1 − smooth(0.5) = 0.5.
     */
    private static double modelAlpha(double age) {
        if (age < CHARGE_END) {
            return 0.0;
        }
        if (age < IMPACT_TICK) {
            return 1.0;
        }
        return 1.0 - smooth((age - IMPACT_TICK) / (FLASH_END - IMPACT_TICK));
    }

    /**
     * Flat horizontal ring built from one quad per segment; skipped when fully transparent or when
     * the outer radius is not positive.
     */
    private static void ring(BufferBuilder builder, Matrix4f matrix, Vec3 center, double inner, double outer, int red, int green, int blue, int alpha, int segments) {
        if (alpha <= 0 || outer <= 0.0) {
            return;
        }
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments;
            double a1 = Math.PI * 2.0 * (i + 1) / segments;
            vertex(builder, matrix, center.f_82479_ + Math.cos(a0) * inner, center.f_82480_, center.f_82481_ + Math.sin(a0) * inner, red, green, blue, alpha);
            vertex(builder, matrix, center.f_82479_ + Math.cos(a0) * outer, center.f_82480_, center.f_82481_ + Math.sin(a0) * outer, red, green, blue, alpha);
            vertex(builder, matrix, center.f_82479_ + Math.cos(a1) * outer, center.f_82480_, center.f_82481_ + Math.sin(a1) * outer, red, green, blue, alpha);
            vertex(builder, matrix, center.f_82479_ + Math.cos(a1) * inner, center.f_82480_, center.f_82481_ + Math.sin(a1) * inner, red, green, blue, alpha);
        }
    }

    /**
     * Open cone or cylinder around a vertical axis, one quad per segment, opaque at the bottom and
     * fully transparent at the top so it fades upward. Skipped when alpha is not positive or when
     * top is not above bottom.
     */
    private static void verticalShell(BufferBuilder builder, Matrix4f matrix, double bottom, double top, double x, double z, double bottomRadius, double topRadius, int red, int green, int blue, int alpha, int segments) {
        if (alpha <= 0 || top <= bottom) {
            return;
        }
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments;
            double a1 = Math.PI * 2.0 * (i + 1) / segments;
            vertex(builder, matrix, x + Math.cos(a0) * bottomRadius, bottom, z + Math.sin(a0) * bottomRadius, red, green, blue, alpha);
            vertex(builder, matrix, x + Math.cos(a1) * bottomRadius, bottom, z + Math.sin(a1) * bottomRadius, red, green, blue, alpha);
            vertex(builder, matrix, x + Math.cos(a1) * topRadius, top, z + Math.sin(a1) * topRadius, red, green, blue, 0);
            vertex(builder, matrix, x + Math.cos(a0) * topRadius, top, z + Math.sin(a0) * topRadius, red, green, blue, 0);
        }
    }

    /**
     * Two perpendicular vertical quads, one along X and one along Z, each fading from alpha at the
     * bottom to 0 at the top, so the beam shows from any horizontal angle.
     */
    private static void crossedBeam(BufferBuilder builder, Matrix4f matrix, double bottom, double top, double x, double z, double width, int red, int green, int blue, int alpha) {
        vertex(builder, matrix, x - width, bottom, z, red, green, blue, alpha);
        vertex(builder, matrix, x + width, bottom, z, red, green, blue, alpha);
        vertex(builder, matrix, x + width, top, z, red, green, blue, 0);
        vertex(builder, matrix, x - width, top, z, red, green, blue, 0);
        vertex(builder, matrix, x, bottom, z - width, red, green, blue, alpha);
        vertex(builder, matrix, x, top, z - width, red, green, blue, 0);
        vertex(builder, matrix, x, top, z + width, red, green, blue, 0);
        vertex(builder, matrix, x, bottom, z + width, red, green, blue, alpha);
    }

    /**
     * Flat strip from one point to another, twice width wide, fading to transparent at the far
     * end. Its width lies horizontally across the direction; for a vertical segment the cross
     * product vanishes, so the X axis is used instead.
     */
    private static void ribbon(BufferBuilder builder, Matrix4f matrix, Vec3 from, Vec3 to, double width, int red, int green, int blue, int alpha) {
        Vec3 direction = to.m_82546_(from);
        Vec3 side = direction.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (side.m_82556_() < 0.000001) {
            side = new Vec3(width, 0.0, 0.0);
        } else {
            side = side.m_82541_().m_82490_(width);
        }
        vertex(builder, matrix, from.m_82546_(side), red, green, blue, alpha);
        vertex(builder, matrix, from.m_82549_(side), red, green, blue, alpha);
        vertex(builder, matrix, to.m_82549_(side), red, green, blue, 0);
        vertex(builder, matrix, to.m_82546_(side), red, green, blue, 0);
    }

    /**
     * Quad turned toward the camera: right lies horizontally across the view and up completes the
     * basis, so the quad spans halfWidth by halfHeight around the centre.
     */
    private static void billboard(BufferBuilder builder, Matrix4f matrix, Vec3 camera, Vec3 center, double halfWidth, double halfHeight, int red, int green, int blue, int alpha) {
        Vec3 view = center.m_82546_(camera).m_82541_();
        Vec3 right = view.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 0.00001) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = right.m_82537_(view).m_82541_();
        orientedQuad(builder, matrix, center, right, up, halfWidth, halfHeight, red, green, blue, alpha);
    }

    /**
     * Emits the four corners in order around the centre; right and up set the axes and the two
     * half sizes set the extent.
     */
    private static void orientedQuad(BufferBuilder builder, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, double halfWidth, double halfHeight, int red, int green, int blue, int alpha) {
        Vec3 r = right.m_82490_(halfWidth);
        Vec3 u = up.m_82490_(halfHeight);
        vertex(builder, matrix, center.m_82546_(r).m_82546_(u), red, green, blue, alpha);
        vertex(builder, matrix, center.m_82549_(r).m_82546_(u), red, green, blue, alpha);
        vertex(builder, matrix, center.m_82549_(r).m_82549_(u), red, green, blue, alpha);
        vertex(builder, matrix, center.m_82546_(r).m_82549_(u), red, green, blue, alpha);
    }

    private static void vertex(BufferBuilder builder, Matrix4f matrix, Vec3 point, int red, int green, int blue, int alpha) {
        vertex(builder, matrix, point.f_82479_, point.f_82480_, point.f_82481_, red, green, blue, alpha);
    }

    /**
     * Vertex with position and colour only, matching the format the batches are started with.
     * Alpha is clamped to 0 to 255, so callers may pass values outside that range.
     */
    private static void vertex(BufferBuilder builder, Matrix4f matrix, double x, double y, double z, int red, int green, int blue, int alpha) {
        builder.m_252986_(matrix, (float) x, (float) y, (float) z)
                .m_6122_(red, green, blue, Mth.m_14045_(alpha, 0, 255))
                .m_5752_();
    }

    /**
     * Clamps the value to 0 to 1 and applies the smoothstep curve 3v² − 2v³, so 0.5 maps to 0.5
     * and 0.25 maps to 0.15625.
     */
    private static double smooth(double value) {
        value = Mth.m_14008_(value, 0.0, 1.0);
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Angle from 0 to 2π taken from 16 bits of the seed, starting at bit 11. The same seed always
     * gives the same angle, so callers add offsets to the seed to get a different angle per
     * element.
     */
    private static double phase(long seed) {
        return ((seed >>> 11) & 0xFFFFL) / 65535.0 * Math.PI * 2.0;
    }

    /**
     * Deterministic pseudo-random value from 0 to 1 for a seed and a salt. The salt is spread by a
     * large multiplier, the value is mixed by xor-shifts and multiplications, and the low 24 bits
     * are divided by 2^24 − 1. Different salts give unrelated-looking values for the same lance.
     */
    private static double noise(long seed, int salt) {
        long value = seed + salt * -7046029254386353131L;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        value ^= value >>> 31;
        return (value & 0xFFFFFFL) / 16777215.0;
    }

    /**
     * Per-lance detail tier set by distance rank; CORE lances skip the drops, arcs, spirals and
     * motes and get a single strand.
     */
    private enum Detail {
        CORE,
        MEDIUM,
        FULL
    }

    /**
     * Model extent in the model's own units: horizontal centre, lowest point and height.
     */
    private record ModelBounds(double centerX, double minY, double centerZ, double height) {
    }

    /**
     * Mutable per-lance state. The identifiers, seed and sourceY are fixed at creation, while
     * last, detail, visible, locked, grounded and apertureScale are rewritten during rendering.
     */
    private static final class VisualLance {
        private final UUID castId;
        private final int targetEntityId;
        private final long startTick;
        private final long impactTick;
        private final long seed;
        private final double sourceY;
        /**
         * Latest known target position; it starts at the packet's position and stops changing once
         * the lance is locked.
         */
        private Vec3 last;
        /**
         * Null until the lance is first ranked as visible.
         */
        private Detail detail;
        private boolean visible;
        private boolean locked;
        /**
         * Starts true and changes only when a target reading says otherwise, so a lance whose
         * target is never found still draws the ground ring.
         */
        private boolean grounded = true;
        private double apertureScale = 1.0;

        private VisualLance(
                UUID castId,
                int targetEntityId,
                long startTick,
                long impactTick,
                long seed,
                Vec3 initial,
                double sourceY
        ) {
            this.castId = castId;
            this.targetEntityId = targetEntityId;
            this.startTick = startTick;
            this.impactTick = impactTick;
            this.seed = seed;
            this.last = initial;
            this.sourceY = sourceY;
        }
    }

}
