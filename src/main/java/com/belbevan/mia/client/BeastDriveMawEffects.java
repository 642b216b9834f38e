/*
 * Draws the client-side visuals of each BeastDriveMawEntity every frame as a fixed sequence of
 * passes. The passes are the body, dark mist, launch streaks, a second body draw, and red glow,
 * followed at the bite point by textured shadow, blood, glow, arc bands and teeth. captureView
 * stores the view matrices and level after the sky stage, clearViewOnLevelChange drops that level
 * when the client's level changes, and render draws only while the two match. Geometry is built in
 * world space relative to the camera, and billboards face along the stored cameraRight and
 * cameraUp. noise gives each maw a repeatable layout, and the impact passes share one builder
 * uploaded with depth testing off, so each later pass covers the earlier ones.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.spell.demon.BeastDriveMawEntity;
import com.belbevan.mia.spell.demon.BeastDriveMawMotion;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Registered on the Forge bus for the client only, so the static handlers below receive client
 * ticks and level render stages.
 */
@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BeastDriveMawEffects {

    // One buffer per submitted pass; it is reset and reused every frame.
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource
            .m_109900_(Map.of(
                    BeastDriveMawRenderer.BODY, new BufferBuilder(262_144),
                    BeastDriveMawRenderType.SHADOW, new BufferBuilder(32_768),
                    BeastDriveMawRenderType.BLOOD, new BufferBuilder(32_768),
                    BeastDriveMawRenderType.BLOOD_GLOW, new BufferBuilder(32_768),
                    BeastDriveMawRenderType.TEETH, new BufferBuilder(32_768),
                    BeastDriveMawRenderType.LAUNCH, new BufferBuilder(32_768),
                    CelestialAxisRenderType.TRANSLUCENT, new BufferBuilder(65_536),
                    CelestialAxisRenderType.GLOW, new BufferBuilder(131_072)),
                    new BufferBuilder(256));
    /**
     * Copy of the pose matrix taken at the AFTER_SKY stage; render rebuilds its PoseStack from
     * this rather than from its own event's pose.
     */
    private static final Matrix4f VIEW = new Matrix4f();

    // Shared buffer for the impact passes, uploaded directly with depth testing off.
    private static final BufferBuilder IMPACT_BUFFER = new BufferBuilder(32_768);
    /**
     * Normal-matrix counterpart of VIEW, written and read at the same points.
     */
    private static final Matrix3f NORMAL = new Matrix3f();
    /**
     * Level the captured matrices belong to; null means there is no usable capture, and render
     * then returns early.
     */
    private static ClientLevel viewLevel;
    /**
     * Camera axes in world space, recomputed at the start of each render; puff, texturedPass and
     * texturedTeeth build camera-facing shapes from them, and they hold the previous frame's
     * values until render updates them.
     */
    private static Vec3 cameraRight = new Vec3(1, 0, 0);
    private static Vec3 cameraUp = new Vec3(0, 1, 0);

    /**
     * No instances; all state is static.
     */
    private BeastDriveMawEffects() {
    }

    @SubscribeEvent
    public static void clearViewOnLevelChange(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, once per client tick.
        if (event.phase != TickEvent.Phase.END)
            return;
        // When the client's level no longer matches the captured one, the capture is discarded, so
        // render skips drawing until AFTER_SKY captures again.
        if (Minecraft.m_91087_().f_91073_ != viewLevel)
            viewLevel = null;
    }

    /**
     * HIGHEST priority lets the matrices be taken before other handlers of this stage run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureView(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY)
            return;
        viewLevel = Minecraft.m_91087_().f_91073_;
        // JOML set copies the matrix values, so later changes to the event's PoseStack do not
        // reach VIEW or NORMAL.
        VIEW.set(event.getPoseStack().m_85850_().m_252922_());
        NORMAL.set(event.getPoseStack().m_85850_().m_252943_());
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent event) {
        // Draws after the whole level at LOW priority, using matrices captured earlier in the same
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
            return;
        Minecraft mc = Minecraft.m_91087_();
        // Stops when there is no level or no capture for the current level, e.g. on the first
        // frame after a level change.
        if (mc.f_91073_ == null || mc.f_91073_ != viewLevel)
            return;
        Vec3 camera = event.getCamera().m_90583_();
        // Unit X and Y rotated by the camera's rotation give the right and up directions used for
        // every billboard below.
        cameraRight = rotate(event.getCamera().m_253121_(), new Vec3(1, 0, 0));
        cameraUp = rotate(event.getCamera().m_253121_(), new Vec3(0, 1, 0));
        List<BeastDriveMawEntity> maws = new ArrayList<>();
        // A maw is kept only if it has a flight path, a non-negative visual age and a dissolve age
        // below 16, and its m_20238_ value against the camera is below 96 squared.
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof BeastDriveMawEntity maw
                    && maw.hasFlightPath()
                    && maw.visualAge(event.getPartialTick()) >= 0.0F
                    && maw.dissolveAge(maw.visualAge(event.getPartialTick())) < 16.0F
                    && maw.m_20238_(camera) < 96.0 * 96.0)
                maws.add(maw);
        }
        // With nothing to draw no buffer is touched and no pass is submitted.
        if (maws.isEmpty())
            return;
        // Rebuild the view captured after the sky pass and shift it into camera-relative world space.
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(VIEW);
        pose.m_85850_().m_252943_().set(NORMAL);
        // Translating by the negated camera position lets every pass below feed absolute world
        // coordinates into the same matrix.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        // The first body pass gives the maw's m_114394_ value and false; the second pass further
        // down gives 0 and true.
        for (BeastDriveMawEntity maw : maws)
            BeastDriveMawRenderer.renderBody(maw, maw.visualAge(event.getPartialTick()), pose, BUFFERS,
                    mc.m_91290_().m_114394_(maw, event.getPartialTick()), false);
        // Each pass is submitted before the next begins, which sets the draw order of the layers.
        BUFFERS.m_109912_(BeastDriveMawRenderer.BODY);
        // Dark mist pass.
        VertexConsumer black = BUFFERS.m_6299_(CelestialAxisRenderType.TRANSLUCENT);
        // With red set to false, effects adds the dark mist, the throat mist and, while
        // dissolving, dark debris.
        for (BeastDriveMawEntity maw : maws)
            effects(black, pose.m_85850_().m_252922_(), maw,
                    maw.visualAge(event.getPartialTick()), camera, false);
        BUFFERS.m_109912_(CelestialAxisRenderType.TRANSLUCENT);
        // Launch streaks go after the dark mist and before the second body pass.
        launchPass(maws, pose.m_85850_().m_252922_(), camera, event.getPartialTick());
        for (BeastDriveMawEntity maw : maws)
            BeastDriveMawRenderer.renderBody(maw, maw.visualAge(event.getPartialTick()), pose, BUFFERS, 0, true);
        BUFFERS.m_109912_(BeastDriveMawRenderer.BODY);
        // Red pass: red mist, eye flashes and red debris, all written into the GLOW buffer.
        VertexConsumer red = BUFFERS.m_6299_(CelestialAxisRenderType.GLOW);
        for (BeastDriveMawEntity maw : maws)
            effects(red, pose.m_85850_().m_252922_(), maw,
                    maw.visualAge(event.getPartialTick()), camera, true);
        BUFFERS.m_109912_(CelestialAxisRenderType.GLOW);

        // Impact layers are drawn in order: 0 shadow, 1 blood, 2 blood glow, then the arc bands,
        // and layer 3, the teeth, last. Because submitImpact turns depth testing off, this order
        // alone decides what covers what.
        texturedPass(maws, pose.m_85850_().m_252922_(), camera, event.getPartialTick(), 0);
        texturedPass(maws, pose.m_85850_().m_252922_(), camera, event.getPartialTick(), 1);
        texturedPass(maws, pose.m_85850_().m_252922_(), camera, event.getPartialTick(), 2);
        impactBandPass(maws, pose.m_85850_().m_252922_(), camera, event.getPartialTick());
        texturedPass(maws, pose.m_85850_().m_252922_(), camera, event.getPartialTick(), 3);
    }

    private static void effects(VertexConsumer out, Matrix4f matrix, BeastDriveMawEntity maw,
            float age, Vec3 camera, boolean red) {
        // progress places the maw along its path, while after drives the fading; alpha multiplies
        // a fade with bounds 2 and 16 by reformVisibility.
        float progress = maw.flightProgress(age);
        float after = maw.dissolveAge(age);
        float alpha = BeastDriveMawRenderer.fade(after, 2.0F, 16.0F) * maw.reformVisibility(age);
        mist(out, matrix, maw, age, progress, alpha, red);
        // Throat mist goes only into the dark pass and eye flashes only into the red one; mist
        // and, while dissolving, debris go into both in their own colours.
        if (!red)
            throatMist(out, matrix, maw, age, progress, alpha, camera);
        if (red)
            eyeFlash(out, matrix, maw, age, progress, camera);
        if (maw.isDissolving())
            debris(out, matrix, maw, after, red);
    }

    /**
     * Maps a point given in sixteenths of the model frame to world space: it scales by
     * BeastDriveMawMotion.scale / 16, rotates by the body orientation, then adds the visual root.
     * E.g. at scale 1, (0, 0, 8) lands 0.5 units from the root along the body frame's local Z.
     */
    private static Vec3 local(BeastDriveMawEntity maw, float progress, double x, double y, double z) {
        return maw.visualRoot(progress).m_82549_(rotate(
                BeastDriveMawRenderer.orientation(maw.bodyDirection(progress), maw.bodyUp(progress)),
                new Vec3(x, y, z).m_82490_(
                        BeastDriveMawMotion.scale(maw.bodyProgress(maw.flightAge(progress))) / 16.0)));
    }

    /**
     * Rotates through a float Vector3f, so results carry float precision.
     */
    private static Vec3 rotate(Quaternionf rotation, Vec3 vector) {
        Vector3f v = new Vector3f((float) vector.f_82479_, (float) vector.f_82480_,
                (float) vector.f_82481_);
        rotation.transform(v);
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * Both consumers are open at once: formation writes soft backing into TRANSLUCENT and textured
     * strips into LAUNCH. TRANSLUCENT is submitted first, so the backing is drawn before the
     * strips.
     */
    private static void launchPass(List<BeastDriveMawEntity> maws, Matrix4f matrix, Vec3 camera,
            float partial) {
        VertexConsumer backing = BUFFERS.m_6299_(CelestialAxisRenderType.TRANSLUCENT);
        VertexConsumer out = BUFFERS.m_6299_(BeastDriveMawRenderType.LAUNCH);
        for (BeastDriveMawEntity maw : maws)
            formation(out, backing, matrix, maw, maw.visualAge(partial), camera);
        BUFFERS.m_109912_(CelestialAxisRenderType.TRANSLUCENT);
        BUFFERS.m_109912_(BeastDriveMawRenderType.LAUNCH);
    }

    /** Launch formation: a ring of textured strips around the throat, drawn during the first 8 ticks. */
    private static void formation(VertexConsumer out, VertexConsumer backing, Matrix4f matrix,
            BeastDriveMawEntity maw, float age, Vec3 camera) {
        // Ages outside [0, 8) draw nothing.
        if (age < 0.0F || age >= 8.0F)
            return;

        // Uses the scale at body progress 0 and the launch root and frame, not the current flight
        // pose, so the ring stays at the launch pose.
        double scale = BeastDriveMawMotion.scale(0.0F) / 16.0;

        double headLength = 30.0 * scale;
        double radius = 12.0 * scale;
        Quaternionf bodyFrame = BeastDriveMawRenderer.orientation(maw.launchDirection(), maw.launchUp());
        // frame is a separate JOML copy of bodyFrame; both hold the same rotation here.
        Quaternionf frame = new Quaternionf(bodyFrame);
        Vec3 rear = rotate(frame, new Vec3(0, 0, -1));
        Vec3 u = rotate(frame, new Vec3(1, 0, 0));
        Vec3 v = rotate(frame, new Vec3(0, 1, 0));
        // Ring centre: the launch root plus the rotated throat origin, moved a quarter of the head
        // length toward the rear.
        Vec3 center = maw.launchRoot()
                .m_82549_(
                        rotate(bodyFrame, BeastDriveMawMotion.THROAT_ORIGIN.m_82490_(scale)))
                .m_82549_(rear.m_82490_(headLength * 0.25));

        // 28 strips; odd indices are red and even ones dark.
        for (int i = 0; i < 28; i++) {
            boolean red = (i & 1) == 1;
            double seed = noise(maw, i);
            // Each strip gets its even share of the circle, jittered by up to ±0.175 of a step;
            // e.g. i = 7 with seed 0.5 gives exactly a quarter turn.
            double angle = (i + (seed - 0.5) * 0.35) * Math.PI * 2.0 / 28.0;

            Vec3 radial = u.m_82490_(Math.cos(angle)).m_82549_(v.m_82490_(Math.sin(angle)));

            // reach is headLength × 0.55 × 0.65, times a seed factor between 0.8 and 1.25.
            double reach = headLength * 0.55 * (0.8 + seed * 0.45) * 0.65;
            double drift = BeastDriveMawVisualMath.launchDrift(age, reach, seed);
            double frontRadius = BeastDriveMawVisualMath.launchStartRadius(radius, seed) + drift;
            // The strip base is pushed out along the radial direction and back along the rear
            // axis, with both offsets grown by the same drift.
            Vec3 base = center
                    .m_82549_(radial.m_82490_(frontRadius))
                    .m_82549_(rear.m_82490_(BeastDriveMawVisualMath.launchStartRear(headLength, noise(maw, i + 330)) + drift));
            // sideways is the ring's tangent at this angle; thickness leans halfway between the
            // outward and rearward directions.
            Vec3 sideways = u.m_82490_(-Math.sin(angle)).m_82549_(v.m_82490_(Math.cos(angle)));
            Vec3 thickness = radial.m_82546_(rear).m_82541_();

            // Six centre points sampled at t = 0, 0.2, … 1 split each strip into five segments.
            int samples = 5;
            Vec3[] centers = new Vec3[samples + 1];
            for (int j = 0; j <= samples; j++) {
                double t = j / (double) samples;
                centers[j] = BeastDriveMawVisualMath.launchCenter(base, radial, rear, sideways, reach, t, seed);
            }

            // The texture is a 2×2 grid of quadrants and tile picks one. E.g. i = 5 gives tile 1,
            // so u0 = 0.5 and v0 = 0, and u then runs from 0.508 to 0.992 along the strip; the
            // 0.008 inset keeps samples inside the quadrant.
            int tile = i % 4;
            float u0 = tile % 2 * 0.5F;
            float v0 = tile / 2 * 0.5F;
            for (int j = 0; j < samples; j++) {
                double a = j / (double) samples;
                double b = (j + 1) / (double) samples;
                Vec3 pa = centers[j];
                Vec3 pb = centers[j + 1];
                float ua = u0 + 0.008F + (float) a * 0.484F;
                float ub = u0 + 0.008F + (float) b * 0.484F;
                int color = BeastDriveMawVisualMath.launchColor(red ? 0xCA1734 : 0x100B13);
                float opacityA = BeastDriveMawVisualMath.launchOpacity(age, a, seed);
                float opacityB = BeastDriveMawVisualMath.launchOpacity(age, b, seed);
                // Half-widths follow the distance from the ring centre at each end of the segment;
                // the soft backing uses the variant called with false.
                double ra = frontRadius + reach * a;
                double rb = frontRadius + reach * b;
                double wa = BeastDriveMawVisualMath.launchHalfWidth(ra, true);
                double wb = BeastDriveMawVisualMath.launchHalfWidth(rb, true);
                // Three faces, each turned 60° from the last, form a three-way cross along the
                // centre line. Face 0 is the strongest, and the others get 0.62 of its weight and
                // less backing.
                for (int face = 0; face < 3; face++) {
                    double twist = face * Math.PI / 3.0;
                    Vec3 sa = sideways.m_82490_(Math.cos(twist)).m_82549_(thickness.m_82490_(Math.sin(twist)));
                    // sb equals sa, so a segment's width direction does not change along its
                    // length.
                    Vec3 sb = sa;
                    float weight = (red ? 0.82F : 0.9F) * (face == 0 ? 1 : 0.62F);
                    softLaunchStrip(backing, matrix, pa, pb, sa, sb, BeastDriveMawVisualMath.launchHalfWidth(ra, false), BeastDriveMawVisualMath.launchHalfWidth(rb, false), color,
                            opacityA * (face == 0 ? 0.52F : 0.28F), opacityB * (face == 0 ? 0.52F : 0.28F),
                            maw, camera);
                    // Corner order: pa top, pa bottom, pb bottom, pb top, with v inset to 0.008
                    // and 0.492 of the tile.
                    launchVertex(out, matrix, pa.m_82549_(sa.m_82490_(wa)), ua, v0 + 0.008F,
                            color, opacityA * weight, maw, camera);
                    launchVertex(out, matrix, pa.m_82546_(sa.m_82490_(wa)), ua, v0 + 0.492F,
                            color, opacityA * weight, maw, camera);
                    launchVertex(out, matrix, pb.m_82546_(sb.m_82490_(wb)), ub, v0 + 0.492F,
                            color, opacityB * weight, maw, camera);
                    launchVertex(out, matrix, pb.m_82549_(sb.m_82490_(wb)), ub, v0 + 0.008F,
                            color, opacityB * weight, maw, camera);
                }
            }
        }
    }

    /**
     * On each side, an inner band runs from the centre line to 0.82 of the half-width at the end
     * alphas, and an outer band runs to the edge, where alpha drops to 0. Each side emits four
     * triangles as 12 vertices, and every vertex is scaled by launchVisibility.
     */
    private static void softLaunchStrip(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b,
            Vec3 sa, Vec3 sb, double wa, double wb, int color, float alphaA, float alphaB,
            BeastDriveMawEntity maw, Vec3 camera) {
        for (int flank : new int[] { -1, 1 }) {
            Vec3 ca = a.m_82549_(sa.m_82490_(wa * 0.82 * flank));
            Vec3 cb = b.m_82549_(sb.m_82490_(wb * 0.82 * flank));
            Vec3 ea = a.m_82549_(sa.m_82490_(wa * flank));
            Vec3 eb = b.m_82549_(sb.m_82490_(wb * flank));
            Vec3[] points = { a, ca, cb, a, cb, b, ca, ea, eb, ca, eb, cb };
            float[] opacity = { alphaA, alphaA, alphaB, alphaA, alphaB, alphaB,
                    alphaA, 0, 0, alphaA, 0, alphaB };
            for (int i = 0; i < points.length; i++)
                vertex(out, matrix, points[i], color,
                        opacity[i] * launchVisibility(points[i], maw, camera));
        }
    }

    /**
     * Fades geometry near the caster and near the camera. The caster term's smooth argument goes
     * from 0 at 0.55 to 1 at 1.2 blocks from casterOrigin, and the camera term's from 0 at 0.30 to
     * 1 at 0.95; e.g. a point 0.875 from casterOrigin feeds 0.5.
     */
    private static float launchVisibility(Vec3 point, BeastDriveMawEntity maw, Vec3 camera) {
        float casterFade = BeastDriveMawRenderer.smooth((float) ((point.m_82554_(maw.casterOrigin()) - 0.55) / 0.65));
        float cameraFade = BeastDriveMawRenderer.smooth((float) ((point.m_82554_(camera) - 0.30) / 0.65));
        return casterFade * cameraFade;
    }

    private static void launchVertex(VertexConsumer out, Matrix4f matrix, Vec3 point, float u, float v,
            int color, float alpha, BeastDriveMawEntity maw, Vec3 camera) {
        texturedVertex(out, matrix, point, u, v, color, alpha * launchVisibility(point, maw, camera));
    }

    private static void mist(VertexConsumer out, Matrix4f matrix, BeastDriveMawEntity maw,
            float age, float progress, float alpha, boolean red) {
        // The centre sits 8 model units along local Z, i.e. half a unit at scale 1.
        Vec3 center = local(maw, progress, 0.0, 0.0, 8.0);
        Quaternionf frame = BeastDriveMawRenderer.orientation(
                maw.bodyDirection(progress), maw.bodyUp(progress));
        // Puff spread is 30/16 × scale × 0.65.
        double radius = 30.0 / 16.0
                * BeastDriveMawMotion.scale(maw.bodyProgress(age)) * 0.65;
        // formed ramps in through smooth over the first 0.8 of age.
        float formed = BeastDriveMawRenderer.smooth(age / 0.8F);
        for (int i = 0; i < 24; i++) {
            double seed = noise(maw, i + 50);
            BeastDriveMawVisualMath.MistSample sample = BeastDriveMawVisualMath.mistSample(i, age, seed);
            Vec3 c = center.m_82549_(
                    rotate(frame, sample.offset().m_82490_(radius)));
            double size = radius * sample.size();
            // Puffs are 85% as tall as they are wide; the red pass uses a lower alpha factor than
            // the dark one (0.038 against 0.07).
            puff(out, matrix, c, size, size * 0.85, red ? 0xC5092E : 0x160711,
                    alpha * formed * sample.opacity() * (red ? 0.038F : 0.07F), i);
        }
    }

    private static void throatMist(VertexConsumer out, Matrix4f matrix, BeastDriveMawEntity maw,
            float age, float progress, float alpha, Vec3 camera) {
        Quaternionf frame = BeastDriveMawRenderer.orientation(maw.bodyDirection(progress),
                maw.bodyUp(progress));
        // Puffs start at the throat origin in model space and stream toward the rear.
        Vec3 origin = BeastDriveMawMotion.THROAT_ORIGIN;
        Vec3 rear = rotate(frame, new Vec3(0, 0, -1));
        Vec3 u = rotate(frame, new Vec3(1, 0, 0));
        // v is built from rear and u and normalised, giving the second axis of the circle the
        // puffs spread on.
        Vec3 v = rear.m_82537_(u).m_82541_();
        Vec3 anchor = local(maw, progress, origin.f_82479_, origin.f_82480_, origin.f_82481_);
        float formed = BeastDriveMawRenderer.smooth(age / 0.8F);
        for (int i = 0; i < 10; i++) {
            double seed = noise(maw, i + 280);
            // phase loops in [0, 1); age is non-negative after render's filter and seed lies in
            // [0, 1), so the remainder never goes negative. E.g. age 5 with seed 0.3 gives 1.25,
            // so phase 0.25.
            double phase = (age * 0.19 + seed) % 1.0;
            double angle = i * 2.399963;
            // As phase grows, a puff moves up to 0.55 toward the rear and from 0.10 to 0.24 off
            // the axis. Meanwhile its radius shrinks to 52% and its alpha falls by (1 − phase).
            Vec3 c = anchor.m_82549_(rear.m_82490_(phase * 0.55))
                    .m_82549_(u.m_82490_(Math.cos(angle) * (0.10 + phase * 0.14)))
                    .m_82549_(v.m_82490_(Math.sin(angle) * (0.10 + phase * 0.14)));
            double radius = (0.15 + seed * 0.12) * (1.0 - phase * 0.48);
            // Puffs within 0.25 of the camera give smooth a zero argument, which reaches 1 at
            // 0.75.
            float visibility = BeastDriveMawRenderer.smooth((float) ((c.m_82554_(camera) - 0.25) / 0.5));
            puff(out, matrix, c, radius, radius * 0.78, 0x09090B,
                    alpha * formed * visibility * (float) (1.0 - phase) * 0.55F, i);
        }
    }

    private static void eyeFlash(VertexConsumer out, Matrix4f matrix, BeastDriveMawEntity maw,
            float age, float progress, Vec3 camera) {
        // Drawn only between progress 0.39 and 0.59, and never while dissolving.
        if (progress < 0.39F || progress > 0.59F || maw.isDissolving())
            return;
        // The argument runs from 0 to π across that window.
        float pulse = Mth.m_14031_((progress - 0.39F) / 0.20F * (float) Math.PI)
                * maw.reformVisibility(age);
        Quaternionf rotation = BeastDriveMawRenderer.orientation(
                maw.bodyDirection(progress), maw.bodyUp(progress));
        for (int side : new int[] { -1, 1 }) {
            Vec3 eye = BeastDriveMawMotion.eyeLocal(side);
            Vec3 center = local(maw, progress, eye.f_82479_, eye.f_82480_, eye.f_82481_);
            // The eye normal points outward on its side, tipped by 0.10 on the other two axes,
            // then rotated into world space.
            Vec3 normal = rotate(rotation, new Vec3(side, 0.10, 0.10).m_82541_());
            // An eye is skipped when its normal, set against the direction to the camera, scores
            // below 0.08.
            if (camera.m_82546_(center).m_82541_().m_82526_(normal) < 0.08)
                continue;
            // Lifts the flash 0.018 off the surface along the normal.
            center = center.m_82549_(normal.m_82490_(0.018));
            puff(out, matrix, center, 0.14, 0.12, 0xFF2749, pulse * 0.85F, side);
            // A round glow, then a wide thin streak of 0.60 by 0.018; seed 0 keeps the streak's
            // rim the same for both sides.
            puff(out, matrix, center, 0.60, 0.018, 0xFF5264, pulse * 0.80F, 0);
        }
    }

    private static void impactBands(VertexConsumer out, Matrix4f matrix, BeastDriveMawEntity maw,
            float after) {
        // Air contact cuts alpha to 60%; a non-positive result ends the method early.
        float alpha = BeastDriveMawRenderer.fade(after, 1.0F, 7.5F)
                * (maw.contact() == BeastDriveMawEntity.Contact.AIR ? 0.60F : 1.0F);
        if (alpha <= 0.0F)
            return;
        Vec3 hit = maw.endpoint();
        // 13 arcs, each in a plane set by a unit normal: y comes from the seed in [-1, 1), and the
        // longitude steps by 2.399963 rad per band.
        for (int band = 0; band < 13; band++) {
            double seed = noise(maw, band + 180);
            double y = seed * 2.0 - 1.0;
            double longitude = band * 2.399963;
            // The max with 0 keeps a rounding error in 1 − y² from reaching sqrt as a negative.
            double horizontal = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            Vec3 normal = new Vec3(Math.cos(longitude) * horizontal, y,
                    Math.sin(longitude) * horizontal);
            // u and v span the band's plane.
            Vec3 u = perpendicular(normal);
            Vec3 v = normal.m_82537_(u).m_82541_();
            double offset = noise(maw, band + 210) * Math.PI * 2.0;
            // Arc span is 20° to 44°; e.g. seed 0.5 gives 32°.
            double span = Math.toRadians(20.0 + seed * 24.0);
            boolean air = maw.contact() == BeastDriveMawEntity.Contact.AIR;
            // Radius starts at 0.55 (0.3575 in air) and grows with after, more slowly in air.
            double radius = (air ? 0.55 * 0.65 : 0.55)
                    + after * (0.38 + seed * 0.28) * (air ? 0.40 : 1.0);
            // The band centre shifts along its normal by up to ±0.55 of the radius.
            Vec3 center = hit.m_82549_(normal.m_82490_((seed - 0.5) * radius * 1.1));
            for (int segment = 0; segment < 10; segment++) {
                double a = offset + span * segment / 10.0;
                double b = offset + span * (segment + 1) / 10.0;
                Vec3 pa = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
                Vec3 pb = u.m_82490_(Math.cos(b)).m_82549_(v.m_82490_(Math.sin(b)));
                // Width follows a half sine over the ten segments, so the arc is thickest midway
                // and thin at both ends.
                double width = (0.035 + seed * 0.055)
                        * Math.sin(Math.PI * (segment + 0.5) / 10.0);
                quad(out, matrix, center.m_82549_(pa.m_82490_(radius - width)),
                        center.m_82549_(pa.m_82490_(radius + width)),
                        center.m_82549_(pb.m_82490_(radius + width)),
                        center.m_82549_(pb.m_82490_(radius - width)),
                        0xF51B42, alpha * 0.85F);
            }
        }
    }

    private static void texturedPass(List<BeastDriveMawEntity> maws, Matrix4f matrix, Vec3 camera,
            float partial, int layer) {
        // Layers 0 to 2 map to shadow, blood and blood glow; any other value draws teeth.
        RenderType type = switch (layer) {
        case 0 -> BeastDriveMawRenderType.SHADOW;
        case 1 -> BeastDriveMawRenderType.BLOOD;
        case 2 -> BeastDriveMawRenderType.BLOOD_GLOW;
        default -> BeastDriveMawRenderType.TEETH;
        };
        // IMPACT_BUFFER is restarted with this type's settings and finished into submitImpact
        // within one call, so impact passes must run one at a time.
        IMPACT_BUFFER.m_166779_(type.m_173186_(), type.m_110508_());
        VertexConsumer out = IMPACT_BUFFER;
        boolean any = false;
        for (BeastDriveMawEntity maw : maws) {
            // A maw is skipped unless it bit and its bite point is not hidden behind blocks.
            if (!maw.didBite() || !impactVisible(maw, camera))
                continue;
            float after = maw.dissolveAge(maw.visualAge(partial));
            // The shadow uses fade bounds 1.5 and 9; the other layers use 0.5 and 6.5.
            float alpha = BeastDriveMawRenderer.fade(after, layer == 0 ? 1.5F : 0.5F, layer == 0 ? 9.0F : 6.5F);
            if (alpha <= 0.0F)
                continue;
            // any records that geometry was written, so an empty buffer is never uploaded.
            any = true;
            Vec3 hit = maw.endpoint();
            Vec3 toCamera = BeastDriveMawMotion.normalized(camera.m_82546_(hit),
                    cameraUp.m_82537_(cameraRight));
            // Offsets along the direction to the camera: the shadow goes 0.07 behind the hit, the
            // teeth 0.15 in front and the blood layers 0.06 in front.
            Vec3 center = hit.m_82549_(toCamera.m_82490_(
                    layer == 0 ? -0.07 : layer == 3 ? 0.15 : 0.06));
            if (layer == 3) {
                texturedTeeth(out, matrix, center, maw, after, alpha);
                continue;
            }
            boolean air = maw.contact() == BeastDriveMawEntity.Contact.AIR;
            double expansion = BeastDriveMawRenderer.smooth(after / 2.5F) * 0.85
                    + after * 0.04;
            // Base size is 1 (0.65 in air) plus expansion (40% of it in air), then ×1.85 for the
            // shadow or ×1.35 for blood. E.g. ground contact with expansion 0.5 gives 1.5, which
            // becomes 2.775 for the shadow.
            double radius = (air ? 0.65 : 1.0)
                    + expansion * (air ? 0.40 : 1.0);
            radius *= layer == 0 ? 1.85 : 1.35;
            if (air)
                alpha *= 0.60F * BeastDriveMawRenderer.fade(after, 0.5F, 5.5F);
            // A per-maw tilt of up to ±0.6 rad rolls the quad in the camera plane; layers 1 and 2
            // share seed 311 and so share the same tilt.
            double angle = (noise(maw, layer == 0 ? 310 : 311) - 0.5) * 1.2;
            Vec3 right = cameraRight.m_82490_(Math.cos(angle))
                    .m_82549_(cameraUp.m_82490_(Math.sin(angle)));
            Vec3 up = cameraUp.m_82490_(Math.cos(angle))
                    .m_82546_(cameraRight.m_82490_(Math.sin(angle)));
            // The shadow is shifted 0.18 left and 0.13 up relative to the view.
            if (layer == 0)
                center = center.m_82549_(cameraRight.m_82490_(-0.18))
                        .m_82549_(cameraUp.m_82490_(0.13));
            // The whole texture is mapped; blood glow is drawn at 0.055 of alpha and the other
            // layers at 0.85.
            texturedQuad(out, matrix, center, right.m_82490_(radius), up.m_82490_(radius),
                    0, 0, 1, 1, alpha * (layer == 2 ? 0.055F : 0.85F));
        }
        submitImpact(type, IMPACT_BUFFER.m_231175_(), any);
    }

    private static void impactBandPass(List<BeastDriveMawEntity> maws, Matrix4f matrix, Vec3 camera,
            float partial) {
        RenderType type = CelestialAxisRenderType.GLOW;
        IMPACT_BUFFER.m_166779_(type.m_173186_(), type.m_110508_());
        boolean any = false;
        for (BeastDriveMawEntity maw : maws) {
            float after = maw.dissolveAge(maw.visualAge(partial));
            // Bands end at dissolve age 7.5; the same bite and visibility checks as in
            // texturedPass apply.
            if (!maw.didBite() || after >= 7.5F || !impactVisible(maw, camera))
                continue;
            impactBands(IMPACT_BUFFER, matrix, maw, after);
            any = true;
        }
        submitImpact(type, IMPACT_BUFFER.m_231175_(), any);
    }

    /**
     * Casts a ray from the camera to the bite point against block colliders, ignoring fluids. The
     * point counts as visible when nothing is hit, or when the hit lies within 0.20 of it, so a
     * bite resting on a surface still shows.
     */
    private static boolean impactVisible(BeastDriveMawEntity maw, Vec3 camera) {
        Minecraft mc = Minecraft.m_91087_();
        // m_91074_ serves as the ClipContext entity, so it and the level must both be present.
        if (mc.f_91073_ == null || mc.f_91074_ == null)
            return false;
        Vec3 hit = maw.endpoint();
        BlockHitResult block = mc.f_91073_.m_45547_(
                new ClipContext(camera, hit, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, mc.f_91074_));
        return block.m_6662_() == HitResult.Type.MISS || block.m_82450_().m_82554_(hit) <= 0.20;
    }

    /**
     * When nothing was drawn, only m_231200_ is called on the buffer and no render state changes.
     */
    private static void submitImpact(RenderType type, BufferBuilder.RenderedBuffer buffer, boolean any) {
        if (!any) {
            buffer.m_231200_();
            return;
        }
        // Depth test and depth writes are turned off after the type's setup, so impact layers draw
        // regardless of depth. The finally block calls m_110188_ and restores both settings even
        // if the upload throws.
        type.m_110185_();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            BufferUploader.m_231202_(buffer);
        } finally {
            type.m_110188_();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    private static void texturedTeeth(VertexConsumer out, Matrix4f matrix, Vec3 center,
            BeastDriveMawEntity maw, float after, float alpha) {
        // close ramps with after over 2.2 and pulls each row's root from 0.92 toward the centre.
        double close = BeastDriveMawRenderer.smooth(after / 2.2F);
        for (int side : new int[] { -1, 1 })
            for (int i = 0; i < 5; i++) {
                double seed = noise(maw, i + (side < 0 ? 330 : 350));
                // Five teeth sit 0.225 apart, centred on the bite, each jittered by up to ±0.0225.
                double x = (i - 2) * 0.225 + (seed - 0.5) * 0.045;
                // For side 1 the root is above the centre and the tooth hangs down from it; side
                // -1 mirrors this, and up is flipped by side so the texture points toward the gap.
                double root = side * (0.92 - close * 0.40);
                double length = 0.80 + seed * 0.22;
                Vec3 c = center.m_82549_(cameraRight.m_82490_(x))
                        .m_82549_(cameraUp.m_82490_(root - side * length / 2.0));
                double angle = (seed - 0.5) * 0.22;
                Vec3 right = cameraRight.m_82490_(Math.cos(angle)).m_82549_(cameraUp.m_82490_(Math.sin(angle)));
                Vec3 up = cameraUp.m_82490_(Math.cos(angle))
                        .m_82546_(cameraRight.m_82490_(Math.sin(angle))).m_82490_(side);
                // The lower row shifts its tile by one; e.g. i = 3 picks tile 0 in the lower row
                // and tile 3 in the upper.
                int tile = (i + (side < 0 ? 1 : 0)) % 4;
                float u = tile % 2 * 0.5F;
                float v = tile / 2 * 0.5F;
                texturedQuad(out, matrix, c, right.m_82490_(0.22), up.m_82490_(length / 2.0),
                        u + 0.004F, v + 0.004F, u + 0.496F, v + 0.496F, alpha);
            }
    }

    /**
     * Corners run top-left, bottom-left, bottom-right, top-right relative to right and up, with v0
     * at the top.
     */
    private static void texturedQuad(VertexConsumer out, Matrix4f matrix, Vec3 center,
            Vec3 right, Vec3 up, float u0, float v0, float u1, float v1, float alpha) {
        texturedVertex(out, matrix, center.m_82546_(right).m_82549_(up), u0, v0, alpha);
        texturedVertex(out, matrix, center.m_82546_(right).m_82546_(up), u0, v1, alpha);
        texturedVertex(out, matrix, center.m_82549_(right).m_82546_(up), u1, v1, alpha);
        texturedVertex(out, matrix, center.m_82549_(right).m_82549_(up), u1, v0, alpha);
    }

    private static void texturedVertex(VertexConsumer out, Matrix4f matrix, Vec3 p,
            float u, float v, float alpha) {
        // Uses a white tint.
        texturedVertex(out, matrix, p, u, v, 0xFFFFFF, alpha);
    }

    private static void texturedVertex(VertexConsumer out, Matrix4f matrix, Vec3 p,
            float u, float v, int color, float alpha) {
        // Colour is unpacked as 0xRRGGBB, e.g. 0x102030 gives 16, 32, 48. Alpha is scaled to 0–255
        // and clamped, so 1.2 gives 255 and negatives give 0.
        out.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_7421_(u, v)
                .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255,
                        Mth.m_14045_((int) (alpha * 255.0F), 0, 255))
                .m_5752_();
    }

    private static void debris(VertexConsumer out, Matrix4f matrix, BeastDriveMawEntity maw,
            float after, boolean red) {
        // alpha ramps in over 1.8 of after and fades with bounds 3 and 12.
        float alpha = BeastDriveMawRenderer.fade(after, 3.0F, 12.0F)
                * BeastDriveMawRenderer.smooth(after / 1.8F);
        // The red pass draws 12 bits that all start at after 2; the dark pass draws 26 bits with
        // delays spread over 0 to 2.
        for (int i = 0; i < (red ? 12 : 26); i++) {
            double seed = noise(maw, i + 220);
            double angle = i * 2.399963;
            float delay = red ? 2.0F : (float) seed * 2.0F;
            float time = Math.max(0.0F, after - delay);
            // Bits are placed in model space at progress 1, spread along local Z from -9 to 21 by
            // seed. They then drift outward and upward along world axes as time grows.
            Vec3 c = local(maw, 1.0F, Math.cos(angle) * 5.0, 3.0,
                    -9.0 + seed * 30.0);
            c = c.m_82520_(Math.cos(angle) * time * 0.055, time * 0.07,
                    Math.sin(angle) * time * 0.055);
            puff(out, matrix, c, (red ? 0.075 : 0.14) * (1.0 + time * 0.08),
                    red ? 0.19 : 0.23, red ? 0xCD1034 : 0x100A13,
                    alpha * 0.65F, i);
        }
    }

    /**
     * Uses world up as the reference unless the axis is within about 0.9 of vertical; there world
     * X keeps the cross product from nearing zero.
     */
    private static Vec3 perpendicular(Vec3 axis) {
        Vec3 ref = Math.abs(axis.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return axis.m_82537_(ref).m_82541_();
    }

    private static double noise(BeastDriveMawEntity maw, int index) {
        // Hashes the maw's m_19879_ value and the index into a repeatable fraction in [0, 1), so
        // each maw and index give the same layout every frame. Each effect adds its own offset to
        // the index (50, 180, 210, 220, 280 and more) to draw its own values.
        double n = Math.sin(maw.m_19879_() * 12.9898 + index * 78.233) * 43_758.5453;
        return n - Math.floor(n);
    }

    private static void puff(VertexConsumer out, Matrix4f matrix, Vec3 center, double width,
            double height, int color, float alpha, int seed) {
        // Draws a fan of 12 triangles whose centre carries alpha while the rim is 0, so each puff
        // fades toward its edge; the rim radius wobbles by up to 12% with seed.
        for (int i = 0; i < 12; i++) {
            double a = Math.PI * 2.0 * i / 12.0;
            double b = Math.PI * 2.0 * (i + 1) / 12.0;
            double ra = 1.0 + 0.12 * Math.sin(i * 2.3 + seed);
            double rb = 1.0 + 0.12 * Math.sin((i + 1) * 2.3 + seed);
            Vec3 va = center.m_82549_(cameraRight.m_82490_(Math.cos(a) * width * ra))
                    .m_82549_(cameraUp.m_82490_(Math.sin(a) * height * ra));
            Vec3 vb = center.m_82549_(cameraRight.m_82490_(Math.cos(b) * width * rb))
                    .m_82549_(cameraUp.m_82490_(Math.sin(b) * height * rb));
            vertex(out, matrix, center, color, alpha);
            vertex(out, matrix, va, color, 0);
            vertex(out, matrix, vb, color, 0);
        }
    }

    /**
     * Split along the a–c diagonal into two triangles.
     */
    private static void quad(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            int color, float alpha) {
        triangle(out, matrix, a, b, c, color, alpha);
        triangle(out, matrix, a, c, d, color, alpha);
    }

    private static void triangle(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c,
            int color, float alpha) {
        vertex(out, matrix, a, color, alpha);
        vertex(out, matrix, b, color, alpha);
        vertex(out, matrix, c, color, alpha);
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 p, int color, float alpha) {
        // Same colour packing as texturedVertex, but no texture coordinate is written.
        out.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255,
                        Mth.m_14045_((int) (alpha * 255.0F), 0, 255))
                .m_5752_();
    }
}
