/*
 * Draws a layered visual effect for CelestialAxisController entities (a seed flash, a gridded
 * sphere with aura and collars, a singularity behind it and, from age 30, a beam with helices and
 * fragments), all timed from one age value counted in ticks. Each entity draw builds a Snapshot of
 * origin, aim, beam end, seed and age, stores it by entity id, and passes an origin-relative copy
 * to renderSnapshot. renderSnapshot fills the fog, translucent and glow layers in that order. When
 * a client-level entity that had reached age 30 leaves, the Events handler turns its last snapshot
 * into a Tail and redraws it for six ticks with releaseProgress fading it out. Both static maps
 * are cleared whenever the client level changes or goes away.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.spell.council.CelestialAxisController;
import com.belbevan.mia.spell.council.CelestialAxisGeometry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Every shape is built from colored triangles in a Basis around the aim direction; the only state
 * kept between frames is in the static maps below, which the entity draw and the Events handlers
 * share.
 */
public final class CelestialAxisRenderer
        extends EntityRenderer<CelestialAxisController> {

    /**
     * Returned from the texture override only; the buffers this class draws into are chosen
     * through CelestialAxisRenderType, not through this value.
     */
    private static final ResourceLocation DUMMY =
            new ResourceLocation("minecraft", "textures/entity/end_portal.png");

    /**
     * Radius of the main sphere shell, also used to size the grid's latitude rings so they lie on
     * that shell.
     */
    private static final float SPHERE_RADIUS = 0.68F;
    /**
     * Distance along the aim axis at which the collars and the rear firing hub settle once
     * assembly reaches 1.
     */
    private static final float COLLAR_OFFSET = 0.82F;
    /**
     * Distance along the aim axis where the beam tubes, helices and fragments start; the forward
     * firing collars also sit here.
     */
    private static final float BEAM_START_OFFSET = (float) 0.95D;
    private static final float FRONT_DEPTH_SCALE = 0.42F;
    private static final float REAR_DEPTH_SCALE = 0.17F;
    /**
     * Distance behind the sphere, along the negative aim axis, at which the singularity and its
     * fog quad settle.
     */
    private static final float SINGULARITY_OFFSET = 1.50F;
    /**
     * Half-size of the square fog quad. It is also the divisor that turns fog radii into the
     * 0..255 values packed into vertex colors.
     */
    private static final float SINGULARITY_FOG_QUAD_RADIUS = 3.00F;
    /**
     * Radius that the fog reaches after 20 ticks of firing; it stays under
     * SINGULARITY_FOG_QUAD_RADIUS, so its encoded value stays below 255.
     */
    private static final float SINGULARITY_FIRING_RADIUS = 2.16F;

    /**
     * Most recent snapshot for each live entity, keyed by axis.m_19879_(). The entity draw writes
     * it every frame, and onEntityLeave reads it to decide whether a fade-out tail is needed.
     */
    private static final Map<Integer, Snapshot> LAST_SNAPSHOTS =
            new HashMap<>();
    /**
     * Fading tails of entities that left while firing, keyed by the same id. They are drawn and
     * expired by onRenderLevel and dropped as soon as an entity with that id is drawn again.
     */
    private static final Map<Integer, Tail> RELEASE_TAILS =
            new HashMap<>();
    /**
     * Level whose entities the two maps refer to; when the client level changes, both maps are
     * cleared because their ids belong to the old level.
     */
    private static ClientLevel activeLevel;

    public CelestialAxisRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Entity draw override: works out the origin and aim, records the snapshot, and draws the
     * effect with its origin placed at the predicted aim origin rather than at the interpolated
     * entity position.
     */
    @Override
    public void m_7392_(
            CelestialAxisController axis,
            float entityYaw,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight
    ) {
        // renderOrigin blends the entity's previous-tick coordinates (f_19790_..f_19792_) with its
        // current ones by partialTicks; the pose stack passed in is taken to sit at this point.
        Vec3 renderOrigin = new Vec3(
                Mth.m_14139_(partialTicks, axis.f_19790_, axis.m_20185_()),
                Mth.m_14139_(partialTicks, axis.f_19791_, axis.m_20186_()),
                Mth.m_14139_(partialTicks, axis.f_19792_, axis.m_20189_()));
        // origin and direction start as the synced entity values and are replaced only for the
        // local caster below.
        Vec3 origin = renderOrigin;
        Vec3 direction = axis.getAimDirection();

        // For the local player's own cast, the aim comes from CelestialAxisCameraController; if it
        // returns no geometry, the entity's synced aim is kept.
        if (CelestialAxisCameraController.isLocalCaster(axis)) {
            CelestialAxisGeometry.AimGeometry geometry =
                    CelestialAxisCameraController
                            .localAimGeometry(axis, partialTicks);
            if (geometry != null) {
                origin = geometry.origin();
                direction = geometry.direction();
            }
        }

        // The beam end is taken from the chosen origin and direction, so the local caster's beam
        // follows the locally computed aim.
        CelestialAxisController.BeamSegment segment = axis.beamSegment(origin,
                direction);
        // age adds partialTicks to axis.f_19797_, so every stage threshold below (5, 10, 25, 30
        // and so on) is counted in ticks and moves smoothly between ticks.
        Snapshot fullSnapshot = new Snapshot(origin, direction,
                segment.end(), axis.getVisualSeed(),
                axis.f_19797_ + partialTicks);
        // Overwritten every frame so that onEntityLeave always finds the latest look of the
        // effect.
        LAST_SNAPSHOTS.put(axis.m_19879_(), fullSnapshot);
        // A live entity with this id replaces any tail still fading under the same id.
        RELEASE_TAILS.remove(axis.m_19879_());

        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        double distanceToCamera = camera.m_90583_().m_82554_(origin);
        // Fades the whole effect as the camera comes near the origin: at 0.45 blocks or closer the
        // value is held at 0.12, at 1.8 blocks or more it is 1.0, and at 1.125 blocks it is (1.125
        // - 0.45) / 1.35 = 0.5.
        float nearFade = Mth.m_14036_(
                (float) ((distanceToCamera - 0.45D) / 1.35D),
                0.12F, 1.0F);
        // Offset from the interpolated entity position to the chosen origin; translating by it
        // makes origin-relative geometry land at origin.
        Vec3 prediction = origin.m_82546_(renderOrigin);
        // The push and the pop below bracket only this translation, so the super call sees the
        // pose stack as it was passed in.
        poseStack.m_85836_();
        poseStack.m_85837_(prediction.f_82479_, prediction.f_82480_, prediction.f_82481_);
        // relativeTo makes the endpoint origin-relative and the base zero, so every draw helper
        // works around the local origin; 0 release progress means a live effect is drawn in full.
        renderSnapshot(fullSnapshot.relativeTo(origin), poseStack,
                buffers, nearFade, 0.0F);
        poseStack.m_85849_();
        super.m_7392_(axis, entityYaw, partialTicks, poseStack, buffers,
                packedLight);
    }

    /**
     * Draws one snapshot around the current pose origin. The flush after each layer makes the fog
     * go out first, then the translucent bodies, then the glow. The effects use nearFade times
     * visibility, where visibility falls from 1 to 0 over releaseProgress 0 to 1; the two beam
     * calls get nearFade and releaseProgress separately and apply their own fade schedules.
     */
    private static void renderSnapshot(
            Snapshot snapshot,
            PoseStack poseStack,
            MultiBufferSource buffers,
            float nearFade,
            float releaseProgress
    ) {
        float age = snapshot.age();
        // At releaseProgress 0.5, smoothStep gives 0.5, so visibility is 0.5; for a live entity
        // releaseProgress is 0 and visibility is 1.
        float visibility = 1.0F - smoothStep(releaseProgress);
        // The basis depends only on the direction, so every part of the effect shares one frame
        // with the aim direction as its axis.
        Basis basis = basis(snapshot.direction());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        VertexConsumer singularityFog = buffers.m_6299_(
                CelestialAxisRenderType.SINGULARITY_FOG);
        renderSingularityFog(singularityFog, matrix, basis,
                age, nearFade * visibility);
        // Fog is sent before anything else, so the bodies and glow drawn afterwards come after it.
        flush(buffers, CelestialAxisRenderType.SINGULARITY_FOG);

        VertexConsumer translucent = buffers.m_6299_(
                CelestialAxisRenderType.TRANSLUCENT);
        renderSphereBody(translucent, matrix, Vec3.f_82478_, basis, age,
                nearFade * visibility);
        renderSingularityBody(translucent, matrix, basis, age,
                nearFade * visibility);
        renderGuideBody(translucent, matrix, snapshot.endpoint(), basis, age,
                nearFade * visibility);
        // Receives nearFade alone, not nearFade times visibility: the beam bodies fade by their
        // own release schedules.
        renderBeamBodies(translucent, matrix, snapshot.endpoint(), basis, age,
                nearFade, releaseProgress);
        flush(buffers, CelestialAxisRenderType.TRANSLUCENT);

        // Glow layer, drawn last and flushed at the end of the method; the beam light again
        // receives nearFade and releaseProgress separately.
        VertexConsumer glow = buffers.m_6299_(CelestialAxisRenderType.GLOW);
        renderSeedAndConstructionBurst(glow, matrix, basis, snapshot.seed(),
                age, nearFade * visibility);
        renderSphereAura(glow, matrix, basis, age, nearFade * visibility);
        renderSphereGrid(glow, matrix, Vec3.f_82478_, basis, age,
                nearFade * visibility);
        renderCollars(glow, matrix, basis, age, nearFade * visibility);
        renderFiringCollars(glow, matrix, basis, age, nearFade * visibility);
        renderSingularityDetails(glow, matrix, basis, age,
                nearFade * visibility);
        renderGuideConstellations(glow, matrix, snapshot.endpoint(), basis,
                age, snapshot.seed(), nearFade * visibility);
        renderBeamLight(glow, matrix, snapshot.endpoint(), basis, age,
                snapshot.seed(), nearFade, releaseProgress);
        flush(buffers, CelestialAxisRenderType.GLOW);
    }

    /**
     * Opening stage: a small flickering core for ages 0 to 8 and, for ages 5 to 10, an expanding
     * shell with 18 seeded rays. Given the same seed, the rays point the same way on every frame.
     */
    private static void renderSeedAndConstructionBurst(
            VertexConsumer consumer, Matrix4f matrix, Basis basis, long seed,
            float age, float visibility
    ) {
        if (age < 0.0F || visibility <= 0.001F) {
            return;
        }
        // Core radius grows 0.018 per tick from 0.12; just before age 8 it is about 0.26.
        if (age < 8.0F) {
            float flicker = 0.68F + 0.32F
                    * Mth.m_14031_(age * 0.9F);
            drawSphere(consumer, matrix, Vec3.f_82478_, basis,
                    0.12F + age * 0.018F, 8, 12, 235, 252, 255,
                    Math.round(230.0F * flicker * visibility));
        }
        // Burst window of ages 5 to 10. progress runs 0 to 1, and alpha is zero at both ends and
        // largest in the middle; at age 7.5 progress is 0.5 and the shell radius is 0.785, halfway
        // between 0.22 and 1.35.
        if (age >= 5.0F && age < 10.0F) {
            float progress = (age - 5.0F) / 5.0F;
            float alpha = Mth.m_14031_(progress * (float) Math.PI)
                    * visibility;
            drawSphere(consumer, matrix, Vec3.f_82478_, basis,
                    Mth.m_14179_(progress, 0.22F, 1.35F), 8, 16,
                    245, 250, 255, Math.round(72.0F * alpha));
            // Each ray is given its own seed, derived by XOR-ing the index multiplied by a fixed
            // constant into the entity seed.
            for (int i = 0; i < 18; i++) {
                long childSeed = seed ^ (i * 0x9e3779b97f4a7c15L);
                Vec3 direction = randomDirection(childSeed, basis);
                float inner = Mth.m_14179_(progress, 0.16F, 0.58F);
                // The outer end grows from 0.55 to 2.4 with progress and is scaled by a per-ray
                // factor between 0.72 and 1.18, so the rays have uneven lengths.
                float outer = Mth.m_14179_(progress, 0.55F, 2.4F)
                        * Mth.m_14179_(stableUnit(childSeed), 0.72F,
                        1.18F);
                drawRibbon(consumer, matrix,
                        direction.m_82490_(inner), direction.m_82490_(outer),
                        0.012F, 245, 250, 255,
                        Math.round(165.0F * alpha));
            }
        }
    }

    /**
     * Main translucent sphere shell plus a slightly larger violet shell. Both fade in over ages 5
     * to 12; the colors move from blue toward red-violet over ages 25 to 30.
     */
    private static void renderSphereBody(
            VertexConsumer consumer, Matrix4f matrix, Vec3 center,
            Basis basis, float age, float visibility
    ) {
        // appear is 0 up to age 5, reaches 1 at age 12, and is 0.5 at age 8.5.
        float appear = smoothStep(Mth.m_14036_((age - 5.0F) / 7.0F,
                0.0F, 1.0F));
        if (appear <= 0.001F) {
            return;
        }
        float violet = smoothStep(Mth.m_14036_((age - 25.0F) / 5.0F,
                0.0F, 1.0F));
        // Before age 25 the color is (42, 155, 245); from age 30 it is (190, 35, 68).
        int red = Math.round(Mth.m_14179_(violet, 42.0F, 190.0F));
        int green = Math.round(Mth.m_14179_(violet, 155.0F, 35.0F));
        int blue = Math.round(Mth.m_14179_(violet, 245.0F, 68.0F));
        drawSphere(consumer, matrix, center, basis,
                SPHERE_RADIUS, 10, 20, red, green, blue,
                Math.round(54.0F * appear * visibility));
        // The outer shell's alpha is multiplied by 0.4 + 0.6 * violet: it has 40% strength before
        // age 25 and full strength from age 30.
        drawSphere(consumer, matrix, center, basis,
                0.7684F, 8, 16,
                165, 62, 220, Math.round(
                        24.0F * appear * visibility
                                * (0.4F + violet * 0.6F)));
    }

    /**
     * Three nested aura shells, with colors from sphereAuraColor, fading in over ages 4 to 10.
     */
    private static void renderSphereAura(
            VertexConsumer consumer, Matrix4f matrix, Basis basis,
            float age, float visibility
    ) {
        float appear = smoothStep(Mth.m_14036_((age - 4.0F) / 6.0F,
                0.0F, 1.0F));
        if (appear <= 0.001F) {
            return;
        }

        Rgb color = sphereAuraColor(age);
        // Scales the two inner shells by 0.88 + 0.12 * m_14031_(age * 0.23); the outermost shell
        // is left unscaled.
        float breathe = 0.88F + 0.12F * Mth.m_14031_(age * 0.23F);
        drawSphere(consumer, matrix, Vec3.f_82478_, basis,
                0.8024F, 8, 16,
                color.red(), color.green(), color.blue(),
                Math.round(72.0F * appear * visibility * breathe));
        drawSphere(consumer, matrix, Vec3.f_82478_, basis,
                1.0336F, 8, 16,
                color.red(), color.green(), color.blue(),
                Math.round(31.0F * appear * visibility * breathe));
        drawSphere(consumer, matrix, Vec3.f_82478_, basis,
                1.3328F, 8, 16,
                color.red(), color.green(), color.blue(),
                Math.round(13.0F * appear * visibility));
    }

    /**
     * Aura color by age: magenta at first, blue once the first magenta fades, magenta again toward
     * firing, and finally red.
     */
    private static Rgb sphereAuraColor(float age) {
        // Falls from 1 to 0 over ages 8 to 15.
        float primaryMagenta = 1.0F - smoothStep(Mth.m_14036_(
                (age - 8.0F) / 7.0F, 0.0F, 1.0F));
        // Rises from 0 to 1 over ages 23 to 30.
        float firingMagenta = smoothStep(Mth.m_14036_(
                (age - 23.0F) / 7.0F, 0.0F, 1.0F));
        // The larger of the two magenta ramps is used, so between ages 15 and 23 both are 0 and
        // the color is the blue end.
        float magenta = Math.max(primaryMagenta, firingMagenta);
        // Red blend over ages 29 to 31; it overrides the magenta/blue mix.
        float red = smoothStep(Mth.m_14036_((age - 29.0F) / 2.0F,
                0.0F, 1.0F));
        // Worked values: age 0 gives (225, 58, 225), age 20 gives (66, 175, 255), and age 31 or
        // later gives (255, 34, 62).
        return new Rgb(
                Math.round(Mth.m_14179_(red,
                        Mth.m_14179_(magenta, 66.0F, 225.0F), 255.0F)),
                Math.round(Mth.m_14179_(red,
                        Mth.m_14179_(magenta, 175.0F, 58.0F), 34.0F)),
                Math.round(Mth.m_14179_(red,
                        Mth.m_14179_(magenta, 255.0F, 225.0F), 62.0F)));
    }

    /**
     * Wire grid on the sphere: five latitude rings and six half-covered meridians, fading in over
     * ages 7 to 14, turning from cyan toward pink over ages 25 to 30, and rotating slowly with
     * age.
     */
    private static void renderSphereGrid(
            VertexConsumer consumer, Matrix4f matrix, Vec3 center,
            Basis basis, float age, float visibility
    ) {
        float appear = smoothStep(Mth.m_14036_((age - 7.0F) / 7.0F,
                0.0F, 1.0F));
        if (appear <= 0.001F) {
            return;
        }
        float violet = smoothStep(Mth.m_14036_((age - 25.0F) / 5.0F,
                0.0F, 1.0F));
        int red = Math.round(Mth.m_14179_(violet, 105.0F, 255.0F));
        int green = Math.round(Mth.m_14179_(violet, 225.0F, 82.0F));
        int blue = Math.round(Mth.m_14179_(violet, 255.0F, 105.0F));
        int alpha = Math.round(190.0F * appear * visibility);
        float rotation = age * 0.018F;
        // Ring heights are lat * 0.68 * 0.27, which is 0, ±0.184 and ±0.367 along the axis.
        for (int lat = -2; lat <= 2; lat++) {
            double height = lat * SPHERE_RADIUS * 0.27D;
            // Ring radius keeps each latitude ring on the sphere: at height 0.184 it is
            // sqrt(0.4624 - 0.0337), about 0.655; at 0.367 it is about 0.572.
            float ring = (float) Math.sqrt(
                    SPHERE_RADIUS * SPHERE_RADIUS - height * height);
            drawCircleRibbon(consumer, matrix,
                    center.m_82549_(basis.axis().m_82490_(height)), basis,
                    ring, 0.010F, 32, rotation + lat * 0.17F,
                    red, green, blue, alpha, 1.0F);
        }
        // Six meridians 30 degrees (π/6) apart; together with the partial coverage they span the
        // sphere.
        for (int lon = 0; lon < 6; lon++) {
            float angle = rotation * 0.55F
                    + lon * (float) Math.PI / 6.0F;
            // The Basis constructor takes (axis, right, up). Putting a rotated in-plane direction
            // in the axis slot and the main axis in the right slot makes drawCircleRibbon trace a
            // circle that passes through the sphere's poles.
            Basis meridianBasis = new Basis(
                    basis.right()
                            .m_82490_(Mth.m_14089_(angle))
                            .m_82549_(basis.up().m_82490_(Mth.m_14031_(angle))),
                    basis.axis(),
                    basis.right()
                            .m_82490_(-Mth.m_14031_(angle))
                            .m_82549_(basis.up().m_82490_(Mth.m_14089_(angle))));
            // Coverage 0.76 with 32 sides keeps segments with t0 up to 24/32, so 25 of the 32
            // segments are drawn and each meridian has a gap.
            drawCircleRibbon(consumer, matrix, center, meridianBasis,
                    0.688F, 0.009F, 32, 0.0F,
                    red, green, blue, alpha, 0.76F);
        }
    }

    /**
     * Two collars that slide out along the axis to ±0.82 as assembly rises over ages 8 to 18, each
     * made of three broken rings and four spikes; the side sign makes the two collars turn in
     * opposite directions.
     */
    private static void renderCollars(
            VertexConsumer consumer, Matrix4f matrix, Basis basis,
            float age, float visibility
    ) {
        // assembly is 0.5 at age 13, which puts each collar center at ±0.41 along the axis.
        float assembly = smoothStep(Mth.m_14036_((age - 8.0F) / 10.0F,
                0.0F, 1.0F));
        if (assembly <= 0.001F) {
            return;
        }
        float phase = smoothStep(Mth.m_14036_((age - 25.0F) / 5.0F,
                0.0F, 1.0F));
        // side is -1 for the rear collar and 1 for the front one; it sets the position, the spin
        // direction and the final color at firing.
        for (int side : new int[] {-1, 1}) {
            Vec3 center = basis.axis().m_82490_(
                    side * COLLAR_OFFSET * assembly);
            int red = Math.round(Mth.m_14179_(phase, 115.0F, side > 0
                    ? 255.0F : 245.0F));
            int green = Math.round(Mth.m_14179_(phase, 225.0F, side > 0
                    ? 205.0F : 155.0F));
            int blue = Math.round(Mth.m_14179_(phase, 255.0F, 72.0F));
            int alpha = Math.round(205.0F * assembly * visibility);
            // With 32 sides, 4 groups and coverage 0.78, drawBrokenRing drops every eighth
            // segment, which leaves four gaps.
            drawBrokenRing(consumer, matrix, center, basis,
                    0.56F, 0.020F, 32,
                    age * 0.028F * side, red, green, blue,
                    alpha, 4, 0.78F);
            // With 40 sides, 5 groups and coverage 0.60, three of every eight segments are
            // dropped, which leaves five gaps.
            drawBrokenRing(consumer, matrix, center, basis,
                    0.73F, 0.012F, 40,
                    -age * 0.019F * side, 95, 185, 255,
                    Math.round(alpha * 0.68F), 5, 0.60F);
            drawBrokenRing(consumer, matrix, center, basis,
                    0.84F, 0.010F, 44,
                    age * 0.013F * side + 0.4F, 150, 82, 245,
                    Math.round(alpha * 0.52F), 6, 0.52F);
            // Four triangles at right angles, based at radius 0.50 with a half-width of 0.035 and
            // pointing out to radius 0.72.
            for (int spike = 0; spike < 4; spike++) {
                float angle = age * 0.012F * side
                        + spike * (float) (Math.PI * 0.5D);
                Vec3 radial = basis.right().m_82490_(Mth.m_14089_(angle))
                        .m_82549_(basis.up().m_82490_(Mth.m_14031_(angle)));
                Vec3 tangent = basis.right().m_82490_(-Mth.m_14031_(angle))
                        .m_82549_(basis.up().m_82490_(Mth.m_14089_(angle)));
                Vec3 start = center.m_82549_(radial.m_82490_(0.50D));
                Vec3 a = start.m_82549_(tangent.m_82490_(0.035D));
                Vec3 b = start.m_82546_(tangent.m_82490_(0.035D));
                Vec3 c = center.m_82549_(radial.m_82490_(0.72D));
                triangle(consumer, matrix, a, b, c, 235, 248, 255, alpha);
            }
        }
    }

    /**
     * Arc and ring sets at the front (forward) and rear hubs. At age 30 their color switches at
     * once from blue (82, 188, 255) to yellow (255, 230, 82), after which the firing extras start:
     * three rings that expand and fade during the first 5 ticks of firing, two rings that pulse on
     * a 5-tick loop, and two seeded spiked rings.
     */
    private static void renderFiringCollars(
            VertexConsumer consumer, Matrix4f matrix, Basis basis,
            float age, float visibility
    ) {
        float assembly = smoothStep(Mth.m_14036_((age - 8.0F) / 10.0F,
                0.0F, 1.0F));
        if (assembly <= 0.001F) {
            return;
        }
        // A hard switch rather than a ramp, so the color jumps at age 30.
        float firing = age >= 30.0F ? 1.0F : 0.0F;
        // Front hub at 0.95 and rear hub at -0.82 along the axis, both scaled by assembly so they
        // emerge together with the collars.
        Vec3 forward = basis.axis()
                .m_82490_(BEAM_START_OFFSET * assembly);
        Vec3 rear = basis.axis()
                .m_82490_(-COLLAR_OFFSET * assembly);
        int pale = Math.round(205.0F * assembly * visibility);
        int red = Math.round(Mth.m_14179_(firing, 82.0F, 255.0F));
        int green = Math.round(Mth.m_14179_(firing, 188.0F, 230.0F));
        int blue = Math.round(Mth.m_14179_(firing, 255.0F, 82.0F));

        // Two large arcs 0.84 in front of the forward hub, turning in opposite directions; the
        // second is offset by π.
        Vec3 frontSpike = forward
                .m_82549_(basis.axis().m_82490_(0.84F * assembly));
        drawArcRibbon(consumer, matrix, frontSpike, basis,
                1.00F, 0.025F, 48, age * 0.019F, 0.75F,
                red, green, blue, pale);
        drawArcRibbon(consumer, matrix, frontSpike, basis,
                1.50F, 0.020F, 60, -age * 0.015F
                        + (float) Math.PI, 0.75F,
                red, green, blue, Math.round(pale * 0.86F));

        // Three shoulder arcs at 0.42 in front of the forward hub, with 0.75 or 0.50 coverage.
        Vec3 frontShoulder = forward
                .m_82549_(basis.axis().m_82490_(0.42F * assembly));
        drawArcRibbon(consumer, matrix, frontShoulder, basis,
                0.80F, 0.021F, 44, age * 0.017F + 0.35F, 0.75F,
                red, green, blue, Math.round(pale * 0.92F));
        drawArcRibbon(consumer, matrix, frontShoulder, basis,
                0.90F, 0.018F, 48, -age * 0.014F + 1.15F, 0.50F,
                red, green, blue, Math.round(pale * 0.76F));
        drawArcRibbon(consumer, matrix, frontShoulder, basis,
                1.40F, 0.015F, 56, age * 0.011F + (float) Math.PI, 0.50F,
                red, green, blue, Math.round(pale * 0.62F));

        // Rear hub is 0.17 further back than the rear collar position.
        Vec3 rearHub = rear.m_82549_(basis.axis().m_82490_(-0.17F * assembly));
        drawArcRibbon(consumer, matrix, rearHub, basis,
                0.40F, 0.019F, 40, age * 0.022F, 0.75F,
                red, green, blue, Math.round(pale * 0.86F));
        drawArcRibbon(consumer, matrix, rearHub, basis,
                0.50F, 0.016F, 44, -age * 0.018F + 0.60F, 0.50F,
                red, green, blue, Math.round(pale * 0.72F));
        drawArcRibbon(consumer, matrix, rearHub, basis,
                0.70F, 0.014F, 52, age * 0.014F + (float) Math.PI, 0.50F,
                red, green, blue, Math.round(pale * 0.64F));

        // Rear nucleus is 0.34 behind the rear position: one small full ring and two arcs.
        Vec3 rearNucleus = rear
                .m_82549_(basis.axis().m_82490_(-0.34F * assembly));
        drawCircleRibbon(consumer, matrix, rearNucleus, basis,
                0.10F, 0.009F, 24, age * 0.010F,
                red, green, blue, Math.round(pale * 0.34F), 1.0F);
        drawArcRibbon(consumer, matrix, rearNucleus, basis,
                0.50F, 0.018F, 44, -age * 0.019F + 0.90F, 0.75F,
                red, green, blue, Math.round(pale * 0.78F));
        drawArcRibbon(consumer, matrix, rearNucleus, basis,
                1.00F, 0.015F, 56, age * 0.012F + (float) Math.PI, 0.50F,
                red, green, blue, Math.round(pale * 0.56F));

        // Matching spiked rings at the rear and forward positions, turning at the same rate.
        drawSpikedRing(consumer, matrix, rear, basis,
                0.50F, 1.10F, age * 0.010F,
                242, 250, 255, Math.round(pale * 0.88F));
        drawSpikedRing(consumer, matrix, forward, basis,
                0.50F, 1.10F, age * 0.010F,
                242, 250, 255, Math.round(pale * 0.88F));

        // The code below needs age 30 or more; before that, the method ends here.
        float firingAge = age - 30.0F;
        if (firingAge < 0.0F || firing <= 0.001F) {
            return;
        }
        int warning = Math.round(225.0F * firing * visibility);
        // First 5 ticks of firing: expansion runs 0 to 1 and flash is zero at both ends with its
        // peak at 2.5 ticks, so the three rings grow and fade out.
        if (firingAge >= 0.0F && firingAge < 5.0F) {
            float expansion = Mth.m_14036_(
                    firingAge / 5.0F, 0.0F, 1.0F);
            float flash = Mth.m_14031_(expansion
                    * (float) Math.PI);
            Vec3 chargeCore = forward
                    .m_82549_(basis.axis().m_82490_(-0.42F));
            drawCircleRibbon(consumer, matrix, chargeCore, basis,
                    Mth.m_14179_(expansion, 1.10F, 2.00F), 0.022F, 72,
                    age * 0.009F, 255, 225, 70,
                    Math.round(warning * 0.82F * flash), 1.0F);
            Vec3 highCore = forward
                    .m_82549_(basis.axis().m_82490_(-0.126F));
            drawCircleRibbon(consumer, matrix, highCore, basis,
                    Mth.m_14179_(expansion, 0.82F, 1.50F), 0.024F, 64,
                    -age * 0.012F + 0.40F, 255, 239, 122,
                    Math.round(warning * 0.92F * flash), 1.0F);
            drawCircleRibbon(consumer, matrix,
                    forward.m_82549_(basis.axis().m_82490_(0.42F)), basis,
                    Mth.m_14179_(expansion, 1.65F, 3.00F), 0.020F, 88,
                    age * 0.006F + 0.80F, 255, 218, 62,
                    Math.round(warning * 0.76F * flash), 1.0F);
        }
        // Time within the current 5-tick cycle: at firingAge 12.5 it is 12.5 - 2 * 5 = 2.5, so
        // verticalExpansion is 0.5 and the two rings have radii 1.75 and 2.25.
        float cycleAge = firingAge
                - Mth.m_14143_(firingAge / 5.0F) * 5.0F;
        float verticalExpansion =
                smoothStep(Mth.m_14036_(cycleAge / 5.0F, 0.0F, 1.0F));
        // Both pulsing rings jump back to their smallest size at each cycle boundary; their alpha
        // is fixed for the whole cycle.
        drawCircleRibbon(consumer, matrix, forward, basis,
                Mth.m_14179_(verticalExpansion, 1.50F, 2.00F), 0.018F, 72,
                age * 0.013F, 255, 58, 82, Math.round(warning * 0.30F),
                1.0F);
        drawCircleRibbon(consumer, matrix, forward, basis,
                Mth.m_14179_(verticalExpansion, 2.00F, 2.50F), 0.016F, 80,
                -age * 0.010F + 0.70F, 225, 38, 92,
                Math.round(warning * 0.24F), 1.0F);

        // Low-contrast ring centers sit just in front of the rear hub and just behind the forward
        // hub.
        Vec3 lowRear = rear
                .m_82549_(basis.axis().m_82490_(0.051F));
        Vec3 lowFront = forward
                .m_82549_(basis.axis().m_82490_(-0.126F));
        // Negating age makes the front ring turn against the rear one; each call gets its own
        // fixed seed, so the two spike patterns differ and stay the same on every frame.
        renderLowContrastSpikedRing(consumer, matrix,
                lowRear, basis, age, Math.round(warning * 0.34F),
                1536742266L);
        renderLowContrastSpikedRing(consumer, matrix,
                lowFront, basis, -age, Math.round(warning * 0.34F),
                776446409L);
    }

    /**
     * Two quads of 6 by 6 behind the sphere. The first carries a plain (255, 0, 0) color. The
     * second carries packedFlow, encodedRadius and encodedStreamRadius in its color channels.
     * Radii shrink during charging and grow again while firing; the second quad stops 20 ticks
     * after firing starts.
     */
    private static void renderSingularityFog(
            VertexConsumer consumer, Matrix4f matrix, Basis basis,
            float age, float visibility
    ) {
        float assembly = smoothStep(Mth.m_14036_((age - 10.0F) / 9.0F,
                0.0F, 1.0F));
        if (assembly <= 0.001F || visibility <= 0.001F) {
            return;
        }

        // Fog center moves back to -1.5 with assembly (ages 10 to 19), plus 0.012 along the axis.
        Vec3 achromatic = basis.axis().m_82490_(
                -SINGULARITY_OFFSET * assembly + 0.012D);
        Vec3 achromaticRight = basis.right().m_82490_(
                SINGULARITY_FOG_QUAD_RADIUS);
        Vec3 achromaticUp = basis.up().m_82490_(
                SINGULARITY_FOG_QUAD_RADIUS);
        // The first quad is drawn before the firing checks below, so it keeps showing after the
        // second quad stops at firingAge 20.
        int achromaticAlpha = Math.round(255.0F * assembly * visibility);
        texturedQuad(consumer, matrix,
                achromatic.m_82546_(achromaticRight).m_82546_(achromaticUp),
                achromatic.m_82549_(achromaticRight).m_82546_(achromaticUp),
                achromatic.m_82549_(achromaticRight).m_82549_(achromaticUp),
                achromatic.m_82546_(achromaticRight).m_82549_(achromaticUp),
                255, 0, 0, achromaticAlpha);

        // Firing starts at age 30; before that, the radii follow the charge and contraction path
        // in the else branch.
        float firingAge = age - 30.0F;
        boolean firing = firingAge >= 0.0F;
        float charge = smoothStep(Mth.m_14036_((age - 9.0F) / 3.0F,
                0.0F, 1.0F));
        float firingFog = 1.0F;
        float radius;
        float streamRadius;
        if (firing) {
            // Past 20 ticks of firing the second quad is not drawn at all.
            if (firingAge >= 20.0F) {
                return;
            }
            // During firing both radii grow from 0 to 2.16 over 20 ticks, and firingFog appears
            // over 3 ticks and fades out over ticks 8 to 20.
            float saturation = smoothStep(Mth.m_14036_(firingAge / 20.0F,
                    0.0F, 1.0F));
            float blackHoleAppear = smoothStep(Mth.m_14036_(
                    firingAge / 3.0F, 0.0F, 1.0F));
            float blackHoleFade = 1.0F - smoothStep(Mth.m_14036_(
                    (firingAge - 8.0F) / 12.0F, 0.0F, 1.0F));
            firingFog = blackHoleAppear * blackHoleFade;
            radius = SINGULARITY_FIRING_RADIUS * saturation;
            streamRadius = SINGULARITY_FIRING_RADIUS * saturation;
        } else {
            float contraction = 1.0F - smoothStep(Mth.m_14036_(
                    (age - 12.0F) / 13.0F, 0.0F, 1.0F));
            float streamContraction = 1.0F - smoothStep(Mth.m_14036_(
                    (age - 12.0F) / 18.0F, 0.0F, 1.0F));
            // Charging: charge rises over ages 9 to 12, radius contracts over ages 12 to 25, and
            // streamRadius contracts more slowly, over ages 12 to 30. At age 20, contraction is
            // about 0.33, so radius is about 0.92 and encodes to about 79.
            radius = 2.8F * charge * contraction;
            streamRadius = SINGULARITY_FOG_QUAD_RADIUS * charge
                    * streamContraction;
        }
        // Skips the second quad once both radii have collapsed to 0.01 or less.
        if (Math.max(radius, streamRadius) <= 0.010F) {
            return;
        }
        // flow repeats every 1/0.012, about 83.3 ticks: at age 50 it is 0.6.
        float flow = (age * 0.012F) % 1.0F;
        float encodedFlow = 0.0F;
        if (firing) {
            // Before firing the red channel covers 0 to 0.49 of 255; while firing, the 0.505
            // offset moves it to 0.505 to 0.995. The two ranges do not overlap, so one byte
            // carries both the firing state and the flow. At age 50 while firing: 0.505 + 0.6 *
            // 0.49 = 0.799, which packs to 204.
            encodedFlow = 0.505F;
        }
        encodedFlow += flow * 0.490F;
        int packedFlow = Math.round(encodedFlow * 255.0F);
        // Radii are stored as fractions of the 3.0 quad half-size and limited to 0..1 before
        // scaling to 0..255.
        int encodedRadius = Math.round(
                Mth.m_14036_(radius / SINGULARITY_FOG_QUAD_RADIUS, 0.0F,
                        1.0F) * 255.0F);
        int encodedStreamRadius = Math.round(
                Mth.m_14036_(streamRadius / SINGULARITY_FOG_QUAD_RADIUS, 0.0F,
                        1.0F) * 255.0F);
        // Alpha needs assembly, charge and firingFog together, so it stays at 0 until charge
        // starts at age 9.
        int alpha = Math.round(255.0F * assembly
                * charge * firingFog * visibility);
        texturedQuad(consumer, matrix,
                achromatic.m_82546_(achromaticRight)
                        .m_82546_(achromaticUp),
                achromatic.m_82549_(achromaticRight)
                        .m_82546_(achromaticUp),
                achromatic.m_82549_(achromaticRight)
                        .m_82549_(achromaticUp),
                achromatic.m_82546_(achromaticRight)
                        .m_82549_(achromaticUp),
                packedFlow, encodedRadius, encodedStreamRadius, alpha);
    }

    /**
     * Two dark red annuli around the singularity center, which slides back to -1.5 along the axis
     * as assembly rises over ages 10 to 19.
     */
    private static void renderSingularityBody(
            VertexConsumer consumer, Matrix4f matrix, Basis basis,
            float age, float visibility
    ) {
        float assembly = smoothStep(Mth.m_14036_((age - 10.0F) / 9.0F,
                0.0F, 1.0F));
        if (assembly <= 0.001F) {
            return;
        }
        Vec3 center = basis.axis().m_82490_(
                -SINGULARITY_OFFSET * assembly);
        drawAnnulus(consumer, matrix, center, basis,
                0.27F, 0.40F, 32, 155, 18, 48,
                Math.round(118.0F * assembly * visibility));
        drawAnnulus(consumer, matrix, center, basis,
                0.38F, 0.50F, 32, 115, 12, 52,
                Math.round(42.0F * assembly * visibility));
    }

    // Three arcs around the singularity that fade in one after another,
    // plus an expanding ring during the first 20 ticks of firing.
    private static void renderSingularityDetails(
            VertexConsumer consumer, Matrix4f matrix, Basis basis,
            float age, float visibility
    ) {
        // Uses the same assembly ramp and offset as renderSingularityBody, so these details move
        // with the body; the center is a further 0.010 back.
        float assembly = smoothStep(Mth.m_14036_((age - 10.0F) / 9.0F,
                0.0F, 1.0F));
        if (assembly <= 0.001F) {
            return;
        }
        Vec3 center = basis.axis().m_82490_(
                -SINGULARITY_OFFSET * assembly - 0.010D);
        // The arcs fade in over 2 ticks each, starting at ages 10, 16.67 and 23.33, and get
        // smaller alpha factors the larger their radius.
        float arc1 = smoothStep(Mth.m_14036_((age - 10.0F) / 2.0F,
                0.0F, 1.0F));
        float arc2 = smoothStep(Mth.m_14036_(
                (age - 16.67F) / 2.0F, 0.0F, 1.0F));
        float arc3 = smoothStep(Mth.m_14036_(
                (age - 23.33F) / 2.0F,
                0.0F, 1.0F));
        int alpha = Math.round(220.0F * assembly * visibility);
        drawArcRibbon(consumer, matrix, center, basis,
                0.50F, 0.021F, 44, age * 0.026F, 0.75F,
                255, 48, 72, Math.round(alpha * arc1));
        drawArcRibbon(consumer, matrix, center, basis,
                0.70F, 0.018F, 52, -age * 0.019F + 0.80F, 0.75F,
                230, 27, 75, Math.round(alpha * 0.82F * arc2));
        drawArcRibbon(consumer, matrix, center, basis,
                1.00F, 0.015F, 60, age * 0.013F + 1.70F, 0.75F,
                205, 24, 80, Math.round(alpha * 0.63F * arc3));
        // The firing ring grows from 0.38 to 2.08 over 20 ticks, appears over 3 ticks and fades
        // out over ticks 8 to 20.
        float firingAge = age - 30.0F;
        if (firingAge >= 0.0F && firingAge < 20.0F) {
            float progress = smoothStep(Mth.m_14036_(
                    firingAge / 20.0F, 0.0F, 1.0F));
            float appearance = smoothStep(Mth.m_14036_(
                    firingAge / 3.0F, 0.0F, 1.0F));
            float fade = 1.0F - smoothStep(Mth.m_14036_(
                    (firingAge - 8.0F) / 12.0F, 0.0F, 1.0F));
            drawCircleRibbon(consumer, matrix, center, basis,
                    Mth.m_14179_(progress, 0.38F, 2.08F), 0.012F, 72,
                    -age * 0.004F, 215, 38, 78,
                    Math.round(alpha * 0.18F * appearance * fade), 1.0F);
        }
    }

    /**
     * Faint blue guide tube from 0.82 along the axis toward the beam end, shown from age 9 until
     * 31.5; it lengthens and widens as assembly rises and fades out over ages 30 to 31.5.
     */
    private static void renderGuideBody(
            VertexConsumer consumer, Matrix4f matrix, Vec3 endpoint,
            Basis basis, float age, float visibility
    ) {
        // Outside ages 9 to 31.5 the guide is not drawn; the fade between 30 and 31.5 overlaps the
        // start of the beam.
        if (age < 9.0F || age >= 31.5F) {
            return;
        }
        final float assembly = smoothStep(
                Mth.m_14036_((age - 9.0F) / 12.0F, 0.0F, 1.0F));
        final float release = 1.0F - smoothStep(
                Mth.m_14036_((age - 30.0F) / 1.5F, 0.0F, 1.0F));
        final Vec3 full = endpoint;
        final Vec3 start = basis.axis().m_82490_(0.82F);
        // No tube when the endpoint does not lie ahead of the 0.82 start along the aim axis.
        if (!hasForwardSpan(full, basis, 0.82F)) {
            return;
        }
        // The tube end sits assembly of the way from the start to the endpoint: halfway at age 15.
        final Vec3 assembled = start.m_165921_(full, assembly);
        // End radius widens from 0.34 to 0.66 as assembly rises; the start radius stays at 0.16.
        final float endRadius = 0.34F
                + assembly * 0.32F;
        drawTube(consumer, matrix, start, assembled, basis,
                0.16F, endRadius, 12, 72, 184, 255,
                Math.round(32.0F * visibility * release), false);
    }

    /**
     * Eight seeded two-segment marks placed along the guide path, revealed from the start outward
     * over ages 10 to 24, turning yellow over ages 25 to 30 and fading out by age 31.5.
     */
    private static void renderGuideConstellations(
            VertexConsumer consumer, Matrix4f matrix, Vec3 endpoint,
            Basis basis, float age, long seed, float visibility
    ) {
        if (age < 10.0F || age >= 31.5F) {
            return;
        }
        // Only the first reveal fraction of the path gets marks; at age 17, reveal is 0.5.
        float reveal = smoothStep(
                Mth.m_14036_((age - 10.0F) / 14.0F, 0.0F, 1.0F));
        float release = 1.0F - smoothStep(
                Mth.m_14036_((age - 30.0F) / 1.5F, 0.0F, 1.0F));
        float yellow = smoothStep(
                Mth.m_14036_((age - 25.0F) / 5.0F, 0.0F, 1.0F));
        Vec3 start = basis.axis().m_82490_(0.88F);
        if (!hasForwardSpan(endpoint, basis, 0.88F)) {
            return;
        }
        double length = start.m_82554_(endpoint) * reveal;
        int red = Math.round(Mth.m_14179_(yellow, 100.0F, 255.0F));
        int green = Math.round(Mth.m_14179_(yellow, 210.0F, 220.0F));
        int blue = Math.round(Mth.m_14179_(yellow, 255.0F, 72.0F));
        int alpha = Math.round(190.0F * visibility * release);
        for (int i = 0; i < 8; i++) {
            // Seeds here are derived by adding the index multiplied by a constant, not by XOR.
            long childSeed = seed + i * 0xd6e8feb86659fd93L;
            // Marks start at 0.08, 0.185 and so on up to 0.815 of the revealed length; each spans
            // 0.28 to 0.70 further, cut off at the revealed length.
            double d0 = length * (0.08D + i * 0.105D);
            double d1 = Math.min(length,
                    d0 + 0.28D + stableUnit(childSeed) * 0.42D);
            // Because d0 is a fraction below 1 of length, this skip happens only when length is
            // zero, as at the moment the reveal starts.
            if (d0 >= length) {
                continue;
            }
            float phase0 = stableUnit(childSeed
                    ^ 0x632be59bd9b4e019L) * 6.2831855F;
            float phase1 = phase0 + (stableUnit(childSeed
                    ^ 0x94d049bb133111ebL) - 0.5F) * 1.20F;
            // Offset from the path grows from 0.22 toward 0.56 with distance; dividing by at least
            // 1 keeps short paths from being pushed far out.
            float radius = 0.22F
                    + (float) (d0 / Math.max(1.0D, length))
                    * 0.34F;
            Vec3 p0 = start.m_82549_(basis.axis().m_82490_(d0))
                    .m_82549_(radial(basis, phase0)
                            .m_82490_(radius));
            Vec3 p1 = start.m_82549_(basis.axis().m_82490_(d1))
                    .m_82549_(radial(basis, phase1)
                            .m_82490_(radius));
            // The bend point is 54% of the way from p0 to p1, pushed 0.10 sideways, so each mark
            // has a kink.
            Vec3 bend = p0.m_165921_(p1, 0.54D)
                    .m_82549_(radial(basis, phase0 + 1.20F)
                            .m_82490_(0.10D));
            drawRibbon(consumer, matrix, p0, bend,
                    0.012F, red, green, blue, alpha);
            drawRibbon(consumer, matrix, bend, p1,
                    0.012F, red, green, blue, alpha);
            drawSphere(consumer, matrix, p0, basis,
                    0.027F, 4, 6, red, green, blue, alpha);
            drawSphere(consumer, matrix, p1, basis,
                    0.027F, 4, 6, red, green, blue, alpha);
        }
    }

    /**
     * Three translucent beam tubes from 0.95 along the axis to the endpoint, present from age 30.
     * Here visibility is nearFade only; releaseProgress drives the separate fades for the outer
     * envelope and the two cores.
     */
    private static void renderBeamBodies(
            VertexConsumer consumer, Matrix4f matrix, Vec3 endpoint,
            Basis basis, float age, float visibility,
            float releaseProgress
    ) {
        float firingAge = age - 30.0F;
        if (firingAge < 0.0F) {
            return;
        }
        Vec3 start = basis.axis().m_82490_(BEAM_START_OFFSET);
        if (!hasForwardSpan(endpoint, basis, BEAM_START_OFFSET)) {
            return;
        }
        // The outer envelope starts at 3.6 times its size and shrinks to normal over 3 ticks: at
        // firingAge 1.5 the factor is 1 + 2.6 * 0.5 = 2.3.
        float scaleBoost = 1.0F + 2.60F
                * (1.0F - smoothStep(Mth.m_14036_(
                firingAge / 3.0F, 0.0F, 1.0F)));
        // Outer envelope is gone by releaseProgress 0.42; the cores fade later, from 0.34 to 0.78.
        float thermalEnvelopeFade = 1.0F - smoothStep(Mth.m_14036_(
                releaseProgress / 0.42F, 0.0F, 1.0F));
        float coreFade = 1.0F - smoothStep(Mth.m_14036_(
                (releaseProgress - 0.34F) / 0.44F, 0.0F, 1.0F));
        // Not capped: only the side walls are drawn, radius 0.70 to 0.75 times the boost.
        drawTube(consumer, matrix, start, endpoint, basis,
                0.70F * scaleBoost, 0.75F * scaleBoost, 16,
                105, 5, 28,
                Math.round(78.0F * visibility * thermalEnvelopeFade), false);
        drawTube(consumer, matrix, start, endpoint, basis,
                0.43F, 0.48F, 14, 238, 68, 104,
                Math.round(88.0F * visibility * coreFade), false);
        drawTube(consumer, matrix, start, endpoint, basis,
                0.24F, 0.28F, 12, 255, 124, 145,
                Math.round(104.0F * visibility * coreFade), false);
    }

    /**
     * Beam light in the glow layer: a capped white core, five magenta helices and three white
     * counter-turning helices, then the fragments. Each part fades over its own slice of
     * releaseProgress, so the tail removes them in stages.
     */
    private static void renderBeamLight(
            VertexConsumer consumer, Matrix4f matrix, Vec3 endpoint,
            Basis basis, float age, long seed, float visibility,
            float releaseProgress
    ) {
        float firingAge = age - 30.0F;
        if (firingAge < 0.0F) {
            return;
        }
        Vec3 start = basis.axis().m_82490_(BEAM_START_OFFSET);
        if (!hasForwardSpan(endpoint, basis, BEAM_START_OFFSET)) {
            return;
        }
        // Release fade windows: white helices over 0.16 to 0.62, magenta over 0.34 to 0.78, hot
        // core last over 0.70 to 1.0.
        float hotCoreFade = 1.0F - smoothStep(Mth.m_14036_(
                (releaseProgress - 0.70F) / 0.30F, 0.0F, 1.0F));
        float magentaFade = 1.0F - smoothStep(Mth.m_14036_(
                (releaseProgress - 0.34F) / 0.44F, 0.0F, 1.0F));
        float whiteFade = 1.0F - smoothStep(Mth.m_14036_(
                (releaseProgress - 0.16F) / 0.46F, 0.0F, 1.0F));
        // The core is capped at both ends, unlike the other tubes.
        drawTube(consumer, matrix, start, endpoint, basis,
                0.095F, 0.105F, 10, 255, 252, 245,
                Math.round(250.0F * visibility * hotCoreFade), true);
        // Magenta helices have radii from 0.18 to 0.388, turn with firingAge and make 1.20 to 1.64
        // turns over the beam.
        for (int i = 0; i < 5; i++) {
            drawHelix(consumer, matrix, start, endpoint, basis,
                    0.18F + i * 0.052F, 0.024F,
                    firingAge * 0.12F + i * 1.21F,
                    1.20F + i * 0.11F, 255, 105, 135,
                    Math.round(155.0F * visibility * magentaFade));
        }
        // White helices have radii from 0.51 to 0.66 and turn the opposite way; their phases are
        // spread by 2.03 radians.
        for (int i = 0; i < 3; i++) {
            drawHelix(consumer, matrix, start, endpoint, basis,
                    0.51F + i * 0.075F, 0.020F,
                    -firingAge * 0.09F + i * 2.03F,
                    0.72F + i * 0.17F, 255, 245, 238,
                    Math.round(205.0F * visibility * whiteFade));
        }
        // Fragments and constellations fade out first, by releaseProgress 0.55.
        float fragmentFade = 1.0F - smoothStep(
                Mth.m_14036_(releaseProgress / 0.55F, 0.0F, 1.0F));
        renderBeamFragments(consumer, matrix, start, endpoint, basis,
                seed, firingAge,
                visibility * fragmentFade);
    }

    /**
     * 34 seeded yellow shards drifting along the beam and wrapping from end to start; every fifth
     * shard also gets a spark cross. Then the moving constellations are drawn with the same
     * visibility.
     */
    private static void renderBeamFragments(
            VertexConsumer consumer, Matrix4f matrix, Vec3 start,
            Vec3 endpoint, Basis basis, long seed, float firingAge,
            float visibility
    ) {
        double length = start.m_82554_(endpoint);
        for (int i = 0; i < 34; i++) {
            long childSeed = seed + i * 0x9e3779b97f4a7c15L;
            // Position along the beam is a seeded start plus a seeded speed of 0.018 to 0.05 beam
            // lengths per tick, wrapped by % 1, so shards leave at the end and come back at the
            // start.
            double t = (stableUnit(childSeed ^ 0x632be59bd9b4e019L)
                    + firingAge * (0.018D
                    + stableUnit(childSeed) * 0.032D)) % 1.0D;
            // Each shard's angle around the beam also turns slowly with firingAge, on a seeded
            // base.
            float phase = stableUnit(childSeed
                    ^ 0x94d049bb133111ebL) * 6.2831855F
                    + firingAge * 0.025F;
            double radius = 0.58D + stableUnit(childSeed
                    ^ 0xd6e8feb86659fd93L) * 0.48D;
            Vec3 center = start.m_82549_(basis.axis().m_82490_(length * t))
                    .m_82549_(radial(basis, phase).m_82490_(radius));
            float size = 0.075F + stableUnit(childSeed
                    ^ 0xdb4f0b9175ae2165L) * 0.110F;
            Vec3 side = radial(basis, phase + (float) Math.PI * 0.5F)
                    .m_82490_(size * 0.72D);
            Vec3 up = basis.axis().m_82490_(size);
            triangle(consumer, matrix,
                    center.m_82549_(up), center.m_82546_(up).m_82549_(side),
                    center.m_82546_(up).m_82546_(side),
                    255, 215, 72, Math.round(215.0F * visibility));
            // Indices 0, 5, ... 30, which gives seven shards with crosses.
            if (i % 5 == 0) {
                drawSparkCross(consumer, matrix, center, basis,
                        size * 1.65F, 255, 239, 128,
                        Math.round(225.0F * visibility));
            }
        }
        renderBeamConstellations(consumer, matrix, start, endpoint,
                basis, seed, firingAge, visibility);
    }

    /**
     * Seven small three-star marks at seeded angles and radii of 0.64 to 1.16 around the beam,
     * drifting forward at 0.012 beam lengths per tick and wrapping within the first 92% of the
     * beam.
     */
    private static void renderBeamConstellations(
            VertexConsumer consumer, Matrix4f matrix, Vec3 start,
            Vec3 endpoint, Basis basis, long seed, float firingAge,
            float visibility
    ) {
        double length = start.m_82554_(endpoint);
        for (int i = 0; i < 7; i++) {
            long childSeed = seed ^ (i * 0xd6e8feb86659fd93L);
            // For example a seeded start of 0.5 with firingAge 40 gives 0.5 + 0.48 = 0.98, which
            // wraps to 0.06.
            double center0 = (0.08D + stableUnit(childSeed)
                    * 0.84D + firingAge * 0.012D) % 0.92D;
            float phase0 = stableUnit(childSeed
                    ^ 0x632be59bd9b4e019L) * 6.2831855F;
            double radius = 0.64D + stableUnit(childSeed
                    ^ 0x94d049bb133111ebL) * 0.52D;
            Vec3 c0 = start.m_82549_(basis.axis().m_82490_(length * center0))
                    .m_82549_(radial(basis, phase0).m_82490_(radius));
            Vec3 tangent = radial(basis, phase0
                    + (float) Math.PI * 0.5F);
            Vec3 axis = basis.axis();
            // The three stars are offset along the axis (-0.26, 0.02, 0.31) and along the tangent,
            // so each mark has the same small bent shape.
            Vec3 p0 = c0.m_82546_(axis.m_82490_(0.26D))
                    .m_82546_(tangent.m_82490_(0.10D));
            Vec3 p1 = c0.m_82549_(axis.m_82490_(0.02D))
                    .m_82549_(tangent.m_82490_(0.17D));
            Vec3 p2 = c0.m_82549_(axis.m_82490_(0.31D))
                    .m_82546_(tangent.m_82490_(0.04D));
            drawRibbon(consumer, matrix, p0, p1, 0.015F,
                    255, 220, 72, Math.round(205.0F * visibility));
            drawRibbon(consumer, matrix, p1, p2, 0.015F,
                    255, 220, 72, Math.round(205.0F * visibility));
            drawSphere(consumer, matrix, p0, basis, 0.038F, 4, 6,
                    255, 242, 135, Math.round(225.0F * visibility));
            drawSphere(consumer, matrix, p1, basis, 0.044F, 4, 6,
                    255, 242, 135, Math.round(225.0F * visibility));
            drawSphere(consumer, matrix, p2, basis, 0.035F, 4, 6,
                    255, 242, 135, Math.round(225.0F * visibility));
        }
    }

    /**
     * Plus-shaped spark: one ribbon along the axis with length 2 * size, and a shorter one along
     * basis.up at 0.68 of that length.
     */
    private static void drawSparkCross(
            VertexConsumer consumer, Matrix4f matrix, Vec3 center,
            Basis basis, float size, int red, int green, int blue,
            int alpha
    ) {
        drawRibbon(consumer, matrix,
                center.m_82546_(basis.axis().m_82490_(size)),
                center.m_82549_(basis.axis().m_82490_(size)), size * 0.14F,
                red, green, blue, alpha);
        drawRibbon(consumer, matrix,
                center.m_82546_(basis.up().m_82490_(size * 0.68F)),
                center.m_82549_(basis.up().m_82490_(size * 0.68F)), size * 0.12F,
                red, green, blue, alpha);
    }

    /**
     * Spiral made of 28 straight ribbons from start to end at a fixed radius; angle advances by
     * turns times 2π over the length, starting at phase.
     */
    private static void drawHelix(
            VertexConsumer consumer, Matrix4f matrix, Vec3 start,
            Vec3 end, Basis basis, float radius, float width,
            float phase, float turns, int red, int green, int blue,
            int alpha
    ) {
        int parts = 28;
        // The first point is placed separately so that the loop joins consecutive points with no
        // gap at the start.
        Vec3 previous = start.m_82549_(radial(basis, phase).m_82490_(radius));
        for (int i = 1; i <= parts; i++) {
            float t = i / (float) parts;
            float angle = phase + t * 6.2831855F * turns;
            // The center moves from start to end at fraction t, and the radial offset at angle is
            // added to it.
            Vec3 current = start.m_165921_(end, t)
                    .m_82549_(radial(basis, angle).m_82490_(radius));
            drawRibbon(consumer, matrix, previous, current, width,
                    red, green, blue, alpha);
            previous = current;
        }
    }

    /**
     * Open frustum made of one quad per side between a start ring and an end ring of different
     * radii; capped adds triangle fans that close both ends.
     */
    private static void drawTube(
            VertexConsumer consumer, Matrix4f matrix, Vec3 start,
            Vec3 end, Basis basis, float startRadius, float endRadius,
            int sides, int red, int green, int blue, int alpha,
            boolean capped
    ) {
        for (int i = 0; i < sides; i++) {
            float a0 = 6.2831855F * i / sides;
            float a1 = 6.2831855F * (i + 1) / sides;
            Vec3 s0 = start.m_82549_(radial(basis, a0).m_82490_(startRadius));
            Vec3 s1 = start.m_82549_(radial(basis, a1).m_82490_(startRadius));
            Vec3 e0 = end.m_82549_(radial(basis, a0).m_82490_(endRadius));
            Vec3 e1 = end.m_82549_(radial(basis, a1).m_82490_(endRadius));
            quad(consumer, matrix, s0, e0, e1, s1,
                    red, green, blue, alpha);
            if (capped) {
                // The start cap is wound (start, s1, s0) and the end cap (end, e0, e1), so the two
                // caps are wound in opposite directions.
                triangle(consumer, matrix, start, s1, s0,
                        red, green, blue, alpha);
                triangle(consumer, matrix, end, e0, e1, red, green,
                        blue, alpha);
            }
        }
    }

    /**
     * Sphere made of quads on a latitude/longitude grid whose poles lie on basis.axis; it emits
     * latitudes * longitudes quads, for example 10 * 20 = 200 for the main shell.
     */
    private static void drawSphere(
            VertexConsumer consumer, Matrix4f matrix, Vec3 center,
            Basis basis, float radius, int latitudes, int longitudes,
            int red, int green, int blue, int alpha
    ) {
        for (int lat = 0; lat < latitudes; lat++) {
            // Latitudes run from -π/2 to π/2, pole to pole along the axis.
            float p0 = -1.5707964F + 3.1415927F * lat / latitudes;
            float p1 = -1.5707964F
                    + 3.1415927F * (lat + 1) / latitudes;
            for (int lon = 0; lon < longitudes; lon++) {
                float t0 = 6.2831855F * lon / longitudes;
                float t1 = 6.2831855F * (lon + 1) / longitudes;
                Vec3 a = spherePoint(center, basis, radius, p0, t0);
                Vec3 b = spherePoint(center, basis, radius, p1, t0);
                Vec3 c = spherePoint(center, basis, radius, p1, t1);
                Vec3 d = spherePoint(center, basis, radius, p0, t1);
                quad(consumer, matrix, a, b, c, d,
                        red, green, blue, alpha);
            }
        }
    }

    /**
     * Point on the sphere: sin(latitude) * radius along the axis, plus a ring of radius
     * cos(latitude) * radius in the right/up plane at the given longitude.
     */
    private static Vec3 spherePoint(
            Vec3 center, Basis basis, float radius, float latitude,
            float longitude
    ) {
        double axial = Mth.m_14031_(latitude) * radius;
        double ring = Mth.m_14089_(latitude) * radius;
        return center
                .m_82549_(basis.axis().m_82490_(axial))
                .m_82549_(basis.right().m_82490_(Mth.m_14089_(longitude) * ring))
                .m_82549_(basis.up().m_82490_(Mth.m_14031_(longitude) * ring));
    }

    /**
     * Flat ring between inner and outer radii in the right/up plane, one quad per side.
     */
    private static void drawAnnulus(
            VertexConsumer consumer, Matrix4f matrix, Vec3 center,
            Basis basis, float inner, float outer, int sides, int red,
            int green, int blue, int alpha
    ) {
        for (int i = 0; i < sides; i++) {
            float a0 = 6.2831855F * i / sides;
            float a1 = 6.2831855F * (i + 1) / sides;
            Vec3 i0 = center.m_82549_(radial(basis, a0).m_82490_(inner));
            Vec3 i1 = center.m_82549_(radial(basis, a1).m_82490_(inner));
            Vec3 o0 = center.m_82549_(radial(basis, a0).m_82490_(outer));
            Vec3 o1 = center.m_82549_(radial(basis, a1).m_82490_(outer));
            quad(consumer, matrix, i0, o0, o1, i1,
                    red, green, blue, alpha);
        }
    }

    /**
     * Ring of half-width width around radius; coverage is the fraction of the sides drawn,
     * starting at phase. With coverage 1 all sides are drawn, since t0 never goes above (sides -
     * 1) / sides.
     */
    private static void drawCircleRibbon(
            VertexConsumer consumer, Matrix4f matrix, Vec3 center,
            Basis basis, float radius, float width, int sides,
            float phase, int red, int green, int blue, int alpha,
            float coverage
    ) {
        for (int i = 0; i < sides; i++) {
            float t0 = i / (float) sides;
            if (t0 > coverage) {
                continue;
            }
            float a0 = phase + 6.2831855F * i / sides;
            float a1 = phase + 6.2831855F * (i + 1) / sides;
            Vec3 radial0 = radial(basis, a0);
            Vec3 radial1 = radial(basis, a1);
            Vec3 i0 = center.m_82549_(radial0.m_82490_(radius - width));
            Vec3 i1 = center.m_82549_(radial1.m_82490_(radius - width));
            Vec3 o0 = center.m_82549_(radial0.m_82490_(radius + width));
            Vec3 o1 = center.m_82549_(radial1.m_82490_(radius + width));
            quad(consumer, matrix, i0, o0, o1, i1,
                    red, green, blue, alpha);
        }
    }

    /**
     * Arc of coverage * 2π starting at phase, split into round(sides * coverage) segments with a
     * minimum of one. For example 48 sides at 0.75 gives 36 segments over 270 degrees; coverage is
     * limited to 0..1 first.
     */
    private static void drawArcRibbon(
            VertexConsumer consumer, Matrix4f matrix, Vec3 center,
            Basis basis, float radius, float width, int sides,
            float phase, float coverage, int red, int green,
            int blue, int alpha
    ) {
        int arcSides = Math.max(1,
                Math.round(sides * Mth.m_14036_(coverage, 0.0F, 1.0F)));
        float arc = 6.2831855F * Mth.m_14036_(coverage, 0.0F, 1.0F);
        for (int i = 0; i < arcSides; i++) {
            float a0 = phase + arc * i / arcSides;
            float a1 = phase + arc * (i + 1) / arcSides;
            Vec3 radial0 = radial(basis, a0);
            Vec3 radial1 = radial(basis, a1);
            Vec3 i0 = center.m_82549_(radial0.m_82490_(radius - width));
            Vec3 i1 = center.m_82549_(radial1.m_82490_(radius - width));
            Vec3 o0 = center.m_82549_(radial0.m_82490_(radius + width));
            Vec3 o1 = center.m_82549_(radial1.m_82490_(radius + width));
            quad(consumer, matrix, i0, o0, o1, i1,
                    red, green, blue, alpha);
        }
    }

    /**
     * Full ring plus four triangular spikes 90 degrees apart; each spike base sits 0.02 inside the
     * ring radius and is 0.10 wide, and its tip is at spikeRadius.
     */
    private static void drawSpikedRing(
            VertexConsumer consumer, Matrix4f matrix, Vec3 center,
            Basis basis, float ringRadius, float spikeRadius,
            float phase, int red, int green, int blue, int alpha
    ) {
        drawCircleRibbon(consumer, matrix, center, basis,
                ringRadius, 0.022F, 48, phase,
                red, green, blue, alpha, 1.0F);
        for (int i = 0; i < 4; i++) {
            float angle = phase
                    + i * (float) (Math.PI * 0.5D);
            Vec3 radial = radial(basis, angle);
            Vec3 tangent = radial(basis,
                    angle + (float) Math.PI * 0.5F);
            Vec3 root = center.m_82549_(
                    radial.m_82490_(ringRadius - 0.02F));
            Vec3 left = root.m_82549_(tangent.m_82490_(0.05D));
            Vec3 right = root.m_82546_(tangent.m_82490_(0.05D));
            Vec3 tip = center.m_82549_(radial.m_82490_(spikeRadius));
            triangle(consumer, matrix, left, right, tip,
                    red, green, blue, alpha);
        }
    }

    /**
     * Yellow ring of radius 1 with two opposite clusters of seven seeded spikes, at 90 and 270
     * degrees from phase. Each spike has one triangle pointing outward and one pointing inward.
     */
    private static void renderLowContrastSpikedRing(
            VertexConsumer consumer, Matrix4f matrix, Vec3 center,
            Basis basis, float age, int alpha, long seed
    ) {
        float phase = age * 0.006F;
        float ringRadius = 1.0F;
        drawCircleRibbon(consumer, matrix, center, basis,
                ringRadius, 0.032F, 56, phase,
                255, 224, 94, alpha, 1.0F);
        // The cluster offset uses a large constant added to the seed, so the two clusters get
        // different spike shapes.
        for (int cluster = 0; cluster < 2; cluster++) {
            float clusterAngle = phase
                    + (float) Math.PI * 0.5F
                    + cluster * (float) Math.PI;
            for (int spike = 0; spike < 7; spike++) {
                long childSeed = seed
                        + cluster * 7146057691288625177L
                        + spike * 0x9e3779b97f4a7c15L;
                // Spikes are spaced 0.075 radians apart, centered on the cluster angle (spike -
                // 3), with a seeded jitter of ±0.0225.
                float angularOffset = (spike - 3) * 0.075F
                        + (stableUnit(childSeed) - 0.5F) * 0.045F;
                float angle = clusterAngle + angularOffset;
                float upperLength = 0.08F
                        + 0.17F * stableUnit(childSeed
                        ^ 0xd1b54a32d192ed03L);
                float lowerLength = 0.07F
                        + 0.18F * stableUnit(childSeed
                        ^ 0xdb4f0b9175ae2165L);
                float halfWidth = 0.018F
                        + stableUnit(childSeed
                        ^ 0x94d049bb133111ebL) * 0.022F;
                Vec3 radial = radial(basis, angle);
                Vec3 tangent = radial(basis, angle
                        + (float) Math.PI * 0.5F);
                Vec3 base = center.m_82549_(radial.m_82490_(ringRadius));
                Vec3 left = base.m_82549_(tangent.m_82490_(halfWidth));
                Vec3 right = base.m_82546_(tangent.m_82490_(halfWidth));
                triangle(consumer, matrix, left, right,
                        center.m_82549_(radial.m_82490_(
                                ringRadius + upperLength)),
                        255, 224, 94, Math.round(alpha * 0.92F));
                // Left and right are swapped compared with the outward triangle, so the inward
                // triangle has the opposite winding; it reaches 0.07 to 0.25 inside the ring at
                // 0.78 of the alpha.
                triangle(consumer, matrix, right, left,
                        center.m_82549_(radial.m_82490_(
                                ringRadius - lowerLength)),
                        255, 224, 94, Math.round(alpha * 0.78F));
            }
        }
    }

    /**
     * Ring with regular gaps. The position of segment i within its group is (i * groups % sides) /
     * sides, and segments whose value is above coverage are skipped. For 32 sides and 4 groups the
     * value repeats 0, 0.125, ... 0.875, so with coverage 0.78 every eighth segment is dropped.
     */
    private static void drawBrokenRing(
            VertexConsumer consumer, Matrix4f matrix, Vec3 center,
            Basis basis, float radius, float width, int sides,
            float phase, int red, int green, int blue, int alpha,
            int groups, float coverage
    ) {
        for (int i = 0; i < sides; i++) {
            float local = (i * groups % sides) / (float) sides;
            if (local > coverage) {
                continue;
            }
            float a0 = phase + 6.2831855F * i / sides;
            float a1 = phase + 6.2831855F * (i + 1) / sides;
            Vec3 radial0 = radial(basis, a0);
            Vec3 radial1 = radial(basis, a1);
            quad(consumer, matrix,
                    center.m_82549_(radial0.m_82490_(radius - width)),
                    center.m_82549_(radial0.m_82490_(radius + width)),
                    center.m_82549_(radial1.m_82490_(radius + width)),
                    center.m_82549_(radial1.m_82490_(radius - width)),
                    red, green, blue, alpha);
        }
    }

    /**
     * Flat strip of half-width halfWidth from start to end, turned sideways using a fixed helper
     * direction.
     */
    private static void drawRibbon(
            VertexConsumer consumer, Matrix4f matrix, Vec3 start,
            Vec3 end, float halfWidth, int red, int green, int blue,
            int alpha
    ) {
        Vec3 midpoint = end.m_82546_(start);
        // A segment shorter than 1e-4 (squared length below 1e-8) has no usable direction; zero
        // alpha is skipped to save vertices.
        if (midpoint.m_82556_() < 1.0E-8D || alpha <= 0) {
            return;
        }
        Vec3 forward = midpoint.m_82541_();
        // When the segment is nearly vertical the helper switches to the x axis, so the cross
        // product below never comes from nearly parallel vectors.
        Vec3 helper = Math.abs(forward.f_82480_) > 0.88D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 side = forward.m_82537_(helper).m_82541_()
                .m_82490_(halfWidth);
        quad(consumer, matrix,
                start.m_82546_(side), end.m_82546_(side),
                end.m_82549_(side), start.m_82549_(side),
                red, green, blue, alpha);
    }

    /**
     * Unit direction in the right/up plane at the given angle: 0 is basis.right and π/2 is
     * basis.up when the basis is orthonormal.
     */
    private static Vec3 radial(Basis basis, float angle) {
        return basis.right().m_82490_(Mth.m_14089_(angle))
                .m_82549_(basis.up().m_82490_(Mth.m_14031_(angle)));
    }

    /**
     * True when the endpoint's component along the aim axis is more than startOffset + 1e-4,
     * meaning the beam or guide would extend forward past its start point. Callers skip drawing
     * when it is false.
     */
    private static boolean hasForwardSpan(Vec3 endpoint,
            Basis basis, float startOffset) {
        return endpoint.m_82526_(basis.axis())
                > startOffset + 1.0E-4D;
    }

    /**
     * Frame around the aim: axis comes from CelestialAxisGeometry.safeDirection, right is
     * perpendicular to axis and a helper, and up completes the set.
     */
    private static Basis basis(Vec3 forward) {
        Vec3 axis = CelestialAxisGeometry.safeDirection(forward);
        // Same near-vertical switch as drawRibbon, with a threshold of 0.90.
        Vec3 helper = Math.abs(axis.f_82480_) > 0.90D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = axis.m_82537_(helper).m_82541_();
        // right and the axis are both unit length and perpendicular, so up is unit length;
        // normalizing it again only removes rounding error.
        Vec3 up = right.m_82537_(axis).m_82541_();
        return new Basis(axis, right, up);
    }

    /**
     * Seeded direction: y is spread evenly over [-1, 1) and angle over a full turn, then ring =
     * sqrt(1 - y^2), which places directions evenly over the whole sphere relative to the basis.
     */
    private static Vec3 randomDirection(long seed, Basis basis) {
        float y = stableUnit(seed) * 2.0F - 1.0F;
        float angle = stableUnit(seed ^ 0x632be59bd9b4e019L)
                * 6.2831855F;
        // The value is kept at 0 or above so that rounding cannot give a negative square root
        // argument.
        float ring = Mth.m_14116_(Math.max(0.0F, 1.0F - y * y));
        return basis.axis().m_82490_(y)
                .m_82549_(radial(basis, angle).m_82490_(ring))
                .m_82541_();
    }

    /**
     * Deterministic mixing of a 64-bit seed with xor-shifts and multiplications, so the same seed
     * always gives the same value; the random-looking placements on every frame rely on this.
     */
    private static float stableUnit(long seed) {
        seed ^= seed >>> 33;
        seed *= 0xff51afd7ed558ccdL;
        seed ^= seed >>> 33;
        seed *= 0xc4ceb9fe1a85ec53L;
        seed ^= seed >>> 33;
        // Uses the top 24 bits, so the result is in [0, 1) in steps of 1/16777216.
        return (seed >>> 40) / 16_777_216.0F;
    }

    /**
     * Smooth 0-to-1 curve after limiting the input to 0..1: 0.25 gives 0.15625, 0.5 gives 0.5 and
     * 0.75 gives 0.84375, with a flat slope at both ends.
     */
    private static float smoothStep(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Two triangles (a, b, c) and (a, c, d), giving six vertices; every shape here relies on the
     * consumer taking separate triangles.
     */
    private static void quad(
            VertexConsumer consumer, Matrix4f matrix,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            int red, int green, int blue, int alpha
    ) {
        triangle(consumer, matrix, a, b, c, red, green, blue, alpha);
        triangle(consumer, matrix, a, c, d, red, green, blue, alpha);
    }

    private static void triangle(
            VertexConsumer consumer, Matrix4f matrix,
            Vec3 a, Vec3 b, Vec3 c,
            int red, int green, int blue, int alpha
    ) {
        vertex(consumer, matrix, a, red, green, blue, alpha);
        vertex(consumer, matrix, b, red, green, blue, alpha);
        vertex(consumer, matrix, c, red, green, blue, alpha);
    }

    /**
     * Emits one colored vertex transformed by matrix; each channel is limited to 0..255 before it
     * is written, so products that overshoot from callers do not wrap.
     */
    private static void vertex(
            VertexConsumer consumer, Matrix4f matrix,
            Vec3 position,
            int red, int green, int blue, int alpha
    ) {
        consumer.m_252986_(matrix, (float) position.f_82479_,
                (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_(Mth.m_14045_(red, 0, 255),
                        Mth.m_14045_(green, 0, 255),
                        Mth.m_14045_(blue, 0, 255),
                        Mth.m_14045_(alpha, 0, 255))
                .m_5752_();
    }

    /**
     * Corners get texture coordinates (0,1), (1,1), (1,0), (0,0) in a, b, c, d order; unlike quad,
     * it emits four vertices.
     */
    private static void texturedQuad(
            VertexConsumer consumer, Matrix4f matrix,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            int red, int green, int blue, int alpha
    ) {
        texturedVertex(consumer, matrix, a, 0.0F, 1.0F,
                red, green, blue, alpha);
        texturedVertex(consumer, matrix, b, 1.0F, 1.0F,
                red, green, blue, alpha);
        texturedVertex(consumer, matrix, c, 1.0F, 0.0F,
                red, green, blue, alpha);
        texturedVertex(consumer, matrix, d, 0.0F, 0.0F,
                red, green, blue, alpha);
    }

    private static void texturedVertex(
            VertexConsumer consumer, Matrix4f matrix,
            Vec3 position, float u, float v,
            int red, int green, int blue, int alpha
    ) {
        consumer.m_252986_(matrix, (float) position.f_82479_,
                (float) position.f_82480_, (float) position.f_82481_)
                .m_7421_(u, v)
                .m_6122_(Mth.m_14045_(red, 0, 255),
                        Mth.m_14045_(green, 0, 255),
                        Mth.m_14045_(blue, 0, 255),
                        Mth.m_14045_(alpha, 0, 255))
                .m_5752_();
    }

    /**
     * For a MultiBufferSource.BufferSource, calls m_109912_ for this render type so that the layer
     * is sent at this point; any other kind of MultiBufferSource is left alone.
     */
    private static void flush(
            MultiBufferSource buffers,
            RenderType renderType
    ) {
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            source.m_109912_(renderType);
        }
    }

    /**
     * Visibility test for the entity: a box around the beam segment and, when present, the
     * caster's bounding box, grown by 3.3 on every side. It uses the entity's own beamSegment()
     * rather than the local aim used for drawing.
     */
    @Override
    public boolean m_5523_(
            CelestialAxisController axis,
            Frustum frustum,
            double cameraX,
            double cameraY,
            double cameraZ
    ) {
        CelestialAxisController.BeamSegment segment = axis.beamSegment();
        AABB bounds = new AABB(segment.start(), segment.end());
        LivingEntity caster = axis.getCaster();
        if (caster != null) {
            bounds = bounds.m_82367_(caster.m_20191_());
        }
        // The 3.3 margin is larger than the 3.0 fog quad half-size and larger than the maximum
        // firing-ring radius.
        return frustum.m_113029_(bounds.m_82400_(3.3D));
    }

    @Override
    public ResourceLocation m_5478_(
            CelestialAxisController entity) {
        return DUMMY;
    }

    /**
     * Client-only handlers on the Forge event bus: they turn leaving entities into fade-out tails
     * and draw those tails after entities are drawn.
     */
    @Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Events {
        private Events() {
        }

        /**
         * Only client-level leaves of CelestialAxisController matter. The snapshot is always
         * removed, but becomes a tail only if the last recorded age was 30 or more, meaning the
         * beam had started firing.
         */
        @SubscribeEvent
        public static void onEntityLeave(EntityLeaveLevelEvent event) {
            if (!(event.getLevel() instanceof ClientLevel level)
                    || !(event.getEntity()
                    instanceof CelestialAxisController axis)) {
                return;
            }
            // The tail starts at the game time read from level.m_46467_() when the entity leaves.
            Snapshot snapshot = LAST_SNAPSHOTS.remove(axis.m_19879_());
            if (snapshot != null && snapshot.age() >= 30.0F) {
                RELEASE_TAILS.put(axis.m_19879_(),
                        new Tail(snapshot, level.m_46467_()));
            }
        }

        /**
         * Redraws the fading tails once per frame at the AFTER_ENTITIES stage, using the snapshot
         * stored when each entity left.
         */
        @SubscribeEvent
        public static void onRenderLevel(RenderLevelStageEvent event) {
            if (event.getStage() != RenderLevelStageEvent.Stage
                    .AFTER_ENTITIES) {
                return;
            }
            Minecraft minecraft = Minecraft.m_91087_();
            ClientLevel level = minecraft.f_91073_;
            // With no client level nothing can be drawn, so the stored state is dropped.
            if (level == null) {
                LAST_SNAPSHOTS.clear();
                RELEASE_TAILS.clear();
                activeLevel = null;
                return;
            }
            // Entity ids belong to a level, so after a level switch old snapshots and tails could
            // be matched to new entities with the same ids; clearing them prevents this.
            if (level != activeLevel) {
                LAST_SNAPSHOTS.clear();
                RELEASE_TAILS.clear();
                activeLevel = level;
            }
            if (RELEASE_TAILS.isEmpty()) {
                return;
            }
            // Same time base as the tail start, with the partial tick added so the fade moves
            // smoothly.
            double now = level.m_46467_()
                    + event.getPartialTick();
            Vec3 camera = event.getCamera().m_90583_();
            MultiBufferSource.BufferSource buffers =
                    minecraft.m_91269_().m_110104_();
            Iterator<Map.Entry<Integer, Tail>> iterator =
                    RELEASE_TAILS.entrySet().iterator();
            while (iterator.hasNext()) {
                Tail tail = iterator.next().getValue();
                // The tail lasts 6 ticks: 3 ticks after leaving, progress is 0.5; from 6 ticks it
                // is removed through the iterator, which is allowed while iterating.
                float progress = (float) ((now - tail.startTime())
                        / 6.0D);
                if (progress >= 1.0F) {
                    iterator.remove();
                    continue;
                }
                Snapshot snapshot = tail.snapshot();
                PoseStack poseStack = event.getPoseStack();
                poseStack.m_85836_();
                // The stage pose stack works relative to the camera, so the translation is the
                // snapshot base minus the camera position.
                poseStack.m_85837_(
                        snapshot.base().f_82479_ - camera.f_82479_,
                        snapshot.base().f_82480_ - camera.f_82480_,
                        snapshot.base().f_82481_ - camera.f_82481_);
                double distanceToCamera = camera
                        .m_82554_(snapshot.base());
                float nearFade = Mth.m_14036_(
                        (float) ((distanceToCamera - 0.45D) / 1.35D),
                        0.12F, 1.0F);
                // The snapshot is redrawn exactly as last seen, with its age frozen; only
                // releaseProgress makes it fade.
                renderSnapshot(
                        snapshot.relativeTo(snapshot.base()),
                        poseStack, buffers, nearFade,
                        Mth.m_14036_(progress, 0.0F, 1.0F));
                poseStack.m_85849_();
            }
        }
    }

    /**
     * One frame's look of the effect: base is the world origin the beam starts from, endpoint is
     * the beam end in the same space, and age is in ticks including the partial tick.
     */
    private record Snapshot(Vec3 base, Vec3 direction, Vec3 endpoint,
                            long seed, float age) {
        /**
         * Moves the endpoint into origin-relative space and sets the base to zero, which is the
         * form renderSnapshot expects; direction, seed and age are kept unchanged.
         */
        private Snapshot relativeTo(Vec3 origin) {
            return new Snapshot(Vec3.f_82478_, direction,
                    endpoint.m_82546_(origin), seed, age);
        }
    }

    /**
     * A frozen snapshot plus the game time at which its entity left, used to measure the 6-tick
     * fade.
     */
    private record Tail(Snapshot snapshot, double startTime) {
    }

    /**
     * Drawing frame: axis is the aim direction, and right and up span the plane that radial and
     * all rings use.
     */
    private record Basis(Vec3 axis, Vec3 right, Vec3 up) {
    }

    /**
     * Color from sphereAuraColor, with each channel already rounded to an int.
     */
    private record Rgb(int red, int green, int blue) {
    }
}
