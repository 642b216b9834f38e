/*
 * Draws an animated rune shield around nearby players and Constructs once the level has rendered.
 * Two handlers on the same render event work together. The highest-priority one copies the view
 * matrices at the after-sky stage into static fields. The lowest-priority one, at the after-level
 * stage, rebuilds a pose stack from that copy, picks eligible entities, queues rune sprites and
 * glow geometry for each into a private buffer source, and then flushes it. Each shield is four
 * tilted rings of camera-facing runes, seven drifting runes, a three-layer haze band and a wavy
 * ribbon, all animated by tick count plus partial tick.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.construct.ConstructArmQuality;
import com.belbevan.mia.construct.ConstructProgramData;
import com.belbevan.mia.construct.RunicAegisService;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.mna.api.entities.construct.ConstructCapability;
import com.mna.entities.constructs.animated.Construct;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RunicShieldRenderer {
    private static final ResourceLocation RUNES = MnAIntegratedAdventures.id("textures/effect/runic_shield_runes.png");
    private static final RenderType RUNE_TYPE = RenderType.m_110473_(RUNES);
    /**
     * Private buffer source with its own builder for each shield render type, so the flush at the
     * end of render draws only shield geometry; any other render type falls into the 256-byte
     * fallback builder.
     */
    private static final MultiBufferSource.BufferSource SHIELD_BUFFERS = MultiBufferSource.m_109900_(Map.of(
            RUNE_TYPE, new BufferBuilder(16384),
            RunicShieldRenderType.GLOW, new BufferBuilder(32768)
    ), new BufferBuilder(256));
    /**
     * Constructs already logged once; the weak keys let unloaded constructs drop out of the set
     * instead of being held alive by it.
     */
    private static final Set<Construct> LOGGED_CONSTRUCT_PROBES = Collections.newSetFromMap(new WeakHashMap<>());

    private static final int RINGS = 4;
    private static final int RUNES_PER_RING = 10;
    private static final int RIBBON_SEGMENTS = 64;
    private static final float HORIZONTAL_SCALE = 1.25F;
    private static final float CONSTRUCT_HORIZONTAL_SCALE = 1.55F;
    /**
     * Per-ring tables indexed 0 to RINGS-1; each of the four arrays must keep exactly RINGS
     * entries or renderRuneRings indexes past the end.
     */
    private static final float[] HEIGHT_OFFSETS = {-0.62F, -0.22F, 0.22F, 0.62F};
    private static final float[] RADII = {0.64F, 0.76F, 0.76F, 0.64F};
    /**
     * Ring tilts in degrees, converted to radians in renderRuneRings; the alternating signs tip
     * neighbouring rings opposite ways.
     */
    private static final float[] TILTS = {10F, -6F, 6F, -10F};
    /**
     * Spin in radians per tick; the alternating signs make neighbouring rings turn in opposite
     * directions.
     */
    private static final float[] SPEEDS = {0.018F, -0.022F, 0.016F, -0.020F};

    // View matrices captured after the sky pass and reused for all shield rendering.
    private static final Matrix4f CLEAN_VIEW_POSE = new Matrix4f();
    private static final Matrix3f CLEAN_VIEW_NORMAL = new Matrix3f();
    /**
     * Level the stored matrices came from; render compares it to the current level so a capture
     * from an earlier world is not reused.
     */
    private static ClientLevel cleanViewLevel;
    private static boolean hasCleanView;

    private RunicShieldRenderer() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureView(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The level may be null here, which makes captureCleanView clear the stored view rather
        // than copy it.
        captureCleanView(minecraft.f_91073_, event.getPoseStack());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Skips the frame when there is no world, no capture yet, or the capture belongs to a
        // different level.
        if (level == null || !hasCleanView || cleanViewLevel != level) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        MultiBufferSource.BufferSource buffers = SHIELD_BUFFERS;
        PoseStack poseStack = cleanViewPoseStack();
        float partialTick = event.getPartialTick();
        // In first person the local player's own shield is skipped, so it never draws around the
        // camera.
        boolean firstPerson = minecraft.f_91066_.m_92176_().m_90612_();

        for (Player player : level.m_6907_()) {
            // Comparing squared distance with 64 squared limits shields to 64 blocks without a
            // square root; the check uses the current position, not the interpolated one.
            if (canRenderShield(player) && player.m_20182_().m_82557_(cameraPosition) <= 64.0D * 64.0D
                    && !(firstPerson && player == minecraft.f_91074_)) {
                renderWorldShield(player, partialTick, camera, cameraPosition, poseStack, buffers);
            }
        }
        // Constructs are picked from all rendered entities, and each is probed for logging before
        // its eligibility is checked.
        for (Entity entity : level.m_104735_()) {
            if (entity instanceof Construct construct) {
                logConstructProbe(construct);
                if (canRenderConstructShield(construct)
                        && construct.m_20182_().m_82557_(cameraPosition) <= 64.0D * 64.0D) {
                    renderWorldShield(construct, partialTick, camera, cameraPosition, poseStack, buffers);
                }
            }
        }

        // Ends the rune batch and then the glow batch, drawing everything queued this frame with
        // the glow on top of the runes.
        buffers.m_109912_(RUNE_TYPE);
        buffers.m_109912_(RunicShieldRenderType.GLOW);
    }

    private static void captureCleanView(ClientLevel level, PoseStack source) {
        if (level == null) {
            hasCleanView = false;
            cleanViewLevel = null;
            return;
        }
        // Matrix set copies the values, so later changes to the event's pose stack do not touch
        // the stored view.
        CLEAN_VIEW_POSE.set(source.m_85850_().m_252922_());
        CLEAN_VIEW_NORMAL.set(source.m_85850_().m_252943_());
        cleanViewLevel = level;
        hasCleanView = true;
    }

    private static PoseStack cleanViewPoseStack() {
        // A fresh stack each frame, seeded from the stored copy, so the translations and rotations
        // pushed per shield never modify the captured matrices.
        PoseStack poseStack = new PoseStack();
        poseStack.m_85850_().m_252922_().set(CLEAN_VIEW_POSE);
        poseStack.m_85850_().m_252943_().set(CLEAN_VIEW_NORMAL);
        return poseStack;
    }

    private static boolean canRenderShield(LivingEntity entity) {
        return entity.m_21023_(MIAEffectRegistry.RUNIC_SHIELD.get())
                && !entity.m_5833_()
                && !entity.m_20145_();
    }

    private static boolean canRenderConstructShield(Construct construct) {
        // Spectator and invisible constructs are excluded first, even when they carry the effect
        // or the aegis.
        if (construct.m_5833_() || construct.m_20145_()) {
            return false;
        }
        if (construct.m_21023_(MIAEffectRegistry.RUNIC_SHIELD.get())) {
            return true;
        }
        // Constructs with a Runic Aegis hat and a blocking arm show the shield while not hunting.
        return ConstructProgramData.hasAegis(construct.getConstructData().getHat())
                && ConstructArmQuality.bestQuality(construct.getConstructData(), ConstructCapability.BLOCK) > 0
                && !RunicAegisService.isHunting(construct);
    }

    private static void logConstructProbe(Construct construct) {
        // Set.add returns false for a construct already present, so each construct is logged at
        // most once while it stays loaded.
        if (!LOGGED_CONSTRUCT_PROBES.add(construct)) {
            return;
        }
        int shieldQuality = ConstructArmQuality.bestQuality(construct.getConstructData(), ConstructCapability.BLOCK);
        MnAIntegratedAdventures.LOGGER.debug(
                "Runic Shield client probe for construct {}: effect={}, aegis={}, shieldQuality={}, hunting={}, invisible={}",
                construct.m_19879_(),
                construct.m_21023_(MIAEffectRegistry.RUNIC_SHIELD.get()),
                ConstructProgramData.hasAegis(construct.getConstructData().getHat()),
                shieldQuality,
                RunicAegisService.isHunting(construct),
                construct.m_20145_());
    }

    private static void renderWorldShield(LivingEntity player, float partialTick, Camera camera, Vec3 cameraPosition,
                                          PoseStack poseStack, MultiBufferSource buffers) {
        // Blends the previous and current positions by partialTick, then subtracts the camera
        // position to get camera-relative offsets for the current frame.
        double dx = Mth.m_14139_(partialTick, player.f_19790_, player.m_20185_()) - cameraPosition.f_82479_;
        double dy = Mth.m_14139_(partialTick, player.f_19791_, player.m_20186_()) - cameraPosition.f_82480_;
        double dz = Mth.m_14139_(partialTick, player.f_19792_, player.m_20189_()) - cameraPosition.f_82481_;

        poseStack.m_85836_();
        // Centres the shield at half the bounding-box height; a 1.8-tall entity is centred 0.9
        // above its feet.
        poseStack.m_85837_(dx, dy + player.m_20206_() * 0.5D, dz);
        renderShieldAtOrigin(player, partialTick, camera, poseStack, buffers);
        poseStack.m_85849_();
    }

    private static void renderShieldAtOrigin(LivingEntity player, float partialTick, Camera camera,
                                             PoseStack poseStack, MultiBufferSource buffers) {
        // Keep a minimum size so small entities still show a visible shield.
        float verticalScale = Math.max(0.75F, player.m_20206_() / 1.8F);
        // Constructs are widened to at least 1.55; a 1.8-tall construct gets a vertical scale of
        // 1.0 and a horizontal scale of 1.55.
        float horizontalScale = player instanceof Construct
                ? Math.max(verticalScale, CONSTRUCT_HORIZONTAL_SCALE)
                : verticalScale;
        float time = player.f_19797_ + partialTick;
        // Brighten while the entity is recently hurt.
        float pulse = player.f_20916_ > 0 ? 1.55F : 1.0F;

        VertexConsumer runes = buffers.m_6299_(RUNE_TYPE);
        renderRuneRings(runes, player, time, horizontalScale, verticalScale, pulse, camera, poseStack);
        renderDriftingRunes(runes, player, time, horizontalScale, verticalScale, pulse, camera, poseStack);

        VertexConsumer glow = buffers.m_6299_(RunicShieldRenderType.GLOW);
        // Haze and ribbon use the entity-centred matrix without camera rotation, so they lie as
        // horizontal loops around the entity instead of facing the viewer.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        renderEquatorialHaze(glow, matrix, time, horizontalScale, verticalScale, pulse);
        renderLightRibbon(glow, matrix, time, horizontalScale, verticalScale, pulse);
    }

    private static void renderRuneRings(VertexConsumer consumer, LivingEntity player, float time,
                                        float horizontalScale, float verticalScale, float pulse, Camera camera,
                                        PoseStack poseStack) {
        for (int ring = 0; ring < RINGS; ring++) {
            float tilt = TILTS[ring] * 0.017453292F;
            // Phase spins the runes around the ring; adding ring times 0.83 staggers the rings'
            // starting angles.
            float phase = time * SPEEDS[ring] + ring * 0.83F;
            // Precession turns each ring's tilt axis at 35% of its spin speed, with rings starting
            // a quarter turn (pi/2) apart.
            float precession = time * SPEEDS[ring] * 0.35F + ring * 1.5707964F;
            // Ring 0 on a player of scale 1 gives 0.64 × 1.25 × 1 = 0.8 blocks.
            float radius = RADII[ring] * HORIZONTAL_SCALE * horizontalScale;
            float height = HEIGHT_OFFSETS[ring] * verticalScale;
            for (int rune = 0; rune < RUNES_PER_RING; rune++) {
                float theta = 6.2831855F * rune / RUNES_PER_RING + phase;
                Vec3 position = tiltedRingPosition(theta, radius, height, tilt, precession);
                // Picks one of 12 atlas cells, varied by entity id, ring and slot; floorMod keeps
                // the index non-negative even for a negative sum.
                int sprite = Math.floorMod(player.m_19879_() + ring * 7 + rune * 5, 12);
                // The base alpha swings between 92 and 132; times the hurt pulse 1.55 the top
                // becomes about 205, and the clamp holds the result within 24 to 210.
                int alpha = Mth.m_14045_(Math.round((112.0F + 20.0F * Mth.m_14031_(theta * 2.0F + time * 0.05F)) * pulse), 24, 210);
                renderRune(consumer, poseStack, camera, position, 0.145F * verticalScale, sprite, alpha);
            }
        }
    }

    /**
     * Places a point on a circle of the given radius, tilts the circle about X by tilt, and
     * rotates the result about Y by precession. With theta 0 this gives (radius·cos p, height,
     * −radius·sin p).
     */
    private static Vec3 tiltedRingPosition(float theta, float radius, float height, float tilt, float precession) {
        double localX = Mth.m_14089_(theta) * radius;
        double tiltedY = -Mth.m_14031_(theta) * radius * Mth.m_14031_(tilt);
        double tiltedZ = Mth.m_14031_(theta) * radius * Mth.m_14089_(tilt);
        double cos = Mth.m_14089_(precession);
        double sin = Mth.m_14031_(precession);
        return new Vec3(localX * cos + tiltedZ * sin, height + tiltedY, -localX * sin + tiltedZ * cos);
    }

    private static void renderDriftingRunes(VertexConsumer consumer, LivingEntity player, float time,
                                            float horizontalScale, float verticalScale, float pulse, Camera camera,
                                            PoseStack poseStack) {
        for (int mote = 0; mote < 7; mote++) {
            // Each mote starts 2.399 radians after the previous one and moves slightly faster, so
            // the seven motes spread apart and drift relative to one another.
            float theta = time * (0.008F + mote * 0.0007F) + mote * 2.399F;
            // The radius breathes by ±0.06 around 0.84 before scaling, which keeps the motes just
            // outside the rune rings.
            float radius = (0.84F + 0.06F * Mth.m_14031_(time * 0.025F + mote)) * HORIZONTAL_SCALE * horizontalScale;
            float height = 0.10F * Mth.m_14031_(time * 0.035F + mote * 1.7F) * verticalScale;
            Vec3 position = new Vec3(Mth.m_14089_(theta) * radius, height, Mth.m_14031_(theta) * radius);
            int sprite = Math.floorMod(player.m_19879_() * 3 + mote * 5, 12);
            int alpha = Mth.m_14045_(Math.round((50.0F + 22.0F * Mth.m_14031_(time * 0.06F + mote)) * pulse), 12, 125);
            renderRune(consumer, poseStack, camera, position, 0.075F * verticalScale, sprite, alpha);
        }
    }

    private static void renderRune(VertexConsumer consumer, PoseStack poseStack, Camera camera,
                                   Vec3 position, float size, int sprite, int alpha) {
        // Translates to the rune's position and then applies the camera's rotation, so each quad
        // faces the viewer whatever the ring's tilt.
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
        poseStack.m_252781_(camera.m_253121_());
        PoseStack.Pose pose = poseStack.m_85850_();
        // The atlas has 4 columns and 3 rows; sprite 6 selects column 2, row 1, with u from 0.5 to
        // 0.75 and v from 1/3 to 2/3.
        float u0 = (sprite % 4) * 0.25F;
        float v0 = (sprite / 4) / 3.0F;
        float u1 = u0 + 0.25F;
        float v1 = v0 + 1.0F / 3.0F;
        // The corners go bottom-left, bottom-right, top-right, top-left, with v1 at the bottom so
        // the sprite is not drawn upside down.
        runeVertex(consumer, pose, -size, -size, u0, v1, alpha);
        runeVertex(consumer, pose, size, -size, u1, v1, alpha);
        runeVertex(consumer, pose, size, size, u1, v0, alpha);
        runeVertex(consumer, pose, -size, size, u0, v0, alpha);
        poseStack.m_85849_();
    }

    private static void runeVertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float u,
                                   float v, int alpha) {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        // Applies a fixed warm tint with only alpha varying per rune; the normal points along +Z
        // in the rotated pose, toward the viewer.
        consumer.m_252986_(matrix, x, y, 0.0F).m_6122_(255, 239, 181, alpha)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
    }

    private static void renderEquatorialHaze(VertexConsumer consumer, Matrix4f matrix, float time,
                                             float horizontalScale, float verticalScale, float pulse) {
        for (int layer = 0; layer < 3; layer++) {
            // Each of the three layers sits slightly farther out, higher by 0.035 steps around the
            // centre and thinner; layer 0 uses alpha 12, or 19 when hurt (18.6 rounded), clamped
            // to 5 to 36.
            float radius = (0.70F + layer * 0.035F) * HORIZONTAL_SCALE * horizontalScale;
            float verticalCenter = (layer - 1) * 0.035F * verticalScale;
            float halfHeight = (0.055F - layer * 0.008F) * verticalScale;
            int alpha = Mth.m_14045_(Math.round((12.0F + layer * 3.0F) * pulse), 5, 36);
            renderBand(consumer, matrix, radius, verticalCenter, halfHeight, time, 0.018F + layer * 0.005F,
                    alpha, 233, 202, 137);
        }
    }

    private static void renderLightRibbon(VertexConsumer consumer, Matrix4f matrix, float time,
                                          float horizontalScale, float verticalScale, float pulse) {
        // 72 normally and 112 when hurt (111.6 rounded), clamped to 32 to 150.
        int alpha = Mth.m_14045_(Math.round(72.0F * pulse), 32, 150);
        for (int segment = 0; segment < RIBBON_SEGMENTS; segment++) {
            float a0 = 6.2831855F * segment / RIBBON_SEGMENTS;
            // For the last segment a1 is exactly 2π, so the strip closes on itself.
            float a1 = 6.2831855F * (segment + 1) / RIBBON_SEGMENTS;
            Vec3 bottom0 = ribbonPoint(a0, time, horizontalScale, verticalScale, -0.012F * verticalScale);
            Vec3 top0 = ribbonPoint(a0, time, horizontalScale, verticalScale, 0.012F * verticalScale);
            Vec3 bottom1 = ribbonPoint(a1, time, horizontalScale, verticalScale, -0.012F * verticalScale);
            Vec3 top1 = ribbonPoint(a1, time, horizontalScale, verticalScale, 0.012F * verticalScale);
            coloredQuad(consumer, matrix, bottom0, bottom1, top1, top0, 255, 225, 153, alpha);
        }
    }

    private static Vec3 ribbonPoint(float angle, float time, float horizontalScale, float verticalScale,
                                    float verticalOffset) {
        // The radius wobbles by ±0.025 twice around the loop and the height waves three times
        // around; both patterns shift with time, so the ribbon appears to flow.
        float radius = (0.82F + 0.025F * Mth.m_14031_(angle * 2.0F - time * 0.035F))
                * HORIZONTAL_SCALE * horizontalScale;
        float y = 0.055F * Mth.m_14031_(angle * 3.0F + time * 0.045F) * verticalScale + verticalOffset;
        return new Vec3(Mth.m_14089_(angle) * radius, y, Mth.m_14031_(angle) * radius);
    }

    /**
     * Builds a closed vertical strip at a fixed radius; its centre line waves three times around
     * the loop with an amplitude of 0.35 of the half-height, so it never drifts outside its own
     * band height.
     */
    private static void renderBand(VertexConsumer consumer, Matrix4f matrix, float radius, float centerY,
                                   float halfHeight, float time, float wave, int alpha, int red, int green, int blue) {
        for (int segment = 0; segment < RIBBON_SEGMENTS; segment++) {
            float a0 = 6.2831855F * segment / RIBBON_SEGMENTS;
            float a1 = 6.2831855F * (segment + 1) / RIBBON_SEGMENTS;
            float y0 = centerY + Mth.m_14031_(a0 * 3.0F + time * wave) * halfHeight * 0.35F;
            float y1 = centerY + Mth.m_14031_(a1 * 3.0F + time * wave) * halfHeight * 0.35F;
            Vec3 bottom0 = new Vec3(Mth.m_14089_(a0) * radius, y0 - halfHeight, Mth.m_14031_(a0) * radius);
            Vec3 top0 = new Vec3(Mth.m_14089_(a0) * radius, y0 + halfHeight, Mth.m_14031_(a0) * radius);
            Vec3 bottom1 = new Vec3(Mth.m_14089_(a1) * radius, y1 - halfHeight, Mth.m_14031_(a1) * radius);
            Vec3 top1 = new Vec3(Mth.m_14089_(a1) * radius, y1 + halfHeight, Mth.m_14031_(a1) * radius);
            coloredQuad(consumer, matrix, bottom0, bottom1, top1, top0, red, green, blue, alpha);
        }
    }

    /**
     * Emits the quad a-b-c-d as two triangles, a-b-c and a-c-d, that share the a–c diagonal.
     */
    private static void coloredQuad(VertexConsumer consumer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                    int red, int green, int blue, int alpha) {
        coloredVertex(consumer, matrix, a, red, green, blue, alpha);
        coloredVertex(consumer, matrix, b, red, green, blue, alpha);
        coloredVertex(consumer, matrix, c, red, green, blue, alpha);
        coloredVertex(consumer, matrix, a, red, green, blue, alpha);
        coloredVertex(consumer, matrix, c, red, green, blue, alpha);
        coloredVertex(consumer, matrix, d, red, green, blue, alpha);
    }

    private static void coloredVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 position,
                                      int red, int green, int blue, int alpha) {
        // Writes position and colour only, with no texture coordinates, light or normal.
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_(red, green, blue, alpha).m_5752_();
    }
}
