/*
 * Draws Beast Drive effects on the client: bent tails with opening eyes on players, and glowing
 * beams with muzzle and impact effects between each beam's start and its target. The tick handler
 * prunes BeastDriveClientState by game time, or wipes all static state when there is no level.
 * Each frame, captureView at AFTER_SKY stores the view pose and clears the eye-center map.
 * renderPlayerLayer then draws up to five tails per player and records each eye's world position.
 * render at AFTER_LEVEL reads those positions as beam starts and draws the beams in its own
 * buffers with the stored pose. That order within a frame is what links eye positions to beams.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.spell.demon.BeastDriveTailLayout;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Registered on the Forge bus for the client only. Every member is static, so caches, eye
 * animations and the captured view persist across frames until onClientTick clears them.
 */
@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BeastDriveRenderer
{
    /**
     * Both models are looked up again on every layer render in refreshTailModels. The bend maths
     * treats each vertex's z as distance along the tail, clamped to TAIL_LENGTH.
     */
    public static final ResourceLocation TAIL_MODEL =
            MnAIntegratedAdventures.id("obj/entity/beast_drive_tail");
    public static final ResourceLocation TAIL_EYE_MODEL =
            MnAIntegratedAdventures.id("obj/entity/beast_drive_tail_eye");
    private static final ResourceLocation ATLAS = InventoryMenu.f_39692_;
    /**
     * Tail and eye quads are written through this atlas-based render type, so their UVs are copied
     * straight from the baked vertex data.
     */
    private static final RenderType MODEL_RENDER_TYPE = RenderType.m_110473_(ATLAS);
    /**
     * A private buffer source with one 65,536-byte builder for the glow type and a small fallback
     * builder. Only render flushes it, once per frame, so beam geometry never goes through the
     * level's shared buffers.
     */
    private static final MultiBufferSource.BufferSource BEAST_BUFFERS =
            MultiBufferSource.m_109900_(
                    Map.of(CelestialAxisRenderType.GLOW, new BufferBuilder(65_536)),
                    new BufferBuilder(256));
    /**
     * Copies of the pose and normal matrices taken at AFTER_SKY, before any entity transforms.
     * Beams are drawn with them, and their inverse maps tail-model points back into
     * camera-relative world offsets.
     */
    private static final Matrix4f CLEAN_VIEW_POSE = new Matrix4f();
    private static final Matrix3f CLEAN_VIEW_NORMAL = new Matrix3f();
    /**
     * Open and close state per tail owner. Entries are dropped in render once the owner has no
     * tail count, and all of them are dropped when the level is gone.
     */
    private static final Map<UUID, EyeAnimation> EYE_ANIMATIONS = new HashMap<>();
    /**
     * World-space eye centers keyed by owner and tail index. They are written during the player
     * layer and read by visualBeamStart in the same frame, then cleared at the next AFTER_SKY so a
     * player who is no longer drawn leaves no stale start point.
     */
    private static final Map<EyeKey, Vec3> FRAME_EYE_CENTERS = new HashMap<>();
    /**
     * Reseeded with a fixed seed before each getQuads call, so the quad list for a model is the
     * same on every refresh.
     */
    private static final RandomSource MODEL_RANDOM = RandomSource.m_216327_();
    /**
     * Models are compared by reference; a new instance, for example after a resource reload,
     * triggers re-reading its quads.
     */
    private static BakedModel cachedTailModel;
    private static BakedModel cachedEyeModel;
    private static List<BakedQuad> cachedTailQuads = List.of();
    private static List<BakedQuad> cachedEyeQuads = List.of();
    /**
     * Tail scale is blended from the idle value to the open value by eye openness.
     */
    private static final float TAIL_IDLE_SCALE = 0.55F;
    private static final float TAIL_OPEN_SCALE = 0.74F;
    /**
     * Model-space root height and tail length. A z of 0 up to TAIL_LENGTH maps to bend progress 0
     * to 1.
     */
    private static final float TAIL_ROOT_Y = 1.0F;
    private static final float TAIL_LENGTH = 3.828125F;
    /**
     * Offsets added to eye-model vertices so the flat eye sits on the tail surface at EYE_Z,
     * lifted slightly so it does not z-fight the tail.
     */
    private static final float EYE_MODEL_OFFSET_Y = 1.570F;
    private static final float EYE_CENTER_Y = 1.57625F;
    private static final float EYE_Z = 1.750F;
    private static final float EYE_SURFACE_LIFT = 0.03125F;
    /**
     * Number of strips each eye quad is cut into, so the eye can follow the curved surface.
     */
    private static final int EYE_CURVE_SEGMENTS = 8;
    private static final double MUZZLE_FORWARD_OFFSET = 0.3125D;
    /**
     * Eye timing in ticks: 4 ticks to open fully, 6 to close, and an 8-tick hold after focus is
     * lost.
     */
    private static final float EYE_OPEN_TICKS = 4.0F;
    private static final float EYE_CLOSE_TICKS = 6.0F;
    private static final float EYE_CLOSE_DELAY_TICKS = 8.0F;
    /**
     * Offsets from the parent model part to the point where the tails attach.
     */
    private static final float TAIL_ROOT_HEIGHT = 0.6875F;
    private static final float TAIL_ROOT_BACK = 0.15625F;
    /**
     * The first 24% of the tail ignores flow, so the root stays fixed to the body while the rest
     * is dragged.
     */
    private static final float FLOW_ROOT_LOCK = 0.24F;
    /**
     * Half-width of the central difference used for the flowed tangent.
     */
    private static final float FLOW_TANGENT_SAMPLE = 0.0125F;
    /**
     * Squared speed threshold, equal to 0.05 blocks per tick. Below it, the trail direction comes
     * from the look vector instead of the velocity.
     */
    private static final double FLOW_MIN_SPEED_SQR = 0.0025D;
    /**
     * The tip curl ramps in from 64% of the tail length to the tip.
     */
    private static final float TAIL_TIP_CURL_START = 0.64F;
    private static final float TAIL_TIP_CURL_DEGREES = 40.0F;
    /**
     * Simpson's rule needs an even step count for its 1-4-2-...-4-1 weights to be valid.
     */
    private static final int TAIL_CURVE_INTEGRATION_STEPS = 12;
    /**
     * A zero influence makes every flow stage short-circuit to the rest bend.
     */
    private static final FlowBend NO_FLOW = new FlowBend(Vec3.f_82478_, 0.0F);
    /**
     * The captured pose is only valid for the level it was taken in; the two are compared by
     * reference before use.
     */
    private static ClientLevel cleanViewLevel;
    private static boolean hasCleanView;

    private BeastDriveRenderer()
    {
    }

    /**
     * Runs only in the END phase. With a level it prunes expired client state by game time;
     * without one it resets every static field, so nothing carries into the next world.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null)
            BeastDriveClientState.prune(minecraft.f_91073_.m_46467_());
        else
        {
            BeastDriveClientState.clear();
            EYE_ANIMATIONS.clear();
            FRAME_EYE_CENTERS.clear();
            cleanViewLevel = null;
            hasCleanView = false;
        }
    }

    /**
     * Runs at highest priority at AFTER_SKY, so the view is captured before other handlers at that
     * stage change anything. Clearing eye centers here marks the start of a new frame.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureView(RenderLevelStageEvent event)
    {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        FRAME_EYE_CENTERS.clear();
        captureCleanView(Minecraft.m_91087_().f_91073_, event.getPoseStack());
    }

    /**
     * Runs at lowest priority at AFTER_LEVEL, after players, and so after their eye centers have
     * been recorded, in the same frame.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event)
    {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Skips the frame when there is no view captured for this level, for example in the first
        // frame after a world switch.
        if (level == null || !hasCleanView || cleanViewLevel != level) return;
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = cleanViewPoseStack();
        MultiBufferSource.BufferSource buffers = BEAST_BUFFERS;
        // Time in fractional ticks, used for beam age and fade.
        double now = level.m_46467_() + event.getPartialTick();
        // Removes eye animations of owners that no longer have a tail count.
        EYE_ANIMATIONS.keySet().removeIf(id -> !BeastDriveClientState.tailCounts().containsKey(id));
        VertexConsumer glow = buffers.m_6299_(CelestialAxisRenderType.GLOW);
        // Translating by the negated camera position turns the world-space beam points into
        // camera-relative ones under the clean pose.
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (BeastDriveClientState.Beam beam : BeastDriveClientState.beams())
        {
            float alpha = beamAlpha(beam, now);
            // Beams that are not yet fired or are past their visual lifetime produce alpha 0 and
            // are skipped.
            if (alpha <= 0.0F) continue;

            Vec3 start = visualBeamStart(minecraft, beam, camera, event.getPartialTick());
            // Age is clamped at zero so effects never animate backwards.
            double age = Math.max(0.0D, now - beam.fireTick());
            drawBeam(glow, matrix, camera, start, beam.target(), alpha, age);
        }
        pose.m_85849_();
        // Flushes only the glow batch. Since BEAST_BUFFERS is private, nothing else ends these
        // vertex writes.
        buffers.m_109912_(CelestialAxisRenderType.GLOW);
    }

    /**
     * Copies both matrices from the event pose stack. A null level marks the capture invalid,
     * which disables beams and eye-center capture.
     */
    private static void captureCleanView(ClientLevel level, PoseStack source)
    {
        if (level == null)
        {
            cleanViewLevel = null;
            hasCleanView = false;
            return;
        }
        CLEAN_VIEW_POSE.set(source.m_85850_().m_252922_());
        CLEAN_VIEW_NORMAL.set(source.m_85850_().m_252943_());
        cleanViewLevel = level;
        hasCleanView = true;
    }

    /**
     * Builds a fresh stack whose top entry is the capture, so beam drawing is unaffected by
     * whatever the event stack currently holds.
     */
    private static PoseStack cleanViewPoseStack()
    {
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(CLEAN_VIEW_POSE);
        pose.m_85850_().m_252943_().set(CLEAN_VIEW_NORMAL);
        return pose;
    }

    /**
     * Draws a player's tails on the pose stack of the player's model. The tail count is clamped to
     * 0 through 5, and zero returns before any model lookup. Eye openness drives scale, root
     * spacing, bend and aim. For example, openness 0.5 gives scale 0.645 and spacing 0.24.
     */
    public static void renderPlayerLayer(PoseStack pose, MultiBufferSource buffers,
                                         int packedLight, AbstractClientPlayer player,
                                         PlayerModel<AbstractClientPlayer> parentModel,
                                         float partialTick)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        int count = Mth.m_14045_(BeastDriveClientState.tailCounts().getOrDefault(player.m_20148_(), 0),
                0, 5);
        if (count == 0) return;
        // The local player's own tails are not drawn in first person; visualBeamStart uses fixed
        // screen offsets in that case.
        if (player == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) return;
        refreshTailModels(minecraft);
        double now = player.m_9236_().m_46467_() + partialTick;
        // Eye openness is advanced on every call, using the elapsed time since the last call for
        // this owner.
        float eyeOpen = eyeOpenness(player.m_20148_(), hasValidFocus(minecraft, player.m_20148_(), player), now);
        float tailScale = Mth.m_14179_(eyeOpen, TAIL_IDLE_SCALE, TAIL_OPEN_SCALE);
        float rootSpacing = Mth.m_14179_(eyeOpen, 0.20F, 0.28F);
        VertexConsumer models = buffers.m_6299_(MODEL_RENDER_TYPE);
        // The inverse of the clean view, present only when a view was captured for this player's
        // level. When it is null, no eye centers are recorded and beams fall back to their stored
        // start.
        Matrix4f cameraToWorld = hasCleanView && cleanViewLevel == player.m_9236_() ? new Matrix4f(CLEAN_VIEW_POSE).invert() : null;
        pose.m_85836_();
        // Applies the parent model part's transform so the tails move with it, then shifts to the
        // attachment point.
        parentModel.f_102810_.m_104299_(pose);
        pose.m_252880_(0.0F, TAIL_ROOT_HEIGHT, TAIL_ROOT_BACK);

        // Computed once per player in the shared root pose, and reused for every tail.
        Vec3 trailDirection = tailTrailDirection(player, partialTick, pose.m_85850_());
        for (int i = 0; i < count; i++)
        {
            // Layout slot times rootSpacing gives each tail's sideways offset at the root.
            float slot = BeastDriveTailLayout.slot(i, count);
            // Per-tail phase from time, entity id and index, so the swaying of different players
            // and tails is out of step. tailDirection uses it only for a tail with zero fan angle.
            float phase = (float) (now * 0.16D + player.m_19879_() * 0.31D + i * 0.91D);
            float tipCurlDegrees = TAIL_TIP_CURL_DEGREES;
            // The tip curl is subtracted so that an idle tail's total angle at the tip equals
            // idleBendDegrees(count). When fully open, the tip angle is 80 + 40 = 120 degrees.
            float idleBodyBend = BeastDriveTailLayout.idleBendDegrees(count) - tipCurlDegrees;
            TailCurve curve = new TailCurve(
                    Mth.m_14179_(eyeOpen, idleBodyBend, 80.0F) * 0.017453292F,
                    tipCurlDegrees * 0.017453292F);
            // Idle tails are aimed by their tip at the root height. Open tails are aimed by the
            // eye point, so the eye faces along the desired direction.
            float orientationReferenceZ = Mth.m_14179_(eyeOpen, TAIL_LENGTH, EYE_Z);
            float orientationReferenceY = Mth.m_14179_(eyeOpen, TAIL_ROOT_Y, 1.6075F);
            Vec3 direction = tailDirection(i, count, phase, eyeOpen);
            Quaternionf orientation = tailOrientation(direction, curve, orientationReferenceY,
                    orientationReferenceZ);
            // Flow is expressed in the tail's local frame, so it depends on this tail's
            // orientation.
            FlowBend flowBend = tailFlowBend(player, partialTick, orientation, trailDirection);
            // The order matters: offset to the slot, rotate about the root, scale, then shift down
            // by TAIL_ROOT_Y so the model's root height lands on the pivot.
            pose.m_85836_();
            pose.m_252880_(slot * rootSpacing, 0.0F, 0.0F);
            pose.m_252781_(orientation);
            pose.m_85841_(tailScale, tailScale, tailScale);
            pose.m_252880_(0.0F, -TAIL_ROOT_Y, 0.0F);
            // Uses the same bend as the drawn quads, so the recorded center matches the visible
            // eye.
            Vec3 eyeCenter = transformTailPoint(0.0F, 1.6075F, EYE_Z, curve, flowBend);
            captureEyeCenter(minecraft, player, i, pose.m_85850_().m_252922_(), eyeCenter, cameraToWorld);
            renderSmoothQuads(models, pose.m_85850_(), cachedTailQuads, packedLight, 1.0F,
                    curve, flowBend);
            // The eye is skipped when almost closed, and its alpha equals the openness, so it
            // fades in.
            if (eyeOpen > 0.001F)
            {
                renderEyeQuads(models, pose.m_85850_(), cachedEyeQuads, 15728880,
                        eyeOpen, curve, flowBend);
            }
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    /**
     * Builds a unit direction from a fan angle (sideways) and an elevation (tilt), each blended
     * from the idle layout to the volley layout by openness. For example, fan 30 degrees,
     * elevation 90 and openness 1 give roughly (0.5, -0.866, 0.02) before normalising.
     */
    private static Vec3 tailDirection(int index, int count, float phase, float eyeOpen)
    {
        float fanRadians = Mth.m_14179_(eyeOpen, BeastDriveTailLayout.idleAngleDegrees(index, count),
                BeastDriveTailLayout.volleyAngleDegrees(index, count)) * 0.017453292F;
        float elevationRadians = Mth.m_14179_(eyeOpen,
                BeastDriveTailLayout.idleElevationDegrees(count), 90.0F) * 0.017453292F;
        double side = Mth.m_14031_(fanRadians);
        double alongFanAxis = Mth.m_14089_(fanRadians);
        // A small push along z that grows with openness and with sideways spread.
        double volleyBack = (0.015D + Math.abs(side) * 0.010D) * eyeOpen;
        Vec3 direction = new Vec3(
                side,
                -alongFanAxis * Mth.m_14031_(elevationRadians),
                alongFanAxis * Mth.m_14089_(elevationRadians) + volleyBack);
        // Only a tail with zero fan angle sways, by up to 0.035, and the sway vanishes as the eye
        // opens.
        if (Math.abs(fanRadians) < 0.001F)
        {
            direction = direction.m_82520_(
                    Mth.m_14031_(phase * 0.73F) * 0.035D * (1.0F - eyeOpen),
                    0.0D, 0.0D);
        }
        return direction.m_82541_();
    }

    /**
     * Swings the reference direction of the bent tail (from the root pivot to the reference point)
     * onto the desired direction. It then twists about that direction so that the bend-plane
     * normal lines up with the part of -Z perpendicular to it, which keeps the curl plane
     * consistent between tails.
     */
    private static Quaternionf tailOrientation(Vec3 desiredDirection, TailCurve curve,
                                               float referenceY, float referenceZ)
    {
        // Subtracting (0, 1, 0) measures from the root pivot at TAIL_ROOT_Y.
        Vec3 sourceDirection = transformTailPoint(0.0F, referenceY, referenceZ, curve, NO_FLOW)
                .m_82492_(0.0D, 1.0D, 0.0D).m_82541_();
        Quaternionf swing = new Quaternionf().rotationTo(
                (float) sourceDirection.f_82479_, (float) sourceDirection.f_82480_,
                (float) sourceDirection.f_82481_, (float) desiredDirection.f_82479_,
                (float) desiredDirection.f_82480_, (float) desiredDirection.f_82481_);
        float referenceTheta = tailCurveAngle(referenceZ, curve);
        // The bend-plane normal at the reference point, (0, cos, -sin), is perpendicular to the
        // rest tangent (0, sin, cos).
        Vector3f swungNormal = new Vector3f(0.0F, Mth.m_14089_(referenceTheta),
                -Mth.m_14031_(referenceTheta));
        swing.transform(swungNormal);
        Vec3 currentNormal = new Vec3(swungNormal.x, swungNormal.y, swungNormal.z).m_82541_();
        // Removes from -Z its projection onto the direction. When the direction is parallel to Z
        // nothing is left, and +X is used the same way.
        Vec3 targetNormal = new Vec3(0.0D, 0.0D, -1.0D).m_82546_(
                desiredDirection.m_82490_(desiredDirection.f_82481_ * -1.0D));
        if (targetNormal.m_82556_() < 1.0E-6D)
        {
            targetNormal = new Vec3(1.0D, 0.0D, 0.0D).m_82546_(
                    desiredDirection.m_82490_(desiredDirection.f_82479_));
        }
        targetNormal = targetNormal.m_82541_();
        // Signed angle between the two normals about the direction, from the sine given by the
        // triple product and the cosine given by the dot product.
        float twistAngle = (float) Math.atan2(
                desiredDirection.m_82526_(currentNormal.m_82537_(targetNormal)),
                currentNormal.m_82526_(targetNormal));
        Quaternionf twist = new Quaternionf().rotationAxis(twistAngle,
                (float) desiredDirection.f_82479_, (float) desiredDirection.f_82480_,
                (float) desiredDirection.f_82481_);
        // twist.mul(swing) applies the swing first and then the twist.
        return twist.mul(swing).normalize();
    }

    /**
     * Returns the trail direction in the root model frame, or zero for no flow. Flow exists only
     * during elytra flight or when the swim amount exceeds 0.001. The world trail is opposite the
     * velocity, or opposite the look vector when slower than 0.05 blocks per tick.
     */
    private static Vec3 tailTrailDirection(AbstractClientPlayer player, float partialTick,
                                           PoseStack.Pose rootPose)
    {
        float swim = player.m_20998_(partialTick);
        if (!player.m_21255_() && swim <= 0.001F) return Vec3.f_82478_;

        Vec3 velocity = player.m_20184_();
        Vec3 worldTrail = velocity.m_82556_() > FLOW_MIN_SPEED_SQR
                ? velocity.m_82541_().m_82490_(-1.0D)
                : player.m_20252_(partialTick).m_82541_().m_82490_(-1.0D);
        if (hasCleanView && cleanViewLevel == player.m_9236_())
        {
            // The inverse clean view times the root pose maps the model frame to world directions;
            // it is inverted again below to map the world trail into the model.
            Matrix3f modelToWorld = new Matrix3f(CLEAN_VIEW_POSE).invert()
                    .mul(new Matrix3f(rootPose.m_252922_()));
            Vector3f modelTrail = new Vector3f((float) worldTrail.f_82479_,
                    (float) worldTrail.f_82480_, (float) worldTrail.f_82481_);
            modelToWorld.invert().transform(modelTrail);
            if (modelTrail.lengthSquared() < 1.0E-6F) return Vec3.f_82478_;
            modelTrail.normalize();
            return new Vec3(modelTrail.x, modelTrail.y, modelTrail.z);
        }
        // Without a captured view for this level, a fixed model-space +Y is used instead.
        return new Vec3(0.0D, 1.0D, 0.0D);
    }

    /**
     * Returns the flow direction in tail-local space and its influence. In elytra flight the
     * influence is 0.90 + min(0.10, speed × 0.08), so speed 1.0 gives 0.98. When swimming it is
     * swim × (0.84 + min(0.14, speed × 0.70)), so swim 1 at speed 0.1 gives 0.91.
     */
    private static FlowBend tailFlowBend(AbstractClientPlayer player, float partialTick,
                                         Quaternionf orientation, Vec3 trailDirection)
    {
        if (trailDirection.m_82556_() < 1.0E-6D) return NO_FLOW;

        double speed = player.m_20184_().m_82553_();
        float influence = 0.0F;
        if (player.m_21255_())
        {
            // Elytra flight keeps a high minimum influence so the tail trails even when slow.
            influence = 0.90F + (float) Math.min(0.10D, speed * 0.08D);
        }
        else
        {
            float swim = player.m_20998_(partialTick);
            if (swim > 0.0F)
            {
                influence = swim * (0.84F + (float) Math.min(0.14D, speed * 0.70D));
            }
        }
        if (influence <= 0.001F) return NO_FLOW;

        Vector3f localDirection = new Vector3f((float) trailDirection.f_82479_,
                (float) trailDirection.f_82480_, (float) trailDirection.f_82481_);
        // For this unit quaternion the conjugate is the inverse rotation, which takes the
        // root-frame trail into the tail's frame.
        new Quaternionf(orientation).conjugate().transform(localDirection);
        if (localDirection.lengthSquared() < 1.0E-6F) return NO_FLOW;
        localDirection.normalize();
        return new FlowBend(new Vec3(localDirection.x, localDirection.y, localDirection.z),
                Mth.m_14036_(influence, 0.0F, 1.0F));
    }

    /**
     * Maps the eye center through the layer's pose into camera space, then through the inverse
     * clean view into a camera-relative world offset, and adds the camera position. The result is
     * stored per owner and tail for beams drawn later in the frame.
     */
    private static void captureEyeCenter(Minecraft minecraft, AbstractClientPlayer player,
                                         int tailIndex, Matrix4f modelPose, Vec3 eyeCenter,
                                         Matrix4f cameraToWorld)
    {
        if (cameraToWorld == null) return;

        Vector3f cameraRelative = new Vector3f((float) eyeCenter.f_82479_,
                (float) eyeCenter.f_82480_, (float) eyeCenter.f_82481_);
        modelPose.transformPosition(cameraRelative);
        cameraToWorld.transformPosition(cameraRelative);
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        FRAME_EYE_CENTERS.put(new EyeKey(player.m_20148_(), tailIndex),
                camera.m_82520_(cameraRelative.x, cameraRelative.y, cameraRelative.z));
    }

    /**
     * Re-reads quads only when the manager returns a different model instance. Tail quads are
     * copied into an immutable list. Eye quads are kept only if they face UP, since only that face
     * is drawn as the eye surface.
     */
    private static void refreshTailModels(Minecraft minecraft)
    {
        BakedModel tailModel = minecraft.m_91304_().getModel(TAIL_MODEL);
        BakedModel eyeModel =
                minecraft.m_91304_().getModel(TAIL_EYE_MODEL);
        if (tailModel != cachedTailModel)
        {
            cachedTailModel = tailModel;
            MODEL_RANDOM.m_188584_(298439634018682048L);
            cachedTailQuads = List.copyOf(new ArrayList<>(tailModel.getQuads(null, null,
                    MODEL_RANDOM, ModelData.EMPTY, null)));
        }
        if (eyeModel != cachedEyeModel)
        {
            cachedEyeModel = eyeModel;
            MODEL_RANDOM.m_188584_(298438609664787648L);
            cachedEyeQuads = eyeModel.getQuads(null, null, MODEL_RANDOM, ModelData.EMPTY, null)
                    .stream().filter(quad -> quad.m_111306_() == Direction.UP).toList();
        }
    }

    /**
     * Decodes each quad's four vertices from the baked int data. Position floats are at offsets 0
     * to 2, UV at 4 and 5, and the packed normal is the last int of each stride. It bends position
     * and normal, then emits white vertices with the given alpha.
     */
    private static void renderSmoothQuads(VertexConsumer consumer, PoseStack.Pose pose,
                                          List<BakedQuad> quads, int packedLight, float alpha,
                                          TailCurve curve, FlowBend flowBend)
    {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();
        int vertexAlpha = Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255);
        for (BakedQuad quad : quads)
        {
            int[] vertices = quad.m_111303_();
            // The number of ints per vertex, assuming four vertices per quad.
            int stride = vertices.length / 4;
            for (int vertex = 0; vertex < 4; vertex++)
            {
                int source = vertex * stride;
                float x = Float.intBitsToFloat(vertices[source]);
                float y = Float.intBitsToFloat(vertices[source + 1]);
                float z = Float.intBitsToFloat(vertices[source + 2]);
                Vec3 bent = transformTailPoint(x, y, z, curve, flowBend);
                int packedNormal = vertices[source + stride - 1];
                // Each normal component is a signed byte scaled by 127, so 127 gives 1.0 and -127
                // gives -1.0.
                float normalX = (byte) (packedNormal & 255) / 127.0F;
                float normalY = (byte) ((packedNormal >>> 8) & 255) / 127.0F;
                float normalZ = (byte) ((packedNormal >>> 16) & 255) / 127.0F;
                // The normal is bent with the vertex's own z as its position along the tail.
                Vector3f bentNormal = transformTailNormal(normalX, normalY, normalZ, z,
                        curve, flowBend);
                float u = Float.intBitsToFloat(vertices[source + 4]);
                float v = Float.intBitsToFloat(vertices[source + 5]);
                consumer.m_252986_(matrix, (float) bent.f_82479_, (float) bent.f_82480_,
                                (float) bent.f_82481_)
                        .m_6122_(255, 255, 255, vertexAlpha).m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                        .m_252939_(normalMatrix, bentNormal.x, bentNormal.y, bentNormal.z)
                        .m_5752_();
            }
        }
    }

    /**
     * A flat eye quad drawn as just four corners would cut through the curved tail. Each quad is
     * therefore cut into EYE_CURVE_SEGMENTS strips along its long edges, and every strip corner is
     * bent on its own.
     */
    private static void renderEyeQuads(VertexConsumer consumer, PoseStack.Pose pose,
                                       List<BakedQuad> quads, int packedLight, float alpha,
                                       TailCurve curve, FlowBend flowBend)
    {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();
        int vertexAlpha = Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255);
        for (BakedQuad quad : quads)
        {
            int[] vertices = quad.m_111303_();
            int stride = vertices.length / 4;
            EyeVertex v0 = eyeVertex(vertices, stride, 0);
            EyeVertex v1 = eyeVertex(vertices, stride, 1);
            EyeVertex v2 = eyeVertex(vertices, stride, 2);
            EyeVertex v3 = eyeVertex(vertices, stride, 3);
            // Picks the edge pair with the larger total z span. For corners with z values 1.5,
            // 1.5, 2.0 and 2.0 (v0, v1, v2, v3), edges 0-3 and 1-2 span 1.0 against 0 for the
            // other pair, so slices run from v0 to v3 and from v1 to v2.
            boolean longEdgesAre03And12 =
                    Math.abs(v0.z() - v3.z()) + Math.abs(v1.z() - v2.z())
                            >= Math.abs(v0.z() - v1.z()) + Math.abs(v3.z() - v2.z());
            for (int segment = 0; segment < EYE_CURVE_SEGMENTS; segment++)
            {
                float t0 = segment / (float) EYE_CURVE_SEGMENTS;
                float t1 = (segment + 1) / (float) EYE_CURVE_SEGMENTS;
                if (longEdgesAre03And12)
                {
                    emitEyeVertex(consumer, matrix, normalMatrix, lerpEyeVertex(v0, v3, t0),
                            packedLight, vertexAlpha, curve, flowBend);
                    emitEyeVertex(consumer, matrix, normalMatrix, lerpEyeVertex(v1, v2, t0),
                            packedLight, vertexAlpha, curve, flowBend);
                    emitEyeVertex(consumer, matrix, normalMatrix, lerpEyeVertex(v1, v2, t1),
                            packedLight, vertexAlpha, curve, flowBend);
                    emitEyeVertex(consumer, matrix, normalMatrix, lerpEyeVertex(v0, v3, t1),
                            packedLight, vertexAlpha, curve, flowBend);
                }
                else
                {
                    emitEyeVertex(consumer, matrix, normalMatrix, lerpEyeVertex(v0, v1, t0),
                            packedLight, vertexAlpha, curve, flowBend);
                    emitEyeVertex(consumer, matrix, normalMatrix, lerpEyeVertex(v0, v1, t1),
                            packedLight, vertexAlpha, curve, flowBend);
                    emitEyeVertex(consumer, matrix, normalMatrix, lerpEyeVertex(v3, v2, t1),
                            packedLight, vertexAlpha, curve, flowBend);
                    emitEyeVertex(consumer, matrix, normalMatrix, lerpEyeVertex(v3, v2, t0),
                            packedLight, vertexAlpha, curve, flowBend);
                }
            }
        }
    }

    /**
     * Reads one eye vertex and moves it up by 1.60125 (model offset plus lift) and forward by
     * EYE_Z, placing it on the tail where the eye center is computed.
     */
    private static EyeVertex eyeVertex(int[] vertices, int stride, int vertex)
    {
        int source = vertex * stride;
        int packedNormal = vertices[source + stride - 1];
        return new EyeVertex(
                Float.intBitsToFloat(vertices[source]),
                Float.intBitsToFloat(vertices[source + 1]) + EYE_MODEL_OFFSET_Y
                        + EYE_SURFACE_LIFT,
                Float.intBitsToFloat(vertices[source + 2]) + EYE_Z,
                Float.intBitsToFloat(vertices[source + 4]),
                Float.intBitsToFloat(vertices[source + 5]),
                (byte) (packedNormal & 255) / 127.0F,
                (byte) ((packedNormal >>> 8) & 255) / 127.0F,
                (byte) ((packedNormal >>> 16) & 255) / 127.0F);
    }

    /**
     * Interpolates all eight fields. The interpolated normal may be shorter than unit length;
     * transformTailNormal normalises it.
     */
    private static EyeVertex lerpEyeVertex(EyeVertex from, EyeVertex to, float amount)
    {
        return new EyeVertex(
                Mth.m_14179_(amount, from.x(), to.x()),
                Mth.m_14179_(amount, from.y(), to.y()),
                Mth.m_14179_(amount, from.z(), to.z()),
                Mth.m_14179_(amount, from.u(), to.u()),
                Mth.m_14179_(amount, from.v(), to.v()),
                Mth.m_14179_(amount, from.normalX(), to.normalX()),
                Mth.m_14179_(amount, from.normalY(), to.normalY()),
                Mth.m_14179_(amount, from.normalZ(), to.normalZ()));
    }

    /**
     * Bends one eye vertex exactly as renderSmoothQuads bends tail vertices, and emits it.
     */
    private static void emitEyeVertex(VertexConsumer consumer, Matrix4f matrix,
                                      Matrix3f normalMatrix, EyeVertex vertex, int packedLight,
                                      int alpha, TailCurve curve, FlowBend flowBend)
    {
        Vec3 bent = transformTailPoint(vertex.x(), vertex.y(), vertex.z(), curve, flowBend);
        Vector3f bentNormal = transformTailNormal(vertex.normalX(), vertex.normalY(),
                vertex.normalZ(), vertex.z(), curve, flowBend);
        consumer.m_252986_(matrix, (float) bent.f_82479_, (float) bent.f_82480_, (float) bent.f_82481_)
                .m_6122_(255, 255, 255, alpha).m_7421_(vertex.u(), vertex.v())
                .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                .m_252939_(normalMatrix, bentNormal.x, bentNormal.y, bentNormal.z).m_5752_();
    }

    /**
     * Applies the rest bend first. Past the root lock, and when flow is active, it takes the
     * point's offset from the rest centerline and rotates it by the turn from the rest tangent to
     * the flowed tangent. It then adds the offset to the flowed centerline, so the cross-section
     * follows the dragged spine. At z 0.5 the progress is 0.13, so only the rest bend applies.
     */
    private static Vec3 transformTailPoint(float x, float y, float z, TailCurve curve,
                                           FlowBend flowBend)
    {
        Vec3 bent = bendTailPoint(x, y, z, curve);
        float progress = Mth.m_14036_(z / TAIL_LENGTH, 0.0F, 1.0F);
        if (flowBend.influence() <= 0.001F || progress <= FLOW_ROOT_LOCK) return bent;

        Vec3 baseCenter = bendTailPoint(0.0F, TAIL_ROOT_Y, z, curve);
        Vec3 curvedCenter = tailCenterline(z, curve, flowBend);
        Vec3 offset = bent.m_82546_(baseCenter);
        Vector3f rotatedOffset = new Vector3f((float) offset.f_82479_, (float) offset.f_82480_,
                (float) offset.f_82481_);
        flowRotation(z, curve, flowBend).transform(rotatedOffset);
        return curvedCenter.m_82520_(rotatedOffset.x, rotatedOffset.y, rotatedOffset.z);
    }

    /**
     * The point's height above the centerline is laid along the bend normal (0, cos, -sin) at its
     * z, and x is unchanged, so bending happens only in the y-z plane.
     */
    private static Vec3 bendTailPoint(float x, float y, float z, TailCurve curve)
    {
        Vec3 center = bendTailCenter(z, curve);
        float theta = tailCurveAngle(z, curve);
        float localY = y - TAIL_ROOT_Y;
        float sin = Mth.m_14031_(theta);
        float cos = Mth.m_14089_(theta);
        return new Vec3(x, center.f_82480_ + localY * cos, center.f_82481_ - localY * sin);
    }

    // Integrates the bend angle along the tail with Simpson's rule.
    private static Vec3 bendTailCenter(float z, TailCurve curve)
    {
        float length = Mth.m_14036_(z, 0.0F, TAIL_LENGTH);
        // A zero or negative z returns the root itself.
        if (length <= 1.0E-6F) return new Vec3(0.0D, TAIL_ROOT_Y, 0.0D);
        double y = 0.0D;
        double forward = 0.0D;
        float step = length / TAIL_CURVE_INTEGRATION_STEPS;
        for (int i = 0; i <= TAIL_CURVE_INTEGRATION_STEPS; i++)
        {
            float sampleZ = step * i;
            float theta = tailCurveAngle(sampleZ, curve);
            // Weights are 1 at both ends, 4 at odd samples and 2 at even interior samples, which
            // sums to 36 over 12 steps.
            int weight = i == 0 || i == TAIL_CURVE_INTEGRATION_STEPS ? 1 : ((i & 1) == 0 ? 2 : 4);
            y += weight * Mth.m_14031_(theta);
            forward += weight * Mth.m_14089_(theta);
        }
        // Check with no bend: at full length the step is 0.319, forward is 36 × step / 3 = 3.828,
        // and y stays at the root, so the centerline runs straight along z.
        double factor = step / 3.0D;
        return new Vec3(0.0D, TAIL_ROOT_Y + y * factor, forward * factor);
    }

    /**
     * The body bend grows linearly with progress. The tip curl is added with smoothstep over the
     * last 36% of the length. At progress 0.82, tipProgress is 0.5 and the angle is 0.82 × body +
     * 0.5 × tip.
     */
    private static float tailCurveAngle(float z, TailCurve curve)
    {
        float progress = Mth.m_14036_(z / TAIL_LENGTH, 0.0F, 1.0F);
        float tipProgress = Mth.m_14036_(
                (progress - TAIL_TIP_CURL_START) / 0.36F, 0.0F, 1.0F);
        return curve.bodyBendRadians() * progress
                + curve.tipCurlRadians() * smoothStep(tipProgress);
    }

    /**
     * Returns the rest centerline up to the root lock. Beyond it, the rest centerline is blended
     * by influence with a Hermite curve that is dragged toward the flow direction.
     */
    private static Vec3 tailCenterline(float z, TailCurve curve, FlowBend flowBend)
    {
        Vec3 baseCenter = bendTailPoint(0.0F, TAIL_ROOT_Y, z, curve);
        float progress = Mth.m_14036_(z / TAIL_LENGTH, 0.0F, 1.0F);
        if (flowBend.influence() <= 0.001F || progress <= FLOW_ROOT_LOCK) return baseCenter;

        // Hermite curve from the locked root anchor toward the flow direction,
        // blended with the rest curve by the flow influence.
        float amount = Mth.m_14036_(
                (progress - FLOW_ROOT_LOCK) / 0.76F, 0.0F, 1.0F);
        // The anchor is at z 0.91875, leaving 2.909 units to drag. Both tangents are scaled by
        // this length, so the curve leaves the anchor along the rest tangent and arrives along the
        // flow.
        float remainingLength = TAIL_LENGTH - TAIL_LENGTH * FLOW_ROOT_LOCK;
        float anchorZ = TAIL_LENGTH * FLOW_ROOT_LOCK;
        Vec3 anchor = bendTailPoint(0.0F, TAIL_ROOT_Y, anchorZ, curve);
        Vec3 anchorTangent = bendTailTangent(anchorZ, curve);
        Vec3 end = anchor.m_82549_(flowBend.direction().m_82490_(remainingLength));
        Vec3 dragged = hermite(anchor, anchorTangent.m_82490_(remainingLength), end,
                flowBend.direction().m_82490_(remainingLength), amount);
        // With influence 1 the center is fully dragged; at the tip amount is 1, so it reaches
        // anchor plus flow times the remaining length.
        return baseCenter.m_82490_(1.0D - flowBend.influence())
                .m_82549_(dragged.m_82490_(flowBend.influence()));
    }

    /**
     * Unit tangent (0, sin, cos) of the rest bend at z.
     */
    private static Vec3 bendTailTangent(float z, TailCurve curve)
    {
        float theta = tailCurveAngle(z, curve);
        return new Vec3(0.0D, Mth.m_14031_(theta), Mth.m_14089_(theta)).m_82541_();
    }

    /**
     * Central difference of the flowed centerline over ±0.0125, clamped to the tail. It falls back
     * to the rest tangent if the two samples coincide.
     */
    private static Vec3 tailCurveTangent(float z, TailCurve curve, FlowBend flowBend)
    {
        float fromZ = Math.max(0.0F, z - FLOW_TANGENT_SAMPLE);
        float toZ = Math.min(TAIL_LENGTH, z + FLOW_TANGENT_SAMPLE);
        Vec3 tangent = tailCenterline(toZ, curve, flowBend)
                .m_82546_(tailCenterline(fromZ, curve, flowBend));
        if (tangent.m_82556_() < 1.0E-8D) return bendTailTangent(z, curve);
        return tangent.m_82541_();
    }

    /**
     * Shortest-arc rotation from the rest tangent to the flowed tangent; it is shared by points
     * and normals so both stay consistent.
     */
    private static Quaternionf flowRotation(float z, TailCurve curve, FlowBend flowBend)
    {
        Vec3 from = bendTailTangent(z, curve);
        Vec3 to = tailCurveTangent(z, curve, flowBend);
        return new Quaternionf().rotationTo((float) from.f_82479_, (float) from.f_82480_,
                (float) from.f_82481_, (float) to.f_82479_, (float) to.f_82480_,
                (float) to.f_82481_);
    }

    /**
     * Rotates the normal about X by the bend angle, matching bendTailPoint: +Y maps to (0, cos,
     * -sin) and +Z maps to the tangent. The flow rotation is added past the root lock.
     */
    private static Vector3f transformTailNormal(float x, float y, float z, float positionZ,
                                                TailCurve curve, FlowBend flowBend)
    {
        float theta = tailCurveAngle(positionZ, curve);
        float sin = Mth.m_14031_(theta);
        float cos = Mth.m_14089_(theta);
        Vector3f normal = new Vector3f(x, y * cos + z * sin, -y * sin + z * cos);
        float progress = Mth.m_14036_(positionZ / TAIL_LENGTH, 0.0F, 1.0F);
        if (flowBend.influence() > 0.001F && progress > FLOW_ROOT_LOCK)
            flowRotation(positionZ, curve, flowBend).transform(normal);
        return normal.normalize();
    }

    /**
     * Cubic Hermite basis: amount 0 returns start and amount 1 returns end, with the given
     * tangents at each end.
     */
    private static Vec3 hermite(Vec3 start, Vec3 startTangent, Vec3 end, Vec3 endTangent,
                                float amount)
    {
        double t = amount;
        double t2 = t * t;
        double t3 = t2 * t;
        double h00 = 2.0D * t3 - 3.0D * t2 + 1.0D;
        double h10 = t3 - 2.0D * t2 + t;
        double h01 = -2.0D * t3 + 3.0D * t2;
        double h11 = t3 - t2;
        return start.m_82490_(h00).m_82549_(startTangent.m_82490_(h10))
                .m_82549_(end.m_82490_(h01)).m_82549_(endTangent.m_82490_(h11));
    }

    /**
     * The focus must be a living entity found by id in the client level that passes both liveness
     * checks. Range must be positive, and the squared distance is compared to the squared range,
     * so range 16 allows up to 256.
     */
    private static boolean hasValidFocus(Minecraft minecraft, UUID ownerId, Player player)
    {
        if (minecraft.f_91073_ == null) return false;
        Entity target = minecraft.f_91073_.m_6815_(BeastDriveClientState.focusEntityId(ownerId));
        if (!(target instanceof LivingEntity living) || !living.m_6084_() || living.m_213877_())
            return false;
        float range = BeastDriveClientState.volleyRange(ownerId);
        return range > 0.0F && player.m_20280_(living) <= range * range;
    }

    /**
     * Moves openness linearly toward 1 while the focus is valid, or until 8 ticks after it was
     * last valid, and toward 0 after that. Elapsed time is clamped to 0 to 2 ticks so hitches
     * cannot jump it, and the clamp stops overshoot. For example, openness 0.5 opening for 1 tick
     * becomes 0.75, which is returned eased as 0.84375.
     */
    private static float eyeOpenness(UUID ownerId, boolean focusValid, double now)
    {
        // A new owner starts closed with lastUpdate now, so the first call advances by nothing.
        EyeAnimation state = EYE_ANIMATIONS.computeIfAbsent(ownerId, ignored -> new EyeAnimation(now));
        double elapsed = Mth.m_14008_(now - state.lastUpdate, 0.0D, 2.0D);
        state.lastUpdate = now;
        if (focusValid) state.openUntil = now + EYE_CLOSE_DELAY_TICKS;
        float target = focusValid || now < state.openUntil ? 1.0F : 0.0F;
        float duration = target > state.openness ? EYE_OPEN_TICKS : EYE_CLOSE_TICKS;
        state.openness = Mth.m_14036_(
                state.openness + Math.signum(target - state.openness) * (float) elapsed / duration,
                Math.min(state.openness, target), Math.max(state.openness, target));
        return smoothStep(state.openness);
    }

    /**
     * Clamps to 0 to 1 and applies 3v² - 2v³; 0.5 maps to 0.5, and both ends are flat.
     */
    private static float smoothStep(float value)
    {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Picks where a beam visibly starts. If the owner is unknown on the client, or no eye center
     * was recorded this frame, the stored start is used. Otherwise the start is the recorded eye
     * center pushed a short fixed distance horizontally toward the target.
     */
    private static Vec3 visualBeamStart(Minecraft minecraft,
                                        BeastDriveClientState.Beam beam, Vec3 camera,
                                        float partialTick)
    {
        Player owner = BeastDriveClientState.player(beam.ownerId());
        if (owner == null)
        {
            return beam.start();
        }

        // The tail count defaults to 1 and is clamped to 1 through 5 for the fan-angle lookup.
        int count = Mth.m_14045_(BeastDriveClientState.tailCounts()
                        .getOrDefault(beam.ownerId(), 1), 1, 5);
        Vec3 eyeCenter = FRAME_EYE_CENTERS.get(new EyeKey(beam.ownerId(), beam.tailIndex()));
        // In first person the tails are not rendered, so beams start from fixed screen-relative points.
        if (minecraft.f_91074_ != null
                && minecraft.f_91074_.m_20148_().equals(beam.ownerId())
                && minecraft.f_91066_.m_92176_().m_90612_())
        {
            Vec3 forward = minecraft.f_91074_.m_20252_(partialTick).m_82541_();
            // right is world up crossed with forward; looking straight up or down makes it
            // degenerate, so +X is used.
            Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).m_82537_(forward);
            if (right.m_82556_() < 1.0E-5D) right = new Vec3(1.0D, 0.0D, 0.0D);
            else right = right.m_82541_();
            Vec3 up = forward.m_82537_(right).m_82541_();
            float fanRadians = BeastDriveTailLayout.volleyAngleDegrees(beam.tailIndex(), count)
                    * 0.017453292F;
            // Screen offsets follow the volley fan: a fan of 0 gives 0 sideways and 0.57 up, at
            // 0.95 in front of the camera.
            double screenX = Mth.m_14031_(fanRadians) * 0.78D;
            double screenY = 0.23D + Mth.m_14089_(fanRadians) * 0.34D;
            return camera.m_82549_(forward.m_82490_(0.95D)).m_82549_(right.m_82490_(screenX))
                    .m_82549_(up.m_82490_(screenY));
        }

        if (eyeCenter == null) return beam.start();
        Vec3 horizontal = beam.target().m_82546_(eyeCenter).m_82542_(1.0D, 0.0D, 1.0D);
        // A target directly above or below the eye leaves no horizontal push.
        if (horizontal.m_82556_() < 1.0E-6D) return eyeCenter;
        return eyeCenter.m_82549_(horizontal.m_82541_()
                .m_82490_(0.23125000298023224D));
    }

    /**
     * Full alpha until the last 4 ticks of the visual lifetime, then a smoothstep fade. With
     * visualTicks 10, age 8 gives (10 - 8) / 4 = 0.5, and alpha 0.5.
     */
    private static float beamAlpha(BeastDriveClientState.Beam beam, double now)
    {
        double age = now - beam.fireTick();
        if (age < 0.0D || age > beam.visualTicks()) return 0.0F;
        if (age <= beam.visualTicks() - 4.0D) return 1.0F;
        return smoothStep((float) ((beam.visualTicks() - age) / 4.0D));
    }

    /**
     * Draws the beam as four ribbon layers, from a wide dim outer layer to a thin bright core. The
     * layers alternate between the side axis and the cross axis so the beam reads from many
     * angles. The muzzle orb, muzzle shock and impact are drawn after the ribbons.
     */
    private static void drawBeam(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                 Vec3 start, Vec3 end, float alpha, double age)
    {
        Vec3 direction = end.m_82546_(start);
        if (direction.m_82556_() < 1.0E-8D) return;
        direction = direction.m_82541_();
        Vec3 midpoint = start.m_82549_(end).m_82490_(0.5D);
        Vec3 view = camera.m_82546_(midpoint);
        // The side axis is perpendicular to both the beam and the view from the midpoint, so a
        // ribbon faces the camera. World Y and then X are fallbacks when the view is parallel to
        // the beam.
        Vec3 side = direction.m_82537_(view);
        if (side.m_82556_() < 1.0E-6D) side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 1.0E-6D) side = direction.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        side = side.m_82541_();
        Vec3 cross = direction.m_82537_(side).m_82541_();

        Vec3 orbCenter = start;
        int strong = Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255);
        drawRibbon(consumer, matrix, orbCenter, end, side, 0.115D, 122, 4, 24,
                Mth.m_14045_(Math.round(alpha * 190.0F), 0, 255));
        drawRibbon(consumer, matrix, orbCenter, end, cross, 0.080D, 224, 20, 64,
                Mth.m_14045_(Math.round(alpha * 220.0F), 0, 255));
        drawRibbon(consumer, matrix, orbCenter, end, side, 0.043D, 255, 96, 132, strong);
        drawRibbon(consumer, matrix, orbCenter, end, cross, 0.020D, 255, 244, 248, strong);
        drawMuzzleOrb(consumer, matrix, orbCenter, direction, age, alpha);
        drawMuzzleShock(consumer, matrix, orbCenter, direction, age);
        drawImpact(consumer, matrix, camera, end, direction, age);
    }

    /**
     * Three nested spheres that grow in over 1.5 ticks and pulse by ±6%. Their alpha is scaled by
     * both the birth ramp and the beam fade.
     */
    private static void drawMuzzleOrb(VertexConsumer consumer, Matrix4f matrix, Vec3 center,
                                      Vec3 axis, double age, float beamAlpha)
    {
        float birth = smoothStep((float) Math.min(1.0D, age / 1.5D));
        float pulse = 0.94F + Mth.m_14031_((float) age * 1.45F) * 0.06F;
        float visibility = birth * beamAlpha;
        Basis basis = basis(axis);

        drawSphere(consumer, matrix, center, basis, 0.205F * pulse, 4, 8,
                132, 0, 28, Mth.m_14045_(Math.round(visibility * 128.0F), 0, 255));
        drawSphere(consumer, matrix, center, basis, 0.125F * pulse, 4, 8,
                255, 48, 105, Mth.m_14045_(Math.round(visibility * 220.0F), 0, 255));
        drawSphere(consumer, matrix, center, basis, 0.066F * pulse, 4, 8,
                255, 250, 252, Mth.m_14045_(Math.round(visibility * 255.0F), 0, 255));
    }

    /**
     * Two rings that expand for 5 ticks after firing, the outer one from radius 0.20 to 0.70.
     * Alpha ramps in over the first tick and then falls to zero as progress reaches 1.
     */
    private static void drawMuzzleShock(VertexConsumer consumer, Matrix4f matrix, Vec3 center,
                                        Vec3 axis, double age)
    {
        if (age > 5.0D) return;
        float progress = smoothStep((float) (age / 5.0D));
        float birth = smoothStep((float) Math.min(1.0D, age));
        int alpha = Mth.m_14045_(Math.round((1.0F - progress) * birth * 245.0F), 0, 255);
        Basis basis = basis(axis);
        drawRing(consumer, matrix, center, basis, 0.20D + progress * 0.50D,
                0.035D + progress * 0.015D, 32, 235, 16, 45, alpha);
        drawRing(consumer, matrix, center, basis, 0.15D + progress * 0.31D, 0.014D, 28,
                255, 225, 232, alpha);
    }

    /**
     * Effects at the target for 13 ticks: full alpha until tick 6, then a fade over 7 ticks. The
     * rings and six sparks lie in the plane perpendicular to the beam, while the diamonds use a
     * basis that faces the camera.
     */
    private static void drawImpact(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
                                   Vec3 center, Vec3 beamAxis, double age)
    {
        if (age > 13.0D) return;

        float fade = 1.0F - smoothStep((float) (Math.max(0.0D, age - 6.0D) / 7.0D));
        int alpha = Mth.m_14045_(Math.round(fade * 255.0F), 0, 255);
        Basis impactBasis = basis(beamAxis);
        float ringProgress = smoothStep((float) Math.min(1.0D, age / 9.0D));
        drawRing(consumer, matrix, center, impactBasis, 0.18D + ringProgress * 0.78D, 0.055D, 40,
                150, 5, 35, Mth.m_14045_(Math.round(alpha * 0.72F), 0, 255));
        drawRing(consumer, matrix, center, impactBasis, 0.10D + ringProgress * 0.48D, 0.020D, 32,
                255, 82, 142, Mth.m_14045_(Math.round(alpha * 0.86F), 0, 255));

        Vec3 view = camera.m_82546_(center);
        // If the camera is at the impact point, the reversed beam axis stands in as the view.
        if (view.m_82556_() < 1.0E-6D) view = beamAxis.m_82490_(-1.0D);
        Basis billboard = basis(view.m_82541_());
        float pulse = 0.92F + Mth.m_14031_((float) age * 1.6F) * 0.08F;
        drawDiamond(consumer, matrix, center.m_82520_(0.0D, 0.10D, 0.0D), billboard,
                0.25D * pulse, 0.52D * pulse, 132, 0, 35,
                Mth.m_14045_(Math.round(alpha * 0.72F), 0, 255));
        drawDiamond(consumer, matrix, center.m_82520_(0.0D, 0.11D, 0.0D), billboard,
                0.15D * pulse, 0.35D * pulse, 255, 72, 145,
                Mth.m_14045_(Math.round(alpha * 0.92F), 0, 255));
        drawDiamond(consumer, matrix, center.m_82520_(0.0D, 0.12D, 0.0D), billboard,
                0.065D * pulse, 0.21D * pulse, 255, 247, 252, alpha);

        double flicker = Mth.m_14031_((float) age * 1.9F) * 0.035D;
        drawDiamond(consumer, matrix, center.m_82549_(billboard.right().m_82490_(0.12D + flicker))
                        .m_82520_(0.0D, 0.17D, 0.0D), billboard, 0.060D, 0.24D, 255, 48, 122,
                Mth.m_14045_(Math.round(alpha * 0.70F), 0, 255));
        drawDiamond(consumer, matrix, center.m_82546_(billboard.right().m_82490_(0.10D - flicker))
                        .m_82520_(0.0D, 0.13D, 0.0D), billboard, 0.050D, 0.18D, 255, 126, 178,
                Mth.m_14045_(Math.round(alpha * 0.62F), 0, 255));

        for (int i = 0; i < 6; i++)
        {
            // Six evenly spaced sparks whose angle slowly rotates with age, and whose outer ends
            // extend as the ring expands.
            float angle = i * 6.2831855F / 6.0F + (float) age * 0.12F;
            Vec3 radial = impactBasis.right().m_82490_(Mth.m_14089_(angle))
                    .m_82549_(impactBasis.up().m_82490_(Mth.m_14031_(angle)));
            Vec3 sparkStart = center.m_82549_(radial.m_82490_(0.12D));
            Vec3 sparkEnd = center.m_82549_(radial.m_82490_(0.34D + ringProgress * 0.30D));
            drawRibbon(consumer, matrix, sparkStart, sparkEnd,
                    impactBasis.axis().m_82537_(radial).m_82541_(), 0.014D, 255, 45, 92,
                    Mth.m_14045_(Math.round(alpha * 0.74F), 0, 255));
        }
    }

    /**
     * A flat quad from start to end, widened by halfWidth on each side along the side axis.
     */
    private static void drawRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end,
                                   Vec3 side, double halfWidth, int red, int green, int blue, int alpha)
    {
        Vec3 offset = side.m_82490_(halfWidth);
        quad(consumer, matrix, start.m_82546_(offset), end.m_82546_(offset),
                end.m_82549_(offset), start.m_82549_(offset), red, green, blue, alpha);
    }

    /**
     * An annulus in the basis right-up plane, made of one quad per segment between radius -
     * halfWidth and radius + halfWidth.
     */
    private static void drawRing(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Basis basis,
                                 double radius, double halfWidth, int segments, int red, int green,
                                 int blue, int alpha)
    {
        for (int i = 0; i < segments; i++)
        {
            float a0 = 6.2831855F * i / segments;
            float a1 = 6.2831855F * (i + 1) / segments;
            Vec3 r0 = basis.right().m_82490_(Mth.m_14089_(a0)).m_82549_(basis.up().m_82490_(Mth.m_14031_(a0)));
            Vec3 r1 = basis.right().m_82490_(Mth.m_14089_(a1)).m_82549_(basis.up().m_82490_(Mth.m_14031_(a1)));
            quad(consumer, matrix, center.m_82549_(r0.m_82490_(radius - halfWidth)),
                    center.m_82549_(r1.m_82490_(radius - halfWidth)),
                    center.m_82549_(r1.m_82490_(radius + halfWidth)),
                    center.m_82549_(r0.m_82490_(radius + halfWidth)), red, green, blue, alpha);
        }
    }

    /**
     * Four triangles fanning around the center, reaching to halfWidth along right and halfHeight
     * along up.
     */
    private static void drawDiamond(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Basis basis,
                                    double halfWidth, double halfHeight, int red, int green, int blue,
                                    int alpha)
    {
        Vec3 top = center.m_82549_(basis.up().m_82490_(halfHeight));
        Vec3 bottom = center.m_82546_(basis.up().m_82490_(halfHeight));
        Vec3 left = center.m_82546_(basis.right().m_82490_(halfWidth));
        Vec3 right = center.m_82549_(basis.right().m_82490_(halfWidth));
        triangle(consumer, matrix, top, right, center, red, green, blue, alpha);
        triangle(consumer, matrix, right, bottom, center, red, green, blue, alpha);
        triangle(consumer, matrix, bottom, left, center, red, green, blue, alpha);
        triangle(consumer, matrix, left, top, center, red, green, blue, alpha);
    }

    /**
     * A latitude-longitude sphere around the basis axis with one quad per cell; at the poles the
     * cells collapse into triangles, since all longitudes meet there.
     */
    private static void drawSphere(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Basis basis,
                                   float radius, int latitudes, int longitudes, int red, int green,
                                   int blue, int alpha)
    {
        for (int latitude = 0; latitude < latitudes; latitude++)
        {
            float phi0 = -1.5707964F + 3.1415927F * latitude / latitudes;
            float phi1 = -1.5707964F + 3.1415927F * (latitude + 1) / latitudes;
            for (int longitude = 0; longitude < longitudes; longitude++)
            {
                float theta0 = 6.2831855F * longitude / longitudes;
                float theta1 = 6.2831855F * (longitude + 1) / longitudes;
                quad(consumer, matrix, spherePoint(center, basis, radius, phi0, theta0),
                        spherePoint(center, basis, radius, phi1, theta0),
                        spherePoint(center, basis, radius, phi1, theta1),
                        spherePoint(center, basis, radius, phi0, theta1), red, green, blue, alpha);
            }
        }
    }

    private static Vec3 spherePoint(Vec3 center, Basis basis, float radius, float latitude, float longitude)
    {
        double axial = Mth.m_14031_(latitude) * radius;
        double ring = Mth.m_14089_(latitude) * radius;
        return center.m_82549_(basis.axis().m_82490_(axial))
                .m_82549_(basis.right().m_82490_(Mth.m_14089_(longitude) * ring))
                .m_82549_(basis.up().m_82490_(Mth.m_14031_(longitude) * ring));
    }

    /**
     * The reference is switched to X when the axis is nearly vertical, so the cross product never
     * vanishes. Both right and up are perpendicular to the axis and to each other.
     */
    private static Basis basis(Vec3 axis)
    {
        Vec3 normalized = axis.m_82541_();
        Vec3 reference = Math.abs(normalized.f_82480_) > 0.88D
                ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = normalized.m_82537_(reference).m_82541_();
        return new Basis(normalized, right, right.m_82537_(normalized).m_82541_());
    }

    /**
     * Splits the quad into triangles a-b-c and a-c-d.
     */
    private static void quad(VertexConsumer consumer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int red, int green, int blue, int alpha)
    {
        triangle(consumer, matrix, a, b, c, red, green, blue, alpha);
        triangle(consumer, matrix, a, c, d, red, green, blue, alpha);
    }

    private static void triangle(VertexConsumer consumer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c,
                                 int red, int green, int blue, int alpha)
    {
        vertex(consumer, matrix, a, red, green, blue, alpha);
        vertex(consumer, matrix, b, red, green, blue, alpha);
        vertex(consumer, matrix, c, red, green, blue, alpha);
    }

    /**
     * Writes position and colour only; no UV, light or normal is written.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point,
                               int red, int green, int blue, int alpha)
    {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_(red, green, blue, alpha).m_5752_();
    }

    private record Basis(Vec3 axis, Vec3 right, Vec3 up)
    {
    }

    /**
     * Mutable per-owner eye state. openUntil and openness start at 0, so the eye starts closed.
     */
    private static final class EyeAnimation
    {
        private double lastUpdate;
        private double openUntil;
        private float openness;

        private EyeAnimation(double now)
        {
            lastUpdate = now;
        }
    }

    /**
     * Key for FRAME_EYE_CENTERS; equality comes from the record fields.
     */
    private record EyeKey(UUID ownerId, int tailIndex)
    {
    }

    /**
     * Bend angles in radians: the body bend grows linearly along the tail, and the tip curl is
     * added near the tip.
     */
    private record TailCurve(float bodyBendRadians, float tipCurlRadians)
    {
    }

    /**
     * One eye vertex with position, UV and normal, already offset onto the tail.
     */
    private record EyeVertex(float x, float y, float z, float u, float v,
                             float normalX, float normalY, float normalZ)
    {
    }

    /**
     * Flow direction in tail-local space, with an influence from 0 to 1; 0 disables flow.
     */
    private record FlowBend(Vec3 direction, float influence)
    {
    }
}
