/*
 * Client-side visuals and ambience for a frost area effect whose state arrives in server packets.
 * update keeps one Visual per owner UUID in ACTIVE, drops it on an inactive packet or an invalid
 * spell recipe, and sets the service's client flag when the owner is the local player. At the end
 * of each client tick, every visual in the current dimension that has not passed its end time
 * rescans block surfaces at most every 10 ticks, spawns particles near the local player and drives
 * one looping wind sound per owner. Matrices captured at the AFTER_SKY stage are reused at
 * AFTER_LEVEL to draw overlay quads on exposed block faces and drifting wind ribbons. A change of
 * client level clears all visuals, fades every sound and drops the captured view.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.combat.DistantSeaOfFrostService;
import com.belbevan.mia.network.DistantSeaOfFrostStateS2CPacket;
import com.belbevan.mia.spell.offfield.OffFieldParticles;
import com.mna.spells.crafting.SpellRecipe;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class DistantSeaOfFrostClient {
    private static final ResourceLocation SURFACE_BASE_TEXTURE =
            MnAIntegratedAdventures.id("textures/block/effect/distant_sea_of_frost_surface_base.png");
    private static final ResourceLocation SURFACE_WALL_TEXTURE =
            MnAIntegratedAdventures.id("textures/block/effect/distant_sea_of_frost_surface_wall.png");
    private static final ResourceLocation WIND_RIBBON_TEXTURE =
            MnAIntegratedAdventures.id("textures/block/effect/distant_sea_of_frost_wind_ribbon.png");

    /**
     * UP faces are drawn with the top type and every other face with the wall type, even when it
     * uses the base UV set; ribbons get their own type.
     */
    private static final RenderType SURFACE_TOP_RENDER_TYPE = DistantSeaOfFrostRenderType.create(
            "mia_distant_sea_of_frost_surface_top", SURFACE_BASE_TEXTURE
    );
    private static final RenderType SURFACE_WALL_RENDER_TYPE = DistantSeaOfFrostRenderType.create(
            "mia_distant_sea_of_frost_surface_wall", SURFACE_WALL_TEXTURE
    );
    private static final RenderType WIND_RIBBON_RENDER_TYPE = DistantSeaOfFrostRenderType.create(
            "mia_distant_sea_of_frost_wind_ribbon", WIND_RIBBON_TEXTURE
    );

    /**
     * Cap on patches per scan; collectSurfacePatches returns as soon as it is reached, so with a
     * large area only the positions scanned first (lowest y, then z, then x) are kept.
     */
    private static final int MAX_SURFACE_PATCHES = 4096;
    /**
     * In level time ticks; Visual.refreshSurfacePatches skips a scan until this many ticks have
     * passed since the last one.
     */
    private static final long SURFACE_SCAN_INTERVAL = 10L;
    /**
     * Pushes each overlay quad this far outward from its block face, so it does not lie in the
     * same plane as the block's own face.
     */
    private static final float SURFACE_EPSILON = 0.002F;
    /**
     * Surface UVs come from world coordinates times this scale, so one texture span covers 8
     * blocks and neighbouring blocks get continuous coordinates: block x=10 maps to U 1.25..1.375.
     */
    private static final float SURFACE_BASE_UV_SCALE = 0.125F;
    private static final float SURFACE_WALL_UV_SCALE = 0.125F;
    /**
     * Used squared, both for spawning particles around the player and for drawing around the
     * camera.
     */
    private static final double PARTICLE_RENDER_DISTANCE = 128.0;
    /**
     * Radius at which scaledWeatherCount yields exactly the base count; the count grows with the
     * square of radius over this value.
     */
    private static final double WEATHER_DENSITY_REFERENCE_RADIUS = 16.0;
    private static final int BASE_NEAR_WIND_RIBBON_COUNT = 6;
    private static final int MAX_NEAR_WIND_RIBBON_COUNT = 48;
    /**
     * Distance in blocks at each end of a ribbon's travel path over which its alpha ramps between
     * zero and full.
     */
    private static final double WIND_RIBBON_EDGE_FADE_DISTANCE = 4.0;
    /**
     * Angle between the wind direction and the ribbon's U axis in renderNearWeather.
     */
    private static final double WIND_RIBBON_UV_ROTATION = Math.toRadians(90.0);
    private static final double SOUND_MAX_DISTANCE = 72.0;
    private static final float SOUND_MAX_VOLUME = 0.78F;

    /**
     * One dedicated BufferBuilder per render type plus a 256-byte builder for any other type;
     * render fills all three and flushes each type explicitly after every visual has been drawn.
     */
    private static final MultiBufferSource.BufferSource SURFACE_BUFFERS = MultiBufferSource.m_109900_(
            Map.of(
                    SURFACE_TOP_RENDER_TYPE, new BufferBuilder(256 * 256),
                    SURFACE_WALL_RENDER_TYPE, new BufferBuilder(256 * 256),
                    WIND_RIBBON_RENDER_TYPE, new BufferBuilder(128 * 256)
            ),
            new BufferBuilder(256)
    );
    /**
     * Copies of the pose matrices seen at AFTER_SKY; render rebuilds a PoseStack from them instead
     * of using the stack carried by the AFTER_LEVEL event.
     */
    private static final Matrix4f CLEAN_VIEW_POSE = new Matrix4f();
    private static final Matrix3f CLEAN_VIEW_NORMAL = new Matrix3f();
    /**
     * Concurrent map keyed by owner UUID; each active packet replaces that owner's whole Visual.
     */
    private static final Map<UUID, Visual> ACTIVE = new ConcurrentHashMap<>();
    /**
     * One wind sound per owner; the sound removes its own entry when its fade finishes, and only
     * if it is still the instance mapped to that owner.
     */
    private static final Map<UUID, FrostWindSound> WIND_SOUNDS = new HashMap<>();
    /**
     * Level that ACTIVE and WIND_SOUNDS belong to, compared by identity with the client's f_91073_
     * to detect a level change.
     */
    private static ClientLevel activeLevel;
    /**
     * render draws only if a view was captured and it was captured for the same level object.
     */
    private static ClientLevel cleanViewLevel;
    private static boolean hasCleanView;

    private DistantSeaOfFrostClient() {
    }

    /**
     * Applies one state packet; the level check comes first so that a packet arriving in a new
     * level never sits beside visuals from the old one.
     */
    public static void update(DistantSeaOfFrostStateS2CPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != activeLevel) {
            stopAllWindSounds();
            ACTIVE.clear();
            activeLevel = minecraft.f_91073_;
            clearCleanView();
        }

        // An inactive packet removes the visual and fades its sound; the service flag is cleared
        // only when the owner is the local player.
        if (!packet.active()) {
            ACTIVE.remove(packet.ownerId());
            requestWindSoundStop(packet.ownerId());
            if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(packet.ownerId())) {
                DistantSeaOfFrostService.setClientActive(false);
            }
            return;
        }

        // The spell is decoded from the packet's NBT; an invalid recipe removes the visual and
        // fades the sound like an inactive packet but leaves the service flag unchanged.
        SpellRecipe recipe = SpellRecipe.fromNBT(packet.applicationSpell());
        if (!recipe.isValid()) {
            ACTIVE.remove(packet.ownerId());
            requestWindSoundStop(packet.ownerId());
            return;
        }

        // A fresh Visual starts with no patches and the unscanned sentinel, so the next tick
        // always rescans surfaces for it.
        ACTIVE.put(packet.ownerId(), new Visual(packet, recipe));
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(packet.ownerId())) {
            DistantSeaOfFrostService.setClientActive(true);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Same reset as in update, so a level change is handled even when no packet arrives
        // afterwards.
        if (level != activeLevel) {
            stopAllWindSounds();
            ACTIVE.clear();
            activeLevel = level;
            clearCleanView();
        }

        // While paused or without a level nothing is refreshed, and sounds keep their current
        // targets.
        if (level == null || minecraft.m_91104_()) {
            return;
        }

        long now = level.m_46467_();
        for (Visual visual : ACTIVE.values()) {
            DistantSeaOfFrostStateS2CPacket packet = visual.packet();
            // Visuals in another dimension or past endGameTime stay in ACTIVE; only their sound is
            // faded. A later packet or a level change removes them.
            if (!level.m_46472_().m_135782_().equals(packet.dimension()) || now >= packet.endGameTime()) {
                requestWindSoundStop(packet.ownerId());
                continue;
            }

            visual.refreshSurfacePatches(level, now);
            // Particles are spawned only while the local player is within 128 blocks of the middle
            // of the effect column.
            if (minecraft.f_91074_ != null && distanceToCenterSqr(packet, minecraft.f_91074_.m_20182_()) <= PARTICLE_RENDER_DISTANCE * PARTICLE_RENDER_DISTANCE) {
                OffFieldParticles.spawnDistantSeaOfFrost(
                        level,
                        visual.recipe(),
                        new Vec3(packet.centerX(), packet.bottomY(), packet.centerZ()),
                        packet.width(),
                        packet.height(),
                        packet.visualSeed(),
                        now
                );
            }
            updateWindSound(visual, level, minecraft.f_91074_);
        }
    }

    /**
     * Highest priority, so the matrices are taken before other AFTER_SKY listeners get the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureView(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            captureCleanView(Minecraft.m_91087_().f_91073_, event.getPoseStack());
        }
    }

    /**
     * Lowest priority at AFTER_LEVEL, so this draws after other listeners of that stage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Without a captured view for this exact level there is no pose to draw with, so the frame
        // is skipped.
        if (level == null || ACTIVE.isEmpty() || !hasCleanView || cleanViewLevel != level) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        // A new stack seeded from the captured matrices; vertex positions below are passed
        // relative to the camera position.
        PoseStack poseStack = cleanViewPoseStack();
        VertexConsumer topConsumer = SURFACE_BUFFERS.m_6299_(SURFACE_TOP_RENDER_TYPE);
        VertexConsumer wallConsumer = SURFACE_BUFFERS.m_6299_(SURFACE_WALL_RENDER_TYPE);
        VertexConsumer windConsumer = SURFACE_BUFFERS.m_6299_(WIND_RIBBON_RENDER_TYPE);

        // Adding the partial tick gives a fractional time, so fades and ribbon motion change
        // between ticks.
        double now = level.m_46467_() + event.getPartialTick();
        for (Visual visual : ACTIVE.values()) {
            DistantSeaOfFrostStateS2CPacket packet = visual.packet();
            if (!level.m_46472_().m_135782_().equals(packet.dimension()) || now >= packet.endGameTime()) {
                continue;
            }
            if (distanceToCenterSqr(packet, cameraPosition) > PARTICLE_RENDER_DISTANCE * PARTICLE_RENDER_DISTANCE) {
                continue;
            }

            // fade is the product of two ratios, ticks left before endGameTime over 20 and ticks
            // since startGameTime over 20, each passed with limits 0 and 1 to Mth.m_14036_. Ten
            // ticks before the end and long after the start this gives 0.5, so surfaceAlpha is
            // round(117.5)=118 and weatherAlpha round(127.5)=128.
            float fade = Mth.m_14036_((float) ((packet.endGameTime() - now) / 20.0D), 0.0F, 1.0F);
            fade *= Mth.m_14036_((float) ((now - packet.startGameTime()) / 20.0D), 0.0F, 1.0F);
            int surfaceAlpha = Mth.m_14045_(Math.round(235.0F * fade), 0, 235);
            int weatherAlpha = Mth.m_14045_(Math.round(255.0F * fade), 0, 255);
            // Weather ribbons are still drawn when the scan found no surfaces.
            if (!visual.surfacePatches().isEmpty()) {
                renderSurfacePatches(visual.surfacePatches(), cameraPosition, poseStack, topConsumer, wallConsumer, surfaceAlpha);
            }
            renderNearWeather(visual, cameraPosition, poseStack, windConsumer, weatherAlpha, now);
        }

        // Each type is flushed once after the loop, so every visual's quads of one type go out in
        // a single batch.
        SURFACE_BUFFERS.m_109912_(SURFACE_TOP_RENDER_TYPE);
        SURFACE_BUFFERS.m_109912_(SURFACE_WALL_RENDER_TYPE);
        SURFACE_BUFFERS.m_109912_(WIND_RIBBON_RENDER_TYPE);
    }

    /**
     * A null level clears the capture so render cannot reuse matrices from a previous level.
     */
    private static void captureCleanView(ClientLevel level, PoseStack source) {
        if (level == null) {
            clearCleanView();
            return;
        }
        // JOML set copies the values, so later changes to the event's stack do not alter the
        // stored matrices.
        CLEAN_VIEW_POSE.set(source.m_85850_().m_252922_());
        CLEAN_VIEW_NORMAL.set(source.m_85850_().m_252943_());
        cleanViewLevel = level;
        hasCleanView = true;
    }

    /**
     * Built fresh each frame, with its top pose overwritten by the stored matrices.
     */
    private static PoseStack cleanViewPoseStack() {
        PoseStack poseStack = new PoseStack();
        poseStack.m_85850_().m_252922_().set(CLEAN_VIEW_POSE);
        poseStack.m_85850_().m_252943_().set(CLEAN_VIEW_NORMAL);
        return poseStack;
    }

    private static void clearCleanView() {
        hasCleanView = false;
        cleanViewLevel = null;
    }

    /**
     * Squared distance to the middle of the effect column: centre x/z, and y at bottomY plus half
     * the height. With centre (0, 64, 0), height 10 and position (3, 65, 4): dy = 69 - 65 = 4,
     * giving 9 + 16 + 16 = 41.
     */
    private static double distanceToCenterSqr(DistantSeaOfFrostStateS2CPacket packet, Vec3 cameraPosition) {
        double dx = packet.centerX() - cameraPosition.f_82479_;
        double dy = packet.bottomY() + packet.height() * 0.5D - cameraPosition.f_82480_;
        double dz = packet.centerZ() - cameraPosition.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    private static void renderSurfacePatches(
            List<SurfacePatch> patches,
            Vec3 cameraPosition,
            PoseStack poseStack,
            VertexConsumer topConsumer,
            VertexConsumer wallConsumer,
            int alpha
    ) {
        // All patches share the single pose of the captured view.
        PoseStack.Pose pose = poseStack.m_85850_();
        for (SurfacePatch patch : patches) {
            renderSurfacePatch(patch, cameraPosition, pose, topConsumer, wallConsumer, alpha);
        }
    }

    private static void renderSurfacePatch(
            SurfacePatch patch,
            Vec3 cameraPosition,
            PoseStack.Pose pose,
            VertexConsumer topConsumer,
            VertexConsumer wallConsumer,
            int alpha
    ) {
        BlockPos pos = patch.pos();
        // Offset of the block's minimum corner from the camera.
        double x = pos.m_123341_() - cameraPosition.f_82479_;
        double y = pos.m_123342_() - cameraPosition.f_82480_;
        double z = pos.m_123343_() - cameraPosition.f_82481_;

        // Both UV sets are taken from absolute block coordinates; they are equal while both scales
        // are 0.125 but stay separate so top and wall textures can tile differently.
        float baseU0 = pos.m_123341_() * SURFACE_BASE_UV_SCALE;
        float baseU1 = (pos.m_123341_() + 1.0F) * SURFACE_BASE_UV_SCALE;
        float baseV0 = pos.m_123342_() * SURFACE_BASE_UV_SCALE;
        float baseV1 = (pos.m_123342_() + 1.0F) * SURFACE_BASE_UV_SCALE;
        float baseW0 = pos.m_123343_() * SURFACE_BASE_UV_SCALE;
        float baseW1 = (pos.m_123343_() + 1.0F) * SURFACE_BASE_UV_SCALE;
        float wallU0 = pos.m_123341_() * SURFACE_WALL_UV_SCALE;
        float wallU1 = (pos.m_123341_() + 1.0F) * SURFACE_WALL_UV_SCALE;
        float wallV0 = pos.m_123342_() * SURFACE_WALL_UV_SCALE;
        float wallV1 = (pos.m_123342_() + 1.0F) * SURFACE_WALL_UV_SCALE;
        float wallW0 = pos.m_123343_() * SURFACE_WALL_UV_SCALE;
        float wallW1 = (pos.m_123343_() + 1.0F) * SURFACE_WALL_UV_SCALE;

        // Tops use full alpha, or 65% when the block had the foliage tag; every other face uses
        // 55%. With alpha 235 a foliage top gets round(152.75)=153 and a side round(129.25)=129.
        int faceAlpha = switch (patch.face()) {
            case UP -> patch.foliage() ? Math.round(alpha * 0.65F) : alpha;
            default -> Math.round(alpha * 0.55F);
        };

        switch (patch.face()) {
            case UP -> renderSurfaceFace(
                    topConsumer, pose, Direction.UP, x, y, z, SURFACE_EPSILON, faceAlpha,
                    baseU0, baseU1, baseV0, baseV1, baseW0, baseW1
            );
            case WEST -> renderSurfaceFace(
                    wallConsumer, pose, Direction.WEST, x, y, z, SURFACE_EPSILON, faceAlpha,
                    wallU0, wallU1, wallV0, wallV1, wallW0, wallW1
            );
            case EAST -> renderSurfaceFace(
                    wallConsumer, pose, Direction.EAST, x, y, z, SURFACE_EPSILON, faceAlpha,
                    wallU0, wallU1, wallV0, wallV1, wallW0, wallW1
            );
            case NORTH -> renderSurfaceFace(
                    wallConsumer, pose, Direction.NORTH, x, y, z, SURFACE_EPSILON, faceAlpha,
                    wallU0, wallU1, wallV0, wallV1, wallW0, wallW1
            );
            case SOUTH -> renderSurfaceFace(
                    wallConsumer, pose, Direction.SOUTH, x, y, z, SURFACE_EPSILON, faceAlpha,
                    wallU0, wallU1, wallV0, wallV1, wallW0, wallW1
            );
            case DOWN -> renderSurfaceFace(
                    wallConsumer, pose, Direction.DOWN, x, y, z, SURFACE_EPSILON, faceAlpha,
                    baseU0, baseU1, baseV0, baseV1, baseW0, baseW1
            );
        }
    }

    private static void renderSurfaceFace(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Direction face,
            double x,
            double y,
            double z,
            float epsilon,
            int alpha,
            float u0,
            float u1,
            float v0,
            float v1,
            float w0,
            float w1
    ) {
        // Each case places the four corners of a unit square on the named face, shifted outward by
        // epsilon, with the outward normal, using the two world axes that span that face for UV: x
        // and z for UP and DOWN, x and y for NORTH and SOUTH, z and y for WEST and EAST. Bottom
        // corners take v1, so V falls as world y rises.
        switch (face) {
            case UP -> texturedQuad(
                    consumer, pose,
                    new Vec3(x, y + 1.0D + epsilon, z + 1.0D),
                    new Vec3(x + 1.0D, y + 1.0D + epsilon, z + 1.0D),
                    new Vec3(x + 1.0D, y + 1.0D + epsilon, z),
                    new Vec3(x, y + 1.0D + epsilon, z),
                    new Vec3(0.0D, 1.0D, 0.0D), alpha,
                    u0, w1, u1, w1, u1, w0, u0, w0
            );
            case DOWN -> texturedQuad(
                    consumer, pose,
                    new Vec3(x, y - epsilon, z),
                    new Vec3(x + 1.0D, y - epsilon, z),
                    new Vec3(x + 1.0D, y - epsilon, z + 1.0D),
                    new Vec3(x, y - epsilon, z + 1.0D),
                    new Vec3(0.0D, -1.0D, 0.0D), alpha,
                    u0, w1, u1, w1, u1, w0, u0, w0
            );
            // Corners here run from x+1 to x, and the U values run from u1 to u0 with them, so U
            // still follows each corner's world x and wall textures line up across neighbouring
            // blocks whichever way a face is wound.
            case NORTH -> texturedQuad(
                    consumer, pose,
                    new Vec3(x + 1.0D, y, z - epsilon),
                    new Vec3(x, y, z - epsilon),
                    new Vec3(x, y + 1.0D, z - epsilon),
                    new Vec3(x + 1.0D, y + 1.0D, z - epsilon),
                    new Vec3(0.0D, 0.0D, -1.0D), alpha,
                    u1, v1, u0, v1, u0, v0, u1, v0
            );
            case SOUTH -> texturedQuad(
                    consumer, pose,
                    new Vec3(x, y, z + 1.0D + epsilon),
                    new Vec3(x + 1.0D, y, z + 1.0D + epsilon),
                    new Vec3(x + 1.0D, y + 1.0D, z + 1.0D + epsilon),
                    new Vec3(x, y + 1.0D, z + 1.0D + epsilon),
                    new Vec3(0.0D, 0.0D, 1.0D), alpha,
                    u0, v1, u1, v1, u1, v0, u0, v0
            );
            case WEST -> texturedQuad(
                    consumer, pose,
                    new Vec3(x - epsilon, y, z),
                    new Vec3(x - epsilon, y, z + 1.0D),
                    new Vec3(x - epsilon, y + 1.0D, z + 1.0D),
                    new Vec3(x - epsilon, y + 1.0D, z),
                    new Vec3(-1.0D, 0.0D, 0.0D), alpha,
                    w0, v1, w1, v1, w1, v0, w0, v0
            );
            case EAST -> texturedQuad(
                    consumer, pose,
                    new Vec3(x + 1.0D + epsilon, y, z + 1.0D),
                    new Vec3(x + 1.0D + epsilon, y, z),
                    new Vec3(x + 1.0D + epsilon, y + 1.0D, z),
                    new Vec3(x + 1.0D + epsilon, y + 1.0D, z + 1.0D),
                    new Vec3(1.0D, 0.0D, 0.0D), alpha,
                    w1, v1, w0, v1, w0, v0, w1, v0
            );
        }
    }

    /**
     * Uses the full 0..1 texture square: corner a gets (0, 1) and corner c gets (1, 0).
     */
    private static void texturedQuad(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            Vec3 normal,
            int alpha
    ) {
        texturedQuad(consumer, pose, a, b, c, d, normal, alpha, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Emits exactly four vertices in a, b, c, d order, so callers must list corners in order
     * around the quad.
     */
    private static void texturedQuad(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            Vec3 normal,
            int alpha,
            float au,
            float av,
            float bu,
            float bv,
            float cu,
            float cv,
            float du,
            float dv
    ) {
        texturedVertex(consumer, pose, a, au, av, normal, alpha);
        texturedVertex(consumer, pose, b, bu, bv, normal, alpha);
        texturedVertex(consumer, pose, c, cu, cv, normal, alpha);
        texturedVertex(consumer, pose, d, du, dv, normal, alpha);
    }

    /**
     * Every vertex is white with the given alpha and the same fixed overlay and constant argument,
     * so only position, UV and alpha differ; the normal is transformed by the pose's normal matrix
     * before it is written.
     */
    private static void texturedVertex(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 position,
            float u,
            float v,
            Vec3 normal,
            int alpha
    ) {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normalMatrix, (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    /**
     * Ribbon parameters come from a RandomSource seeded only by visualSeed, so every frame
     * regenerates the same ribbons and only now moves them; no per-ribbon state is stored.
     */
    private static void renderNearWeather(
            Visual visual,
            Vec3 cameraPosition,
            PoseStack poseStack,
            VertexConsumer windConsumer,
            int alpha,
            double now
    ) {
        DistantSeaOfFrostStateS2CPacket packet = visual.packet();
        // Width is used as the radius, with a floor of 1 for both radius and height.
        double radius = Math.max(1.0D, packet.width());
        double height = Math.max(1.0D, packet.height());
        Vec3 center = new Vec3(packet.centerX(), packet.bottomY(), packet.centerZ());
        Vec3 wind = windDirection(packet.visualSeed());
        // The wind direction turned 90 degrees in the horizontal plane.
        Vec3 crosswind = new Vec3(-wind.f_82481_, 0.0D, wind.f_82479_);
        // With the 90-degree constant, cosine is about 0 and sine is 1, so ribbonRight is about
        // crosswind and ribbonUp about minus wind; both are horizontal, making each ribbon a flat
        // sheet. For wind (1, 0, 0) the normal works out to (0, -1, 0).
        double ribbonCosine = Math.cos(WIND_RIBBON_UV_ROTATION);
        double ribbonSine = Math.sin(WIND_RIBBON_UV_ROTATION);
        Vec3 ribbonRight = wind.m_82490_(ribbonCosine).m_82549_(crosswind.m_82490_(ribbonSine));
        Vec3 ribbonUp = wind.m_82490_(-ribbonSine).m_82549_(crosswind.m_82490_(ribbonCosine));
        Vec3 ribbonNormal = ribbonRight.m_82537_(ribbonUp).m_82541_();

        PoseStack.Pose pose = poseStack.m_85850_();
        RandomSource random = RandomSource.m_216335_(packet.visualSeed() ^ 0x6A09E667F3BCC909L);
        // The diameter plus 12, so along runs from radius+6 upwind of the centre to radius+6
        // downwind before wrapping.
        double travelDistance = radius * 2.0D + 12.0D;

        int windRibbonCount = scaledWeatherCount(BASE_NEAR_WIND_RIBBON_COUNT, radius, MAX_NEAR_WIND_RIBBON_COUNT);
        for (int i = 0; i < windRibbonCount; i++) {
            // Every ribbon draws its random values in this fixed order, so adding, removing or
            // reordering a draw shifts the values of every later ribbon.
            double phase = random.m_188500_() * travelDistance;
            double speed = 0.12D + random.m_188500_() * 0.10D;
            // Wraps modulo the path length. With radius 16 the path is 44; speed 0.15, phase 10
            // and now 200 give travel (30+10)%44=40, so along = 40-22 = 18 and edgeDistance =
            // min(40, 4) = 4, which is the full fade distance.
            double travel = (now * speed + phase) % travelDistance;
            double along = travel - radius - 6.0D;
            // Distance to the nearer end of the path, so a ribbon fades out before it wraps and
            // fades in after it.
            double edgeDistance = Math.min(travel, travelDistance - travel);
            float edgeFade = Mth.m_14036_((float) (edgeDistance / WIND_RIBBON_EDGE_FADE_DISTANCE), 0.0F, 1.0F);
            // Lateral offset within plus or minus 72% of the radius; the height above bottomY is
            // between 0.65 and 0.65 plus the smaller of height and 3.8.
            double lateral = spread(random, radius * 0.72D);
            double y = 0.65D + random.m_188500_() * Math.min(height, 3.8D);
            Vec3 worldPosition = center.m_82549_(wind.m_82490_(along))
                    .m_82549_(crosswind.m_82490_(lateral))
                    .m_82520_(0.0D, y, 0.0D);
            float width = 5.0F + random.m_188501_() * 6.0F;
            float ribbonHeight = 0.85F + random.m_188501_() * 1.25F;
            // Between 18% and 32% of the weather alpha, times edgeFade, passed with limits 0 and
            // 100. The skip comes after all draws, so skipped ribbons do not shift the random
            // sequence.
            int ribbonAlpha = Mth.m_14045_(Math.round(alpha * (0.18F + random.m_188501_() * 0.14F) * edgeFade), 0, 100);
            if (ribbonAlpha == 0) {
                continue;
            }
            // Converted to a camera-relative position before drawing.
            renderWindRibbon(windConsumer, pose, worldPosition.m_82546_(cameraPosition), ribbonRight, ribbonUp, ribbonNormal, width, ribbonHeight, ribbonAlpha);
        }
    }

    private static void renderWindRibbon(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            Vec3 normal,
            float width,
            float height,
            int alpha
    ) {
        // Corners a to d go around the centre starting at minus right, minus up; UV a=(0,1) and
        // c=(1,0).
        Vec3 halfWidth = right.m_82490_(width * 0.5D);
        Vec3 halfHeight = up.m_82490_(height * 0.5D);
        Vec3 a = center.m_82546_(halfWidth).m_82546_(halfHeight);
        Vec3 b = center.m_82549_(halfWidth).m_82546_(halfHeight);
        Vec3 c = center.m_82549_(halfWidth).m_82549_(halfHeight);
        Vec3 d = center.m_82546_(halfWidth).m_82549_(halfHeight);
        texturedQuad(consumer, pose, a, b, c, d, normal, alpha, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Uses 16 bits of the seed, starting at bit 8, as an angle in [0, 2π). For example, 16384
     * gives π/2 and a direction of about (0, 0, 1).
     */
    private static Vec3 windDirection(long visualSeed) {
        double angle = ((visualSeed >>> 8) & 0xFFFFL) * (Math.PI * 2.0D / 65536.0D);
        return new Vec3(Math.cos(angle), 0.0D, Math.sin(angle)).m_82541_();
    }

    /**
     * Count grows with area. Radius 32 gives ratio 2 and ceil(6*4)=24; radius 8 gives ceil(1.5)=2
     * and radius 64 gives 96; each result is passed with the base count and maximum as limits to
     * Mth.m_14045_.
     */
    private static int scaledWeatherCount(int baseCount, double radius, int maximum) {
        double ratio = Math.max(1.0D, radius) / WEATHER_DENSITY_REFERENCE_RADIUS;
        int scaled = (int) Math.ceil(baseCount * ratio * ratio);
        return Mth.m_14045_(scaled, baseCount, maximum);
    }

    /**
     * Uniform value from -radius up to, but not including, radius.
     */
    private static double spread(RandomSource random, double radius) {
        return (random.m_188500_() * 2.0D - 1.0D) * radius;
    }

    /**
     * Scans the box around the effect cylinder, starting one layer below bottomY so the ground
     * under the effect is included. A column counts when its block centre lies within width of the
     * centre: with width 2 and centre (0.5, 0.5), block x=2, z=0 gives 4 ≤ 4 and is kept, while
     * x=2, z=1 gives 5 and is skipped.
     */
    private static List<SurfacePatch> collectSurfacePatches(ClientLevel level, DistantSeaOfFrostStateS2CPacket packet) {
        List<SurfacePatch> patches = new ArrayList<>();
        int minX = Mth.m_14107_(packet.centerX() - packet.width());
        int maxX = Mth.m_14165_(packet.centerX() + packet.width());
        int minY = Mth.m_14107_(packet.bottomY()) - 1;
        int maxY = Mth.m_14165_(packet.bottomY() + packet.height());
        int minZ = Mth.m_14107_(packet.centerZ() - packet.width());
        int maxZ = Mth.m_14165_(packet.centerZ() + packet.width());
        double radiusSqr = packet.width() * packet.width();

        for (int y = minY; y < maxY; y++) {
            for (int z = minZ; z < maxZ; z++) {
                for (int x = minX; x < maxX; x++) {
                    double dx = x + 0.5D - packet.centerX();
                    double dz = z + 0.5D - packet.centerZ();
                    if (dx * dx + dz * dz > radiusSqr) {
                        continue;
                    }

                    BlockPos pos = new BlockPos(x, y, z);
                    // Positions that fail level.m_46805_ are never read.
                    if (!level.m_46805_(pos)) {
                        continue;
                    }

                    BlockState state = level.m_8055_(pos);
                    if (!isFrostSurfaceBlock(level, pos, state)) {
                        continue;
                    }

                    // The foliage flag only lowers the alpha of top faces.
                    boolean foliage = state.m_204336_(BlockTags.f_13035_);
                    // A face becomes a patch when its neighbour fails m_46805_ or is not a surface
                    // block, so faces between two surface blocks are not drawn. Down faces are
                    // never added.
                    for (Direction face : Direction.values()) {
                        BlockPos neighbor = pos.m_121945_(face);
                        if (!level.m_46805_(neighbor) || !isFrostSurfaceBlock(level, neighbor, level.m_8055_(neighbor))) {
                            if (face != Direction.DOWN) {
                                patches.add(new SurfacePatch(pos, face, foliage));
                            }
                            // Checked after each qualifying face, so the scan stops as soon as the
                            // cap is reached.
                            if (patches.size() >= MAX_SURFACE_PATCHES) {
                                return patches;
                            }
                        }
                    }
                }
            }
        }

        return patches;
    }

    /**
     * Both the block and its neighbours are judged by WorldEffectSurfaces.isFullSurface.
     */
    private static boolean isFrostSurfaceBlock(ClientLevel level, BlockPos pos, BlockState state) {
        return WorldEffectSurfaces.isFullSurface(level, pos, state);
    }

    /**
     * One drawable face: the block, which side to draw and whether the block had the foliage tag.
     */
    private record SurfacePatch(BlockPos pos, Direction face, boolean foliage) {
    }

    /**
     * Fades the sound when there is no player, the player is in another dimension or the player is
     * beyond 72 blocks; otherwise starts or keeps the loop and sets its target volume.
     */
    private static void updateWindSound(Visual visual, ClientLevel level, Player player) {
        UUID ownerId = visual.packet().ownerId();
        if (player == null || !level.m_46472_().m_135782_().equals(visual.packet().dimension())) {
            requestWindSoundStop(ownerId);
            return;
        }

        double distance = Math.sqrt(distanceToCenterSqr(visual.packet(), player.m_20182_()));
        if (distance > SOUND_MAX_DISTANCE) {
            requestWindSoundStop(ownerId);
            return;
        }

        // The loop uses the mna loop_air event; if it is not in the registry, nothing plays or
        // updates.
        SoundEvent soundEvent = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("mna", "loop_air"));
        if (soundEvent == null) {
            return;
        }

        FrostWindSound sound = WIND_SOUNDS.get(ownerId);
        // A new instance is made if none exists, the old one has finished, or the sound manager's
        // m_120403_ does not report it. The replaced instance's later removeWindSound call then
        // leaves the new entry alone.
        if (sound == null || sound.isFinished() || !Minecraft.m_91087_().m_91106_().m_120403_(sound)) {
            sound = new FrostWindSound(ownerId, soundEvent);
            WIND_SOUNDS.put(ownerId, sound);
            Minecraft.m_91087_().m_91106_().m_120367_(sound);
        }

        // Target volume is 0.78 times (1 - distance/72) squared; at 36 blocks that is 0.78 × 0.25
        // = 0.195.
        float distanceFade = Mth.m_14036_(1.0F - (float) (distance / SOUND_MAX_DISTANCE), 0.0F, 1.0F);
        distanceFade *= distanceFade;
        sound.update(visual.packet(), SOUND_MAX_VOLUME * distanceFade);
    }

    /**
     * Only flags a fade; the map entry stays until the sound finishes fading.
     */
    private static void requestWindSoundStop(UUID ownerId) {
        FrostWindSound sound = WIND_SOUNDS.get(ownerId);
        if (sound != null) {
            sound.requestFadeOut();
        }
    }

    /**
     * Flags a fade on every tracked sound but does not clear the map; each sound removes itself
     * when done.
     */
    private static void stopAllWindSounds() {
        for (FrostWindSound sound : WIND_SOUNDS.values()) {
            sound.requestFadeOut();
        }
    }

    /**
     * The identity check keeps a finishing old sound from removing a newer instance registered for
     * the same owner.
     */
    private static void removeWindSound(UUID ownerId, FrostWindSound sound) {
        if (WIND_SOUNDS.get(ownerId) == sound) {
            WIND_SOUNDS.remove(ownerId);
        }
    }

    /**
     * Looping wind sound tied to one owner. f_119573_ starts at 0.001 and moves 16% of the way
     * toward targetVolume each tick; after a fade request it is multiplied by 0.82 per tick until
     * it reaches 0.01 or less, then the sound ends and unregisters. Attenuation is NONE because
     * updateWindSound applies the distance falloff itself.
     */
    private static final class FrostWindSound extends AbstractTickableSoundInstance {
        private final UUID ownerId;
        private float targetVolume;
        private boolean fadingOut;
        private boolean finished;

        private FrostWindSound(UUID ownerId, SoundEvent soundEvent) {
            // Seeded from the owner UUID's low bits, so the same owner always gets the same seed.
            super(soundEvent, SoundSource.PLAYERS, RandomSource.m_216335_(ownerId.getLeastSignificantBits()));
            this.ownerId = ownerId;
            this.f_119573_ = 0.001F;
            this.f_119578_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        /**
         * Places the sound at the middle of the column, the point the distance is measured to, and
         * cancels any pending fade, so a sound faded and updated in the same tick keeps playing.
         */
        private void update(DistantSeaOfFrostStateS2CPacket packet, float targetVolume) {
            this.f_119575_ = packet.centerX();
            this.f_119576_ = packet.bottomY() + packet.height() * 0.5D;
            this.f_119577_ = packet.centerZ();
            this.targetVolume = targetVolume;
            this.fadingOut = false;
        }

        private void requestFadeOut() {
            this.fadingOut = true;
            this.targetVolume = 0.0F;
        }

        private boolean isFinished() {
            return finished;
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        /**
         * From 0.78, fading takes 22 ticks: 0.78 × 0.82^22 ≈ 0.0099. When easing in from 0.001
         * toward 0.78, the first tick reaches about 0.126.
         */
        @Override
        public void m_7788_() {
            if (fadingOut) {
                this.f_119573_ *= 0.82F;
                if (this.f_119573_ <= 0.01F) {
                    // The flag is set before m_119609_ so updateWindSound treats this instance as
                    // finished and builds a new one if needed.
                    finished = true;
                    this.m_119609_();
                    DistantSeaOfFrostClient.removeWindSound(ownerId, this);
                }
                return;
            }

            this.f_119573_ += (targetVolume - this.f_119573_) * 0.16F;
        }
    }

    /**
     * Pairs one packet with its decoded recipe and caches the surface patches found for it; a new
     * packet replaces the whole object.
     */
    private static final class Visual {
        private final DistantSeaOfFrostStateS2CPacket packet;
        private final SpellRecipe recipe;
        private List<SurfacePatch> surfacePatches = List.of();
        /**
         * Long.MIN_VALUE marks "never scanned"; the explicit check avoids computing now minus
         * Long.MIN_VALUE, which would overflow.
         */
        private long lastSurfaceScan = Long.MIN_VALUE;

        private Visual(DistantSeaOfFrostStateS2CPacket packet, SpellRecipe recipe) {
            this.packet = packet;
            this.recipe = recipe;
        }

        private DistantSeaOfFrostStateS2CPacket packet() {
            return packet;
        }

        private SpellRecipe recipe() {
            return recipe;
        }

        private List<SurfacePatch> surfacePatches() {
            return surfacePatches;
        }

        private void refreshSurfacePatches(ClientLevel level, long now) {
            // After a scan at tick 100, calls at 105 return early and the call at 110 rescans.
            if (lastSurfaceScan != Long.MIN_VALUE && now - lastSurfaceScan < SURFACE_SCAN_INTERVAL) {
                return;
            }
            // The list is replaced whole and never changed afterwards, so render always iterates
            // one complete scan result.
            surfacePatches = DistantSeaOfFrostClient.collectSurfacePatches(level, packet);
            lastSurfaceScan = now;
        }
    }
}
