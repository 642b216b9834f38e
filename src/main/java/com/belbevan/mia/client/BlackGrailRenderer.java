/*
 * Draws a floating grail model, with a gold sheen, a two-layer gem and a ring of smoke puffs,
 * beside every nearby player who has the Black Grail effect. It uses the client level-render
 * events in a fixed order: captureView stores the view matrices at the AFTER_SKY stage, and render
 * draws at AFTER_LEVEL using those stored matrices. render only draws when the stored view belongs
 * to the current level. Each player gets a FollowerState, keyed by UUID, that springs the grail
 * toward a point beside the body and eases its yaw. The baked model is split into gold, gem-core
 * and gem-shell quads and cached until a different model instance appears. unload clears all of
 * that static state.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BlackGrailRenderer {
    /**
     * Baked model looked up through the model manager every frame; refreshModel rebuilds the quad
     * caches only when this lookup returns a different instance.
     */
    public static final ResourceLocation MODEL = MnAIntegratedAdventures.id("obj/entity/unholy_grail");

    /**
     * Quads whose sprite matches one of these two names go to the gem passes; any other sprite
     * counts as gold.
     */
    private static final ResourceLocation GEM_CORE_SPRITE = MnAIntegratedAdventures.id("block/effect/unholy_grail_gem_core");
    private static final ResourceLocation GEM_SHELL_SPRITE = MnAIntegratedAdventures.id("block/effect/unholy_grail_gem_shell");

    /**
     * Offsets and sizes below are multiples of the player's bounding-box width or height, so the
     * grail scales with the player's size.
     */
    private static final float LATERAL_WIDTHS = 1.35F;
    private static final float BACKWARD_WIDTHS = 0.5F;
    private static final float CENTER_HEIGHTS = 0.72F;
    private static final float MODEL_HEIGHTS = 0.25F;
    private static final float MODEL_WIDTHS = 0.75F;
    /**
     * Bob and sway amplitudes are fractions of the grail's target height, and their speeds are
     * radians per tick of the wrapped clock.
     */
    private static final float BOB_HEIGHTS = 0.1125F;
    private static final float BOB_SPEED = 0.09F;
    private static final float SWAY_HEIGHTS = 0.037499998F;
    private static final float SWAY_SPEED = 0.075F;
    private static final float SWAY_PHASE_OFFSET = 1.1F;
    /**
     * At 2 degrees per tick, the 36000-tick clock wrap covers exactly 72000 degrees, or 200 whole
     * turns, so the spin stays continuous when the clock wraps.
     */
    private static final float SELF_SPIN_DEGREES_PER_TICK = 2.0F;
    /**
     * Spring acceleration is strength times position error minus damping times velocity relative
     * to the target. Vertical motion uses a softer spring than horizontal motion.
     */
    private static final float HORIZONTAL_SPRING_STRENGTH = 0.36F;
    private static final float HORIZONTAL_SPRING_DAMPING = 1.2F;
    private static final float VERTICAL_SPRING_STRENGTH = 0.25F;
    private static final float VERTICAL_SPRING_DAMPING = 1.0F;
    /**
     * Exponential time constant for yaw easing. A one-tick frame closes about 39 percent of the
     * yaw gap (1 - e^-0.5).
     */
    private static final float YAW_TIME_CONSTANT_TICKS = 2.0F;
    /**
     * Upper bound on how far, in radians, the eased yaw may trail the body yaw. smoothFollowYaw
     * clamps any larger gap to this value.
     */
    private static final float MAX_YAW_LAG_RADIANS = 0.43633232F;
    /**
     * Largest allowed distance between grail and target, enforced after every spring substep. The
     * smaller first-person limit keeps the grail closer to the local viewer's camera.
     */
    private static final double MAX_POSITION_LAG = 0.6;
    private static final double FIRST_PERSON_MAX_POSITION_LAG = 0.35;
    /**
     * Squared distance, 4 blocks, beyond which the grail snaps to its target instead of springing
     * there.
     */
    private static final double TELEPORT_RESET_DISTANCE_SQR = 16.0;
    /**
     * A frame gap of more than this many ticks, a negative gap, or a non-finite gap counts as a
     * discontinuity and resets the follower.
     */
    private static final float MAX_STATE_GAP_TICKS = 20.0F;
    /**
     * Caps the time fed to one spring update. A 5-tick hitch therefore simulates only 2 ticks,
     * which is 8 substeps of 0.25.
     */
    private static final float MAX_SIMULATED_FRAME_TICKS = 2.0F;
    private static final float MAX_SPRING_STEP_TICKS = 0.25F;
    /**
     * Highest speed, in blocks per tick, that the grail may move relative to the target's smoothed
     * velocity while catching up.
     */
    private static final double MAX_RELATIVE_FOLLOW_SPEED = 0.45;
    private static final float TARGET_VELOCITY_TIME_CONSTANT_TICKS = 0.75F;

    /**
     * The shell is drawn at 60 percent alpha. Its brightness runs from 0.92 where the face points
     * at the camera up to 1.0 at grazing angles.
     */
    private static final float GEM_SHELL_ALPHA = 0.6F;
    private static final float GEM_SHELL_MIN_BRIGHTNESS = 0.92F;
    /**
     * The sheen is an additive-looking gold overlay whose alpha never exceeds 0.035, which is
     * about 9 out of 255.
     */
    private static final float GOLD_SHEEN_MAX_ALPHA = 0.035F;
    private static final int GOLD_SHEEN_RED = 224;
    private static final int GOLD_SHEEN_GREEN = 188;
    private static final int GOLD_SHEEN_BLUE = 85;
    private static final float NORMAL_EPSILON = 1.0E-5F;

    /**
     * 81 puffs are drawn per grail, each as an 8-triangle fan. Players farther than 96 blocks from
     * the camera are skipped entirely.
     */
    private static final float SMOKE_PUFF_SCALE = 1.25F;
    private static final int SMOKE_PUFFS = 81;
    private static final int SMOKE_SEGMENTS = 8;
    private static final double MAX_RENDER_DISTANCE_SQR = 96.0 * 96.0;
    /**
     * Reseeded with the same value before every getQuads call, so quad selection is repeatable
     * between refreshes.
     */
    private static final RandomSource MODEL_RANDOM = RandomSource.m_216335_(4777265062014833217L);

    /**
     * Private buffer source with one builder per grail render type. render flushes each of these
     * types explicitly at the end of the frame; the 256-byte builder serves any type outside the
     * map.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(
                    BlackGrailRenderType.GOLD, new BufferBuilder(1024 * 1024),
                    BlackGrailRenderType.GOLD_SHEEN, new BufferBuilder(256 * 1024),
                    BlackGrailRenderType.GEM_CORE, new BufferBuilder(64 * 1024),
                    BlackGrailRenderType.GEM_SHELL, new BufferBuilder(64 * 1024),
                    BlackGrailRenderType.SMOKE, new BufferBuilder(256 * 1024)
            ),
            new BufferBuilder(256));
    /**
     * Copies of the view pose and normal matrices taken at AFTER_SKY. render rebuilds a fresh
     * PoseStack from them, so the grail's transforms start from this captured state rather than
     * from the AFTER_LEVEL event's stack.
     */
    private static final Matrix4f CLEAN_VIEW_POSE = new Matrix4f();
    private static final Matrix3f CLEAN_VIEW_NORMAL = new Matrix3f();
    /**
     * Per-player motion state keyed by player UUID. Entries are created lazily in placement and
     * pruned at the end of each render call.
     */
    private static final Map<UUID, FollowerState> FOLLOWERS = new HashMap<>();

    /**
     * Level the captured matrices belong to. render compares it by identity with the current level
     * and skips the frame on a mismatch, such as right after a level change.
     */
    private static ClientLevel cleanViewLevel;
    private static boolean hasCleanView;
    /**
     * Quad caches derived from cachedModel. cachedBounds must be current before the gold quads are
     * prepared, because foot detection and radial normals read it.
     */
    private static BakedModel cachedModel;
    private static List<BakedQuad> cachedQuads = List.of();
    private static List<PreparedQuad> cachedGoldQuads = List.of();
    private static List<BakedQuad> cachedGemCoreQuads = List.of();
    private static List<PreparedQuad> cachedGemShellQuads = List.of();
    private static ModelBounds cachedBounds = ModelBounds.fallback();

    private BlackGrailRenderer() {
    }

    /**
     * Runs at highest priority on the AFTER_SKY stage only. With no level loaded it clears the
     * capture flag, so render stays idle until a new capture succeeds.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureView(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            hasCleanView = false;
            cleanViewLevel = null;
            return;
        }
        CLEAN_VIEW_POSE.set(event.getPoseStack().m_85850_().m_252922_());
        CLEAN_VIEW_NORMAL.set(event.getPoseStack().m_85850_().m_252943_());
        cleanViewLevel = level;
        hasCleanView = true;
    }

    /**
     * Runs at lowest priority on the AFTER_LEVEL stage. For each qualifying player it computes a
     * placement, samples light at the grail centre, queues the model and smoke into BUFFERS, then
     * prunes followers and flushes every grail render type.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        final Minecraft minecraft = Minecraft.m_91087_();
        final ClientLevel level = minecraft.f_91073_;
        if (level == null || !hasCleanView || cleanViewLevel != level) {
            return;
        }
        // The model must be refreshed before anything is drawn. An empty quad list, for example
        // when the model is missing, skips the whole frame, including follower pruning.
        refreshModel(minecraft);
        if (cachedQuads.isEmpty()) {
            return;
        }

        final Camera camera = event.getCamera();
        final Vec3 cameraPosition = camera.m_90583_();
        final PoseStack pose = cleanViewPoseStack();
        final VertexConsumer goldConsumer = BUFFERS.m_6299_(BlackGrailRenderType.GOLD);
        final VertexConsumer goldSheenConsumer = BUFFERS.m_6299_(BlackGrailRenderType.GOLD_SHEEN);
        final VertexConsumer gemCoreConsumer = BUFFERS.m_6299_(BlackGrailRenderType.GEM_CORE);
        final VertexConsumer gemShellConsumer = BUFFERS.m_6299_(BlackGrailRenderType.GEM_SHELL);
        final VertexConsumer smokeConsumer = BUFFERS.m_6299_(BlackGrailRenderType.SMOKE);
        final float partialTick = event.getPartialTick();
        // Fractional game ticks, wrapped to a bounded range so the float keeps the partial tick.
        // Bob, sway, spin, smoke and the follow spring all run on this one clock.
        final float time = (level.m_46467_() % 36000L) + partialTick;

        for (final Player player : level.m_6907_()) {
            if (!shouldRender(player, cameraPosition)) {
                continue;
            }
            final GrailPlacement placement = placement(minecraft, player, partialTick, time);
            // Light is sampled at the block containing the grail's centre rather than at the
            // player, so the grail darkens or brightens on its own.
            final int packedLight = LevelRenderer.m_109541_(
                    level, BlockPos.m_274561_(placement.center.f_82479_, placement.center.f_82480_, placement.center.f_82481_));
            renderModel(
                    pose, goldConsumer, goldSheenConsumer, gemCoreConsumer, gemShellConsumer,
                    placement, cameraPosition, packedLight);
            renderSmoke(pose, smokeConsumer, camera, placement, cameraPosition, time, player.m_19879_());
        }

        // Drops state for players who are gone or who fail the same first three checks that
        // shouldRender applies. Players out of draw range keep their state, and after more than 20
        // ticks away the gap check resets them.
        FOLLOWERS.entrySet().removeIf(entry -> {
            final Player followedPlayer = level.m_46003_(entry.getKey());
            return followedPlayer == null || !followedPlayer.m_6084_() || followedPlayer.m_5833_()
                    || !followedPlayer.m_21023_(MIAEffectRegistry.THE_BLACK_GRAIL.get());
        });

        // Each type is flushed separately so the five passes draw in this order: gold, sheen, gem
        // core, gem shell, smoke.
        BUFFERS.m_109912_(BlackGrailRenderType.GOLD);
        BUFFERS.m_109912_(BlackGrailRenderType.GOLD_SHEEN);
        BUFFERS.m_109912_(BlackGrailRenderType.GEM_CORE);
        BUFFERS.m_109912_(BlackGrailRenderType.GEM_SHELL);
        BUFFERS.m_109912_(BlackGrailRenderType.SMOKE);
    }

    /**
     * Requires all of the player checks plus a squared distance from the camera of at most 96 *
     * 96.
     */
    private static boolean shouldRender(final Player player, final Vec3 cameraPosition) {
        return player.m_6084_()
                && !player.m_5833_()
                && player.m_21023_(MIAEffectRegistry.THE_BLACK_GRAIL.get())
                && player.m_20182_().m_82557_(cameraPosition) <= MAX_RENDER_DISTANCE_SQR;
    }

    /**
     * Computes where and how large to draw one player's grail this frame, and advances that
     * player's follower state as a side effect. It must be called once per player per frame,
     * because each call consumes the time since the last update.
     */
    private static BlackGrailRenderer.GrailPlacement placement(
            final Minecraft minecraft,
            final Player player,
            final float partialTick,
            final float time) {
        // The player position is interpolated by partialTick between the old and current
        // coordinates, so the target moves smoothly between ticks.
        final double x = Mth.m_14139_((double) partialTick, player.f_19790_, player.m_20185_());
        final double y = Mth.m_14139_((double) partialTick, player.f_19791_, player.m_20186_());
        final double z = Mth.m_14139_((double) partialTick, player.f_19792_, player.m_20189_());
        // Width and height are floored at 0.01 so that zero-sized hitboxes still give a positive
        // scale.
        final float width = Math.max(0.01F, player.m_20205_());
        final float height = Math.max(0.01F, player.m_20206_());
        // Example: width 0.6 and height 1.8 give min(0.45, 0.45) = 0.45 blocks of grail height.
        final float targetHeight = Math.min(height * MODEL_HEIGHTS, width * MODEL_WIDTHS);
        // Body yaw is interpolated in degrees and then converted to radians.
        final float targetYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_)
                * ((float) Math.PI / 180.0F);
        // A new follower starts with the current yaw and time and a null position, which forces
        // the reset branch below on its first frame.
        final FollowerState follower = FOLLOWERS.computeIfAbsent(
                player.m_20148_(),
                ignored -> FollowerState.create(time, targetYaw));
        final float frameDelta = time - follower.lastUpdateTime;
        final boolean discontinuity = !Float.isFinite(frameDelta)
                || frameDelta < 0.0F
                || frameDelta > MAX_STATE_GAP_TICKS;
        if (discontinuity) {
            follower.followYaw = targetYaw;
        } else {
            follower.followYaw = smoothFollowYaw(follower.followYaw, targetYaw, frameDelta);
        }
        // With follow yaw 0, the lateral axis is (1, 0) and the backward axis is (0, -1) in x and
        // z. Both axes rotate with the eased yaw, not the raw body yaw.
        final double leftX = Mth.m_14089_(follower.followYaw);
        final double leftZ = Mth.m_14031_(follower.followYaw);
        final double backwardX = Mth.m_14031_(follower.followYaw);
        final double backwardZ = -Mth.m_14089_(follower.followYaw);
        // Example: width 0.6 gives 0.81 blocks sideways, 0.3 blocks back, and a centre 1.8 * 0.72
        // + 0.225 = 1.521 above the feet.
        final double lateral = width * LATERAL_WIDTHS;
        final double backward = width * BACKWARD_WIDTHS;
        final Vec3 target = new Vec3(
                x + leftX * lateral + backwardX * backward,
                y + height * CENTER_HEIGHTS + targetHeight * 0.5F,
                z + leftZ * lateral + backwardZ * backward);

        final boolean firstPerson = player == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_();
        final double maxLag = firstPerson ? FIRST_PERSON_MAX_POSITION_LAG : MAX_POSITION_LAG;
        // A reset snaps position to the target, zeroes both velocities and stores the time.
        // Otherwise the spring advances by at most MAX_SIMULATED_FRAME_TICKS and the clock is
        // updated here.
        if (discontinuity || follower.position == null || follower.position.m_82557_(target) > TELEPORT_RESET_DISTANCE_SQR) {
            follower.reset(target, targetYaw, time);
        } else {
            follower.advance(target, Math.min(frameDelta, MAX_SIMULATED_FRAME_TICKS), maxLag);
            follower.lastUpdateTime = time;
        }
        // Bob and sway are added after the spring so they never feed back into the follower state.
        // The per-player phase of entity id times 0.37 keeps several grails out of step.
        final double bob = Mth.m_14031_(time * BOB_SPEED + player.m_19879_() * 0.37F) * targetHeight * BOB_HEIGHTS;
        final double sway = Mth.m_14031_(time * SWAY_SPEED + player.m_19879_() * 0.37F + SWAY_PHASE_OFFSET)
                * targetHeight * SWAY_HEIGHTS;
        // Sway moves the grail along the backward axis, not the lateral one.
        final Vec3 center = follower.position.m_82520_(backwardX * sway, bob, backwardZ * sway);
        final float spinYaw = wrapRadians(follower.followYaw + time * SELF_SPIN_DEGREES_PER_TICK * ((float) Math.PI / 180.0F));
        // scale maps model units to world units so the model's full bounding-box height equals
        // targetHeight. The rim offset and radius are the model's top and half-width in world
        // units, and the smoke uses them.
        final float scale = targetHeight / cachedBounds.height;
        return new GrailPlacement(center, targetHeight, scale, cachedBounds.topOffset * scale,
                cachedBounds.horizontalRadius * scale, spinYaw);
    }

    /**
     * Builds one transform for all four model passes: move to the camera-relative centre, spin
     * about the vertical axis, scale, then shift by minus the bounds centre so the model's
     * bounding-box centre lands on the placement centre. The push and pop pair leaves the shared
     * pose unchanged for the smoke.
     */
    private static void renderModel(
            final PoseStack pose,
            final VertexConsumer goldConsumer,
            final VertexConsumer goldSheenConsumer,
            final VertexConsumer gemCoreConsumer,
            final VertexConsumer gemShellConsumer,
            final GrailPlacement placement,
            final Vec3 cameraPosition,
            final int packedLight) {
        final Vec3 relative = placement.center.m_82546_(cameraPosition);
        pose.m_85836_();
        pose.m_85837_(relative.f_82479_, relative.f_82480_, relative.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252961_(placement.spinYaw));
        pose.m_85841_(placement.scale, placement.scale, placement.scale);
        pose.m_85837_(-cachedBounds.centerX, -cachedBounds.centerY, -cachedBounds.centerZ);
        // The camera and the sheen light are both expressed in the quad's own coordinates, so
        // per-vertex shading can use the raw positions and normals stored in PreparedQuad.
        final Vec3 modelCamera = modelSpaceCamera(placement, cameraPosition);
        renderGoldBase(pose, goldConsumer, cachedGoldQuads, packedLight);
        renderGoldSheen(
                pose, goldSheenConsumer, cachedGoldQuads, modelCamera, modelSpaceSheenLight(placement.spinYaw), packedLight);
        renderQuads(pose, gemCoreConsumer, cachedGemCoreQuads, 1.0F, packedLight);
        renderGemShell(pose, gemShellConsumer, cachedGemShellQuads, modelCamera, packedLight);
        pose.m_85849_();
    }

    /**
     * Reverses the model transform for a single point: the offset from the grail centre is rotated
     * by the spin angle, divided by scale, and shifted back by the bounds centre.
     */
    private static Vec3 modelSpaceCamera(final GrailPlacement placement, final Vec3 cameraPosition) {
        final Vec3 offset = cameraPosition.m_82546_(placement.center);
        final double cos = Mth.m_14089_(placement.spinYaw);
        final double sin = Mth.m_14031_(placement.spinYaw);
        final double inverseScale = 1.0 / placement.scale;
        return new Vec3(
                cachedBounds.centerX + (offset.f_82479_ * cos - offset.f_82481_ * sin) * inverseScale,
                cachedBounds.centerY + offset.f_82480_ * inverseScale,
                cachedBounds.centerZ + (offset.f_82479_ * sin + offset.f_82481_ * cos) * inverseScale);
    }

    /**
     * A fixed upward-leaning light direction is rotated with the spin and normalized, so the
     * highlight stays put in the world while the model turns.
     */
    private static Vec3 modelSpaceSheenLight(final float spinYaw) {
        final double worldX = -0.45;
        final double worldY = 0.78;
        final double worldZ = -0.43;
        final double cos = Mth.m_14089_(spinYaw);
        final double sin = Mth.m_14031_(spinYaw);
        return new Vec3(worldX * cos - worldZ * sin, worldY, worldX * sin + worldZ * cos)
                .m_82541_();
    }

    /**
     * Draws quads unchanged with white tint and a single alpha. The gem core uses this path with
     * full alpha.
     */
    private static void renderQuads(
            final PoseStack pose,
            final VertexConsumer consumer,
            final List<BakedQuad> quads,
            final float alpha,
            final int packedLight) {
        for (final BakedQuad quad : quads) {
            consumer.putBulkData(
                    pose.m_85850_(), quad, 1.0F, 1.0F, 1.0F, alpha, packedLight, OverlayTexture.f_118083_, false);
        }
    }

    /**
     * Uses the per-vertex brightness from PreparedQuad, which is 1.0 except on foot quads, where
     * it follows footRadialLevel. The same packed light is used for all four vertices.
     */
    private static void renderGoldBase(
            final PoseStack pose,
            final VertexConsumer consumer,
            final List<PreparedQuad> quads,
            final int packedLight) {
        final int[] light = new int[]{packedLight, packedLight, packedLight, packedLight};
        for (final PreparedQuad quad : quads) {
            consumer.putBulkData(
                    pose.m_85850_(), quad.quad, quad.baseBrightness, 1.0F, 1.0F, 1.0F, 1.0F,
                    light, OverlayTexture.f_118083_, false);
        }
    }

    /**
     * Per vertex, alignment is the absolute cosine between the normal and the direction to the
     * camera. Faces seen edge-on get brightness near 1.0 and faces seen head-on stay near 0.92.
     */
    private static void renderGemShell(
            final PoseStack pose,
            final VertexConsumer consumer,
            final List<PreparedQuad> quads,
            final Vec3 modelCamera,
            final int packedLight) {
        final float[] brightness = new float[4];
        final int[] light = new int[]{packedLight, packedLight, packedLight, packedLight};
        for (final PreparedQuad quad : quads) {
            for (int vertex = 0; vertex < 4; vertex++) {
                final int offset = vertex * 3;
                final double viewX = modelCamera.f_82479_ - quad.positions[offset];
                final double viewY = modelCamera.f_82480_ - quad.positions[offset + 1];
                final double viewZ = modelCamera.f_82481_ - quad.positions[offset + 2];
                final double viewLengthSqr = viewX * viewX + viewY * viewY + viewZ * viewZ;
                float alignment = 0.0F;
                // A camera sitting on the vertex leaves alignment at 0, which is treated as
                // edge-on.
                if (viewLengthSqr > 1.0E-10F) {
                    final double inverseViewLength = 1.0 / Math.sqrt(viewLengthSqr);
                    alignment = Mth.m_14036_((float) Math.abs(
                            quad.normals[offset] * viewX * inverseViewLength
                                    + quad.normals[offset + 1] * viewY * inverseViewLength
                                    + quad.normals[offset + 2] * viewZ * inverseViewLength), 0.0F, 1.0F);
                }
                // Example: alignment 1 gives (1 - 1 - 0.1) / 0.8 < 0, so fresnel is 0 and
                // brightness is 0.92. Alignment 0 gives 1.125, which clamps to 1, so brightness is
                // 1.0.
                final float fresnel = smoothStep((1.0F - alignment - 0.1F) / 0.8F);
                brightness[vertex] = Mth.m_14179_(fresnel, GEM_SHELL_MIN_BRIGHTNESS, 1.0F);
            }
            consumer.putBulkData(pose.m_85850_(), quad.quad, brightness, 1.0F, 1.0F, 1.0F, GEM_SHELL_ALPHA,
                    light, OverlayTexture.f_118083_, false);
        }
    }

    /**
     * Draws a second copy of the gold quads that carries only position and colour per vertex. Its
     * alpha comes from a half-vector highlight between the view and light directions, scaled by
     * the local light level.
     */
    private static void renderGoldSheen(
            final PoseStack pose,
            final VertexConsumer consumer,
            final List<PreparedQuad> quads,
            final Vec3 modelCamera,
            final Vec3 modelLight,
            final int packedLight) {
        final Matrix4f matrix = pose.m_85850_().m_252922_();
        // Sheen strength follows the brighter of the block and sky light levels.
        final float lightLevel = Math.max((packedLight >>> 4) & 0xF, (packedLight >>> 20) & 0xF) / 15.0F;
        // Example: block light 15 gives a response of 1.0. Full darkness gives 0.03, so a faint
        // sheen remains.
        final float lightResponse = 0.03F + lightLevel * (1.0F - 0.03F);
        for (final PreparedQuad quad : quads) {
            for (int vertex = 0; vertex < 4; vertex++) {
                final int offset = vertex * 3;
                final double viewX = modelCamera.f_82479_ - quad.positions[offset];
                final double viewY = modelCamera.f_82480_ - quad.positions[offset + 1];
                final double viewZ = modelCamera.f_82481_ - quad.positions[offset + 2];
                final double viewLengthSqr = viewX * viewX + viewY * viewY + viewZ * viewZ;
                float directionalAlpha = 0.0F;
                if (viewLengthSqr > 1.0E-10F) {
                    final double inverseViewLength = 1.0 / Math.sqrt(viewLengthSqr);
                    final double halfX = viewX * inverseViewLength + modelLight.f_82479_;
                    final double halfY = viewY * inverseViewLength + modelLight.f_82480_;
                    final double halfZ = viewZ * inverseViewLength + modelLight.f_82481_;
                    final double halfLengthSqr = halfX * halfX + halfY * halfY + halfZ * halfZ;
                    if (halfLengthSqr > 1.0E-10F) {
                        final double inverseHalfLength = 1.0 / Math.sqrt(halfLengthSqr);
                        final float normalHalf = Mth.m_14036_((float) (
                                quad.normals[offset] * halfX * inverseHalfLength
                                        + quad.normals[offset + 1] * halfY * inverseHalfLength
                                        + quad.normals[offset + 2] * halfZ * inverseHalfLength), 0.0F, 1.0F);
                        // The highlight lobe starts where the normal and half-vector cosine
                        // reaches 0.65 and is full at 0.95, so only faces close to the half-vector
                        // shine.
                        final float lobe = smoothStep((normalHalf - 0.65F) / 0.30F);
                        directionalAlpha = GOLD_SHEEN_MAX_ALPHA * lobe;
                    }
                }
                final float alpha = directionalAlpha * lightResponse;
                // Alpha is rounded to a byte. Even the strongest sheen gives round(0.035 * 255) =
                // 9.
                consumer.m_252986_(
                                matrix, quad.positions[offset], quad.positions[offset + 1], quad.positions[offset + 2])
                        .m_6122_(GOLD_SHEEN_RED, GOLD_SHEEN_GREEN, GOLD_SHEEN_BLUE, Math.round(alpha * 255.0F))
                        .m_5752_();
            }
        }
    }

    /**
     * Each puff has its own life phase in [0, 1), offset by puff / 81 so that puffs start at
     * staggered points. As life rises, a puff climbs, moves inward from about 1.25 to 0.30 of the
     * rim radius, grows, and fades.
     */
    private static void renderSmoke(
            final PoseStack pose,
            final VertexConsumer consumer,
            final Camera camera,
            final GrailPlacement placement,
            final Vec3 cameraPosition,
            final float time,
            final int playerId) {
        for (int puff = 0; puff < SMOKE_PUFFS; puff++) {
            // Puffs fall into five speed groups, from 0.0065 to 0.0087 cycles per tick.
            // Even-numbered puffs orbit one way and odd-numbered puffs the other.
            final float speed = 0.0065F + (puff % 5) * 0.00055F;
            final float life = Mth.m_14187_(time * speed + puff / (float) SMOKE_PUFFS);
            final float fade = 1.0F - smoothStep(life);
            final float direction = ((puff & 1) == 0) ? 1.0F : -1.0F;
            final float angle = puff * 2.3999631F + playerId * 0.17F
                    + direction * time * (0.018F + (puff % 3) * 0.003F) + life * 1.4F;
            final double radius = placement.rimRadius * (0.30F + 0.95F * (1.0F - life));
            final double wobble = Mth.m_14031_(time * 0.035F + puff * 1.71F) * placement.targetHeight * 0.012F;
            final Vec3 center = placement.center.m_82520_(
                    Mth.m_14089_(angle) * radius,
                    placement.rimOffset + placement.targetHeight * (0.02F + life * 0.36F) + wobble,
                    Mth.m_14031_(angle) * radius);
            final float size = placement.targetHeight * SMOKE_PUFF_SCALE * (0.075F + life * 0.110F);
            // Alpha runs from 128 at birth down to 0. Puffs at 1 or below are skipped to save
            // vertices.
            final int alpha = Mth.m_14045_(Math.round(128.0F * fade), 0, 128);
            if (alpha > 1) {
                drawSmokePuff(pose, consumer, camera, center.m_82546_(cameraPosition), size, alpha);
            }
        }
    }

    /**
     * Draws a camera-facing disc as a fan of SMOKE_SEGMENTS triangles, 3 vertices each, so 24
     * vertices per puff. The centre carries the alpha and the rim is fully transparent, which
     * gives a soft edge.
     */
    private static void drawSmokePuff(
            final PoseStack pose,
            final VertexConsumer consumer,
            final Camera camera,
            final Vec3 relative,
            final float size,
            final int alpha) {
        pose.m_85836_();
        pose.m_85837_(relative.f_82479_, relative.f_82480_, relative.f_82481_);
        pose.m_252781_(camera.m_253121_());
        final Matrix4f matrix = pose.m_85850_().m_252922_();
        for (int segment = 0; segment < SMOKE_SEGMENTS; segment++) {
            final float a0 = 6.2831855F * segment / SMOKE_SEGMENTS;
            final float a1 = 6.2831855F * (segment + 1) / SMOKE_SEGMENTS;
            smokeVertex(consumer, matrix, 0.0F, 0.0F, 18, 12, 24, alpha);
            smokeVertex(consumer, matrix, Mth.m_14089_(a0) * size, Mth.m_14031_(a0) * size, 8, 4, 12, 0);
            smokeVertex(consumer, matrix, Mth.m_14089_(a1) * size, Mth.m_14031_(a1) * size, 8, 4, 12, 0);
        }
        pose.m_85849_();
    }

    private static void smokeVertex(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final float x,
            final float y,
            final int red,
            final int green,
            final int blue,
            final int alpha) {
        consumer.m_252986_(matrix, x, y, 0.0F).m_6122_(red, green, blue, alpha).m_5752_();
    }

    /**
     * Compares the model by identity and rebuilds every cache only when the instance changes. The
     * random source is reseeded first so getQuads gets the same input every time.
     */
    private static void refreshModel(final Minecraft minecraft) {
        final BakedModel model = minecraft.m_91304_().getModel(MODEL);
        if (model == cachedModel) {
            return;
        }
        cachedModel = model;
        MODEL_RANDOM.m_188584_(4777265062014833217L);
        final List<BakedQuad> quads = new ArrayList<>(model.getQuads(null, null, MODEL_RANDOM, ModelData.EMPTY, null));
        cachedQuads = List.copyOf(quads);
        final List<BakedQuad> goldQuads = new ArrayList<>();
        final List<BakedQuad> gemCoreQuads = new ArrayList<>();
        final List<BakedQuad> gemShellQuads = new ArrayList<>();
        for (final BakedQuad quad : quads) {
            final ResourceLocation sprite = quad.m_173410_().m_245424_().m_246162_();
            if (GEM_CORE_SPRITE.equals(sprite)) {
                gemCoreQuads.add(quad);
            } else if (GEM_SHELL_SPRITE.equals(sprite)) {
                gemShellQuads.add(quad);
            } else {
                goldQuads.add(quad);
            }
        }
        // Bounds must be assigned before footRadius and prepareQuad run, because both read
        // cachedBounds.
        cachedBounds = modelBounds(cachedQuads);
        final float footRadius = footRadius(goldQuads);
        // Gold quads whose four vertices share one normal get radial normals, and foot quads get
        // ring brightness. Shell quads keep their own normals and full brightness.
        cachedGoldQuads = goldQuads.stream()
                .map(quad -> prepareQuad(quad, hasFlatVertexNormals(quad), isFootQuad(quad), footRadius))
                .toList();
        cachedGemCoreQuads = List.copyOf(gemCoreQuads);
        cachedGemShellQuads = gemShellQuads.stream()
                .map(quad -> prepareQuad(quad, false, false, 1.0F))
                .toList();
        // Logs the distinct sprite names and the pass sizes at debug level, which shows whether
        // the sprite split matched anything.
        MnAIntegratedAdventures.LOGGER.debug(
                "Black Grail baked sprites: {}; pass quads gold={}, core={}, shell={}",
                cachedQuads.stream().map(quad -> quad.m_173410_().m_245424_().m_246162_()).distinct().toList(),
                cachedGoldQuads.size(), cachedGemCoreQuads.size(), cachedGemShellQuads.size());
    }

    /**
     * Unpacks a baked quad into plain float arrays: stride is the number of ints per vertex, the
     * first three ints are float bits of x, y and z, and the last int holds the signed-byte
     * normal.
     */
    private static PreparedQuad prepareQuad(
            final BakedQuad quad,
            final boolean radialNormals,
            final boolean foot,
            final float footRadius) {
        final int[] vertices = quad.m_111303_();
        final int stride = vertices.length / 4;
        final float[] positions = new float[12];
        final float[] normals = new float[12];
        final float[] baseBrightness = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
        for (int vertex = 0; vertex < 4; vertex++) {
            final int source = vertex * stride;
            final int target = vertex * 3;
            final float x = Float.intBitsToFloat(vertices[source]);
            final float y = Float.intBitsToFloat(vertices[source + 1]);
            final float z = Float.intBitsToFloat(vertices[source + 2]);
            positions[target] = x;
            positions[target + 1] = y;
            positions[target + 2] = z;
            // Foot brightness uses horizontal distance from the model's centre axis divided by
            // footRadius, so the outermost foot vertex maps to 1.0.
            if (foot) {
                final float radius = Mth.m_14116_(
                        (float) ((x - cachedBounds.centerX) * (x - cachedBounds.centerX)
                                + (z - cachedBounds.centerZ) * (z - cachedBounds.centerZ)));
                final float radialLevel = footRadialLevel(radius / footRadius);
                baseBrightness[vertex] = radialLevel;
            }
            final int packedNormal = vertices[source + stride - 1];
            // Each normal component is a signed byte divided by 127, so 127 gives 1.0 and -127
            // gives -1.0.
            float normalX = ((byte) (packedNormal & 0xFF)) / 127.0F;
            float normalY = ((byte) ((packedNormal >>> 8) & 0xFF)) / 127.0F;
            float normalZ = ((byte) ((packedNormal >>> 16) & 0xFF)) / 127.0F;
            // Replaces the horizontal part of the normal with the direction away from the centre
            // axis, keeping its length and its inward or outward sign. Example: normal (1, 0, 0)
            // at offset (0, 0, 1) has dot product 0, so the sign is +1 and the normal becomes (0,
            // 0, 1).
            if (radialNormals) {
                float radialX = (float) (x - cachedBounds.centerX);
                float radialZ = (float) (z - cachedBounds.centerZ);
                final float radialLength = Mth.m_14116_(radialX * radialX + radialZ * radialZ);
                final float horizontalNormalLength = Mth.m_14116_(normalX * normalX + normalZ * normalZ);
                // Vertices on the axis and purely vertical normals are left unchanged, because a
                // zero vector has no direction.
                if (radialLength > NORMAL_EPSILON && horizontalNormalLength > NORMAL_EPSILON) {
                    radialX /= radialLength;
                    radialZ /= radialLength;
                    final float direction = (normalX * radialX + normalZ * radialZ < 0.0F) ? -1.0F : 1.0F;
                    normalX = direction * horizontalNormalLength * radialX;
                    normalZ = direction * horizontalNormalLength * radialZ;
                }
            }
            // The final normal is normalized unless it is shorter than NORMAL_EPSILON, in which
            // case it is stored as is.
            final float normalLength = Mth.m_14116_(normalX * normalX + normalY * normalY + normalZ * normalZ);
            if (normalLength > NORMAL_EPSILON) {
                normalX /= normalLength;
                normalY /= normalLength;
                normalZ /= normalLength;
            }
            normals[target] = normalX;
            normals[target + 1] = normalY;
            normals[target + 2] = normalZ;
        }
        return new PreparedQuad(quad, positions, normals, baseBrightness);
    }

    /**
     * A quad counts as foot when every vertex lies within the lowest 9 percent of the model height
     * and at least one vertex sits farther out than 10 percent of the horizontal radius. This
     * leaves out the narrow stem centre.
     */
    private static boolean isFootQuad(final BakedQuad quad) {
        final int[] vertices = quad.m_111303_();
        final int stride = vertices.length / 4;
        final double minimumY = cachedBounds.centerY - cachedBounds.height * 0.5;
        final double footTop = minimumY + cachedBounds.height * 0.09;
        final double radialThreshold = cachedBounds.horizontalRadius * 0.10;
        double maximumY = Double.NEGATIVE_INFINITY;
        double maximumRadius = 0.0;
        for (int vertex = 0; vertex < 4; vertex++) {
            final int offset = vertex * stride;
            final double x = Float.intBitsToFloat(vertices[offset]) - cachedBounds.centerX;
            final double y = Float.intBitsToFloat(vertices[offset + 1]);
            final double z = Float.intBitsToFloat(vertices[offset + 2]) - cachedBounds.centerZ;
            maximumY = Math.max(maximumY, y);
            maximumRadius = Math.max(maximumRadius, Math.sqrt(x * x + z * z));
        }
        return maximumY <= footTop && maximumRadius > radialThreshold;
    }

    /**
     * Returns the widest horizontal distance of any foot vertex from the centre axis. The 1e-5
     * floor keeps prepareQuad from dividing by zero when there are no foot quads.
     */
    private static float footRadius(final List<BakedQuad> quads) {
        float radius = 0.0F;
        for (final BakedQuad quad : quads) {
            if (!isFootQuad(quad)) {
                continue;
            }
            final int[] vertices = quad.m_111303_();
            final int stride = vertices.length / 4;
            for (int vertex = 0; vertex < 4; vertex++) {
                final int offset = vertex * stride;
                final float x = (float) (Float.intBitsToFloat(vertices[offset]) - cachedBounds.centerX);
                final float z = (float) (Float.intBitsToFloat(vertices[offset + 2]) - cachedBounds.centerZ);
                radius = Math.max(radius, Mth.m_14116_(x * x + z * z));
            }
        }
        return Math.max(radius, 1.0E-5F);
    }

    /**
     * Maps normalized foot radius to brightness as concentric bands: 0.86 at the centre, easing up
     * to 1.0 by 0.48, a 0.91 groove between 0.82 and 0.90, then back to 1.0 at the edge. Example:
     * 0.275 lies halfway through the first ramp, so smoothStep(0.5) = 0.5 gives 0.91.
     */
    private static float footRadialLevel(float radius) {
        radius = Mth.m_14036_(radius, 0.0F, 1.0F);
        if (radius <= 0.15F) {
            return 0.86F;
        }
        if (radius < 0.40F) {
            return Mth.m_14179_(smoothStep((radius - 0.15F) / 0.25F), 0.86F, 0.96F);
        }
        if (radius < 0.48F) {
            return Mth.m_14179_(smoothStep((radius - 0.40F) / 0.08F), 0.96F, 1.0F);
        }
        if (radius <= 0.72F) {
            return 1.0F;
        }
        if (radius < 0.82F) {
            return Mth.m_14179_(smoothStep((radius - 0.72F) / 0.10F), 1.0F, 0.91F);
        }
        if (radius <= 0.90F) {
            return 0.91F;
        }
        if (radius < 0.96F) {
            return Mth.m_14179_(smoothStep((radius - 0.90F) / 0.06F), 0.91F, 0.98F);
        }
        return Mth.m_14179_(smoothStep((radius - 0.96F) / 0.04F), 0.98F, 1.0F);
    }

    /**
     * Compares only the low 24 bits, the three normal bytes, of each vertex's last int with those
     * of the first vertex. The fourth byte is ignored.
     */
    private static boolean hasFlatVertexNormals(final BakedQuad quad) {
        final int[] vertices = quad.m_111303_();
        final int stride = vertices.length / 4;
        final int firstNormal = vertices[stride - 1] & 0x00FF_FFFF;
        for (int vertex = 1; vertex < 4; vertex++) {
            if ((vertices[(vertex + 1) * stride - 1] & 0x00FF_FFFF) != firstNormal) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the axis-aligned box of every vertex. An empty list leaves minY infinite, and a flat
     * model has height under 1e-5; both return the fallback, so the later division by height stays
     * safe.
     */
    private static ModelBounds modelBounds(final List<BakedQuad> quads) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (final BakedQuad quad : quads) {
            final int[] vertices = quad.m_111303_();
            final int stride = vertices.length / 4;
            for (int vertex = 0; vertex < 4; vertex++) {
                final int offset = vertex * stride;
                final double x = Float.intBitsToFloat(vertices[offset]);
                final double y = Float.intBitsToFloat(vertices[offset + 1]);
                final double z = Float.intBitsToFloat(vertices[offset + 2]);
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                maxZ = Math.max(maxZ, z);
            }
        }
        if (!Double.isFinite(minY) || maxY - minY < 1.0E-5) {
            return ModelBounds.fallback();
        }
        final double centerX = (minX + maxX) * 0.5;
        final double centerY = (minY + maxY) * 0.5;
        final double centerZ = (minZ + maxZ) * 0.5;
        // The horizontal radius is half of the wider of the x and z extents.
        final double horizontalRadius = Math.max(maxX - minX, maxZ - minZ) * 0.5;
        return new ModelBounds(centerX, centerY, centerZ, (float) (maxY - minY), maxY - centerY, horizontalRadius);
    }

    /**
     * Builds a new stack seeded with the AFTER_SKY matrices so each frame starts from the captured
     * view.
     */
    private static PoseStack cleanViewPoseStack() {
        final PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(CLEAN_VIEW_POSE);
        pose.m_85850_().m_252943_().set(CLEAN_VIEW_NORMAL);
        return pose;
    }

    /**
     * Clamps to [0, 1], then applies 3v² - 2v³. Example: 0.5 gives 0.5, and 0.25 gives 0.15625.
     */
    private static float smoothStep(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Eases yaw exponentially along the shorter way round, then clamps the leftover gap to
     * MAX_YAW_LAG_RADIANS so fast turns cannot leave the grail far behind.
     */
    private static float smoothFollowYaw(final float current, final float target, final float frameDelta) {
        if (frameDelta <= 0.0F) {
            return current;
        }
        float delta = wrapRadians(target - current);
        final float alpha = 1.0F - (float) Math.exp(-frameDelta / YAW_TIME_CONSTANT_TICKS);
        float result = wrapRadians(current + delta * alpha);
        final float remaining = wrapRadians(target - result);
        if (Math.abs(remaining) > MAX_YAW_LAG_RADIANS) {
            result = wrapRadians(target - Math.copySign(MAX_YAW_LAG_RADIANS, remaining));
        }
        return result;
    }

    /**
     * Wraps through the degree-based Mth helper and converts back, so differences between yaws
     * near the seam come out as small angles.
     */
    private static float wrapRadians(final float angle) {
        return Mth.m_14177_(angle * (180.0F / (float) Math.PI)) * ((float) Math.PI / 180.0F);
    }

    /**
     * Skips levels for which m_5776_ is false. Otherwise it drops the captured view, all model
     * caches and every follower, so the next level rebuilds them from scratch.
     */
    @SubscribeEvent
    public static void unload(final LevelEvent.Unload event) {
        if (!event.getLevel().m_5776_()) {
            return;
        }
        hasCleanView = false;
        cleanViewLevel = null;
        cachedModel = null;
        cachedQuads = List.of();
        cachedGoldQuads = List.of();
        cachedGemCoreQuads = List.of();
        cachedGemShellQuads = List.of();
        cachedBounds = ModelBounds.fallback();
        FOLLOWERS.clear();
    }

    /**
     * Mutable spring state for one player's grail. position stays null until the first reset, and
     * placement always resets before it advances a new entry.
     */
    private static final class FollowerState {
        private Vec3 position;
        private Vec3 velocity = Vec3.f_82478_;
        /**
         * The target from the previous update and a smoothed estimate of its velocity. The spring
         * damps relative to that velocity so a grail following a moving player does not trail
         * behind.
         */
        private Vec3 previousTarget;
        private Vec3 targetVelocity = Vec3.f_82478_;
        private float followYaw;
        private float lastUpdateTime;

        private FollowerState(final float time, final float followYaw) {
            this.followYaw = followYaw;
            this.lastUpdateTime = time;
        }

        private static FollowerState create(final float time, final float followYaw) {
            return new FollowerState(time, followYaw);
        }

        private void reset(final Vec3 target, final float targetYaw, final float time) {
            position = target;
            velocity = Vec3.f_82478_;
            previousTarget = target;
            targetVelocity = Vec3.f_82478_;
            followYaw = targetYaw;
            lastUpdateTime = time;
        }

        /**
         * First updates the smoothed target velocity, with alpha = 1 - e^(-dt / 0.75), which is
         * about 0.74 for a one-tick frame. Then it integrates the spring in equal substeps of at
         * most 0.25 ticks, applying the speed cap and the lag clamp after each one.
         */
        private void advance(final Vec3 target, final float frameDelta, final double maxLag) {
            if (frameDelta <= 0.0F) {
                return;
            }
            final Vec3 measuredTargetVelocity = previousTarget == null
                    ? Vec3.f_82478_
                    : target.m_82546_(previousTarget).m_82490_(1.0 / frameDelta);
            final float velocityAlpha = 1.0F - (float) Math.exp(-frameDelta / TARGET_VELOCITY_TIME_CONSTANT_TICKS);
            targetVelocity = targetVelocity.m_165921_(measuredTargetVelocity, velocityAlpha);
            previousTarget = target;
            // Integrate the spring in small substeps to keep it stable.
            final int steps = Math.max(1, Mth.m_14167_(frameDelta / MAX_SPRING_STEP_TICKS));
            final double step = frameDelta / steps;
            for (int i = 0; i < steps; i++) {
                final Vec3 error = target.m_82546_(position);
                final Vec3 relativeVelocity = velocity.m_82546_(targetVelocity);
                final Vec3 acceleration = new Vec3(
                        error.f_82479_ * HORIZONTAL_SPRING_STRENGTH - relativeVelocity.f_82479_ * HORIZONTAL_SPRING_DAMPING,
                        error.f_82480_ * VERTICAL_SPRING_STRENGTH - relativeVelocity.f_82480_ * VERTICAL_SPRING_DAMPING,
                        error.f_82481_ * HORIZONTAL_SPRING_STRENGTH - relativeVelocity.f_82481_ * HORIZONTAL_SPRING_DAMPING);
                velocity = velocity.m_82549_(acceleration.m_82490_(step));

                final Vec3 catchUpVelocity = velocity.m_82546_(targetVelocity);
                final double catchUpSpeedSqr = catchUpVelocity.m_82556_();
                // Limits only the speed relative to the target, so the grail can still keep pace
                // with a fast-moving player.
                if (catchUpSpeedSqr > MAX_RELATIVE_FOLLOW_SPEED * MAX_RELATIVE_FOLLOW_SPEED) {
                    velocity = targetVelocity.m_82549_(catchUpVelocity.m_82541_().m_82490_(MAX_RELATIVE_FOLLOW_SPEED));
                }
                position = position.m_82549_(velocity.m_82490_(step));
                clampLag(target, maxLag);
            }
        }

        /**
         * Pulls the grail back onto the sphere of radius maxLag around the target and removes any
         * relative velocity still pointing outward, so the spring does not push it past the limit
         * again on the next substep.
         */
        private void clampLag(final Vec3 target, final double maxLag) {
            final Vec3 lag = position.m_82546_(target);
            final double lagSqr = lag.m_82556_();
            if (lagSqr <= maxLag * maxLag) {
                return;
            }
            final Vec3 direction = lag.m_82541_();
            position = target.m_82549_(direction.m_82490_(maxLag));
            final Vec3 relativeVelocity = velocity.m_82546_(targetVelocity);
            final double outwardSpeed = relativeVelocity.m_82526_(direction);
            if (outwardSpeed > 0.0) {
                velocity = velocity.m_82546_(direction.m_82490_(outwardSpeed));
            }
        }
    }

    /**
     * Per-frame draw data for one grail: world centre, world height, model scale, rim height above
     * centre and rim radius in world units, and spin yaw in radians.
     */
    private record GrailPlacement(
            Vec3 center,
            float targetHeight,
            float scale,
            double rimOffset,
            double rimRadius,
            float spinYaw) {
    }

    /**
     * Model-space bounding box summary: box centre, full height, distance from centre to top, and
     * half of the wider horizontal extent.
     */
    private record ModelBounds(
            double centerX,
            double centerY,
            double centerZ,
            float height,
            double topOffset,
            double horizontalRadius) {
        /**
         * Used when the model has no usable quads. It describes a unit-tall box centred at y 0.5,
         * keeping scale finite.
         */
        private static ModelBounds fallback() {
            return new ModelBounds(0.0, 0.5, 0.0, 1.0F, 0.5, 0.4);
        }
    }

    /**
     * A baked quad plus its unpacked data: 12 floats each for positions and normals, four vertices
     * times xyz, and one brightness per vertex.
     */
    private record PreparedQuad(
            BakedQuad quad,
            float[] positions,
            float[] normals,
            float[] baseBrightness) {
    }
}
