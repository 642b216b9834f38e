/*
 * Draws a spell effect in several layered passes: a windup of flickering sparkles and then
 * revealed stars, followed by growing ray beams, ground impact effects and short-lived pulse orbs.
 * The render override splits on the entity's active age, where negative means windup and zero or
 * more means active, and builds each layer from the controller's ray segments and pulse
 * definitions. Every layer asks the buffer source for its own render type, emits vertices, then
 * flushes that type before the next layer starts. All geometry is placed relative to the entity
 * position, so it lines up with the pose stack the dispatcher passes in.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.spell.council.StellarGuidanceController;
import com.belbevan.mia.spell.council.StellarGuidanceGeometry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Stateless apart from constants; all per-frame state comes from the entity and partialTick, so
 * the same inputs always give the same vertices.
 */
public final class StellarGuidanceRenderer extends EntityRenderer<StellarGuidanceController> {
    private static final ResourceLocation DUMMY = new ResourceLocation("minecraft", "textures/entity/end_portal.png");
    /**
     * Half the side of the star sprite quad before the per-ray starScale is applied.
     */
    private static final float STAR_HALF_SIZE = 0.39F;
    private static final float STAR_HALO_INNER_RADIUS = 0.25F;
    private static final float STAR_HALO_OUTER_RADIUS = 0.37F;
    private static final float STAR_SPIKE_RADIUS = 0.54F;
    /**
     * Shared window in ticks for three things: beam growth and star reveal, the cycle length of
     * impact animations, and the visible lifetime of a pulse orb.
     */
    private static final float STAR_REVEAL_TICKS = 5.0F;
    /**
     * Outer edge of the rainbow glow band, where alpha falls to zero.
     */
    private static final float RAY_OUTER_RADIUS = 0.20F;
    /**
     * Half-width of each portal strip and also the inner edge of the rainbow band, so the glow
     * starts where the portal core ends.
     */
    private static final float PORTAL_CORE_RADIUS = 0.09F;

    public StellarGuidanceRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Chooses the windup path while activeAge is negative; otherwise it draws beams, stars,
     * impacts and orbs. Each pass must flush before the next acquires a buffer so the layers come
     * out in this order.
     */
    @Override
    public void m_7392_(StellarGuidanceController entity, float yaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight) {
        Vec3 base = entity.m_20182_();
        // Adding partialTick makes growth smooth between ticks; a value below zero means the
        // windup has not finished.
        float activeAge = entity.activeAge() + partialTick;
        if (activeAge < 0.0F) {
            renderWindup(entity, poseStack, buffers, base, partialTick);
        } else {
            // Beam growth fraction clamped to 0..1; at activeAge 2.5 it is 0.5, and from 5 onward
            // it stays at 1.
            float extension = Mth.m_14036_(activeAge / STAR_REVEAL_TICKS, 0.0F, 1.0F);
            List<StellarGuidanceController.RaySegment> rays = entity.raySegments();
            // Pulses are gathered before any drawing so the orb pass at the end uses the same
            // activeAge.
            List<VisualPulse> pulses = visiblePulses(entity, activeAge);
            VertexConsumer portal = buffers.m_6299_(StellarGuidanceRenderType.PORTAL);
            for (StellarGuidanceController.RaySegment ray : rays) {
                // The visible end moves from start toward the full end by the extension fraction,
                // so beams grow out of their stars.
                Vec3 currentEnd = ray.start().m_165921_(ray.end(), extension);
                // The start is pushed 0.05 toward the end, then both points are made relative to
                // the entity position to match the pose stack origin.
                Vec3 start = advanceRayStart(ray.start(), currentEnd).m_82546_(base);
                Vec3 end = currentEnd.m_82546_(base);
                drawPortalBeam(portal, poseStack.m_85850_(),
                        start, end, PORTAL_CORE_RADIUS, 190, 0.14D);
            }
            // Portal strips are submitted first, so the glow, star and impact layers are drawn
            // after them.
            flush(buffers, StellarGuidanceRenderType.PORTAL);
            VertexConsumer glow = buffers.m_6299_(StellarGuidanceRenderType.GLOW);
            int rayIndex = 0;
            for (StellarGuidanceController.RaySegment ray : rays) {
                Vec3 currentEnd = ray.start().m_165921_(ray.end(), extension);
                Vec3 start = advanceRayStart(ray.start(), currentEnd).m_82546_(base);
                Vec3 end = currentEnd.m_82546_(base);
                // Phase advances slowly with the tick counter f_19797_, and each ray is offset by
                // 0.137 so neighbouring rays show different hues.
                float phase = (entity.f_19797_ + partialTick) * 0.018F + rayIndex * 0.137F;
                drawRainbowBeam(glow, poseStack.m_85850_().m_252922_(),
                        start, end, PORTAL_CORE_RADIUS, RAY_OUTER_RADIUS, phase, 0.14D);
                // Burst strength 0 and full visibility give only the steady halo ring with no
                // spikes once the spell is active.
                drawRainbowEmissionStar(glow, poseStack, ray.start().m_82546_(base), ray.starScale(),
                        phase, 0.0F, 1.0F, starVisualSeed(entity.getVisualSeed(), rayIndex));
                rayIndex++;
            }
            flush(buffers, StellarGuidanceRenderType.GLOW);
            // Star sprites are drawn after the glow pass so the sprite follows the halo already
            // submitted.
            VertexConsumer star = buffers.m_6299_(StellarGuidanceRenderType.STAR);
            for (StellarGuidanceController.RaySegment ray : rays) {
                drawAnalyticStar(star, poseStack, ray.start().m_82546_(base), ray.starScale(), 1.0F);
            }
            flush(buffers, StellarGuidanceRenderType.STAR);
            // Impact effects appear only when beams have fully grown.
            if (extension >= 1.0F) {
                VertexConsumer contact = buffers.m_6299_(StellarGuidanceRenderType.GLOW);
                int contactIndex = 0;
                // Impact animations loop every 5 ticks; at activeAge 7.5 the phase is (7.5 % 5) /
                // 5 = 0.5.
                float impactPhase = (activeAge % STAR_REVEAL_TICKS) / STAR_REVEAL_TICKS;
                for (StellarGuidanceController.RaySegment ray : rays) {
                    // Rays whose blockPos is null have no contact point and are skipped; they also
                    // do not advance the index.
                    if (ray.blockPos() == null) continue;
                    // Disc and crown share one index value per hit ray, since the post-increment
                    // is on the crown call, so both get the same seeded variation.
                    drawImpactDisc(contact, poseStack.m_85850_().m_252922_(),
                            ray.end().m_82546_(base), contactIndex, impactPhase);
                    drawImpactCrown(contact, poseStack.m_85850_().m_252922_(),
                            ray.end().m_82546_(base), contactIndex++, impactPhase);
                }
                flush(buffers, StellarGuidanceRenderType.GLOW);
                VertexConsumer impact = buffers.m_6299_(StellarGuidanceRenderType.IMPACT);
                int impactIndex = 0;
                for (StellarGuidanceController.RaySegment ray : rays) {
                    if (ray.blockPos() == null) continue;
                    // The index here counts only hit rays, so the Nth hit gets the same seed it
                    // gets in the contact pass above.
                    drawRayImpact(impact, poseStack.m_85850_().m_252922_(),
                            ray.end().m_82546_(base), impactIndex++, impactPhase);
                }
                flush(buffers, StellarGuidanceRenderType.IMPACT);
            }
            VertexConsumer orb = buffers.m_6299_(StellarGuidanceRenderType.ORB);
            // Orbs are drawn last, after all beams and impacts.
            for (VisualPulse pulse : pulses) drawPulseOrb(orb, poseStack, pulse);
            flush(buffers, StellarGuidanceRenderType.ORB);
        }
        // The base renderer runs after every custom layer has been flushed.
        super.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * Windup for the first ticks: sparkles drift around each star position until tick 15, then the
     * halo and star fade in over the reveal window.
     */
    private void renderWindup(StellarGuidanceController entity, PoseStack poseStack,
                              MultiBufferSource buffers, Vec3 base, float partialTick) {
        // Uses the raw tick counter f_19797_ rather than activeAge, so timings here count from the
        // entity's first tick.
        float age = entity.f_19797_ + partialTick;
        // Sparkle drift progress reaches 1 at tick 20; at tick 10 it is 0.5.
        float progress = Mth.m_14036_(age / 20.0F, 0.0F, 1.0F);
        // The reveal starts at tick 15; before that only the sparkle branch below runs.
        float revealAge = age - 15.0F;
        if (revealAge >= 0.0F) {
            float revealProgress = Mth.m_14036_(revealAge / STAR_REVEAL_TICKS, 0.0F, 1.0F);
            // Visibility eases to full within 1.25 ticks of the reveal; at revealAge 1 it is
            // smoothStep(0.8) = 0.896.
            float visibility = smoothStep(Mth.m_14036_(revealAge / 1.25F, 0.0F, 1.0F));
            // The burst rises and falls as a half sine over the 5-tick window, peaking at
            // revealAge 2.5; at revealAge 1 it is sin(0.2π) × 0.896 ≈ 0.527.
            float burst = Mth.m_14031_(revealProgress * (float) Math.PI) * visibility;
            VertexConsumer halo = buffers.m_6299_(StellarGuidanceRenderType.GLOW);
            int haloIndex = 0;
            for (StellarGuidanceController.RaySegment ray : entity.raySegments()) {
                float phase = age * 0.018F + haloIndex * 0.137F;
                drawRainbowEmissionStar(halo, poseStack, ray.start().m_82546_(base), ray.starScale(),
                        phase, burst, visibility, starVisualSeed(entity.getVisualSeed(), haloIndex));
                haloIndex++;
            }
            flush(buffers, StellarGuidanceRenderType.GLOW);
            VertexConsumer star = buffers.m_6299_(StellarGuidanceRenderType.STAR);
            for (StellarGuidanceController.RaySegment ray : entity.raySegments()) {
                drawAnalyticStar(star, poseStack, ray.start().m_82546_(base), ray.starScale(), visibility);
            }
            flush(buffers, StellarGuidanceRenderType.STAR);
            // Returning here keeps sparkles from drawing once the stars are revealed.
            return;
        }
        VertexConsumer glow = buffers.m_6299_(StellarGuidanceRenderType.GLOW);
        int index = 0;
        for (StellarGuidanceController.RaySegment ray : entity.raySegments()) {
            Vec3 star = ray.start().m_82546_(base);
            // Three sparkles per star, each with its own phase offset of 1.93 so they blink at
            // different times.
            for (int flash = 0; flash < 3; flash++) {
                float phase = age * 0.32F + index * 0.71F + flash * 1.93F;
                // Negative sine halves are treated as dark, and anything under 0.12 is skipped, so
                // each sparkle is off for more than half its cycle.
                float brightness = Math.max(0.0F, Mth.m_14031_(phase));
                if (brightness < 0.12F) continue;
                // Vertical offset goes from negative to positive as progress runs 0 to 1; for
                // flash 0 it spans −0.11 to +0.11.
                double drift = (progress - 0.5D)
                        * (0.22D + flash * 0.06D);
                // The horizontal offset is fixed per star and flash within ±0.18, so sparkles stay
                // in place and only move vertically.
                Vec3 position = star.m_82520_(
                        Math.sin(index * 1.7D + flash) * 0.18D,
                        drift,
                        Math.cos(index * 1.3D - flash) * 0.18D
                );
                // Size grows with brightness from 0.075, and alpha runs from 162 at the 0.12
                // cutoff to 250 at full brightness.
                drawBillboardGlowStar(glow, poseStack, position,
                        0.075F + brightness * 0.11F, 150 + Math.round(brightness * 100.0F));
            }
            index++;
        }
        flush(buffers, StellarGuidanceRenderType.GLOW);
    }

    /**
     * Builds the orbs to show this frame: every pulse from the current round and the two before it
     * whose impact tick lies within the last 5 ticks, placed on the ground below it.
     */
    private List<VisualPulse> visiblePulses(StellarGuidanceController entity, float activeAge) {
        int interval = StellarGuidanceGeometry.orbRoundInterval(entity.getPrecision());
        // With an interval of 10 and activeAge 25 the current round is 2, so rounds 0 to 2 are
        // scanned.
        int currentRound = Math.max(0, Mth.m_14143_(activeAge / interval));
        List<VisualPulse> visible = new ArrayList<>();
        for (int round = Math.max(0, currentRound - 2); round <= currentRound; round++) {
            for (StellarGuidanceGeometry.PulseDefinition pulse : StellarGuidanceGeometry.pulses(
                    entity.m_20182_(), entity.getFieldRadius(), entity.getPrecision(),
                    entity.getVisualSeed(), round)) {
                // Age is measured from the pulse's own impact tick, so pulses not yet landed or
                // older than 5 ticks are dropped.
                float age = activeAge - pulse.impactActiveTick();
                if (age < 0.0F || age >= STAR_REVEAL_TICKS) continue;
                // Ground is searched in the pulse's column from 8 above the entity; a null result
                // means no ground and the pulse is skipped.
                StellarGuidanceController.GroundImpact ground = StellarGuidanceController.findGround(
                        entity.m_9236_(), entity, pulse.position().f_82479_,
                        pulse.position().f_82481_, entity.m_20186_() + 8.0D);
                if (ground == null) continue;
                // The orb centre is lifted by the pulse's centerHeight, then stored relative to
                // the entity like all other geometry.
                Vec3 world = ground.location().m_82520_(0.0D, pulse.centerHeight(), 0.0D);
                visible.add(new VisualPulse(pulse, world.m_82546_(entity.m_20182_()), age));
            }
        }
        return visible;
    }

    /**
     * Draws a beam as two crossed strips. A short cap at the start fades alpha from 0 up to the
     * full value, and the rest stays at full alpha.
     */
    private static void drawPortalBeam(
            VertexConsumer consumer, PoseStack.Pose pose, Vec3 start, Vec3 end,
            float radius, int alpha, double fadeCapLength) {
        Basis basis = basis(start, end);
        // A null basis means start and end coincide, and returning here also keeps the division by
        // length below away from zero.
        if (basis == null) return;
        double length = start.m_82554_(end);
        // With length 2 and cap 0.14 the cap ends at fraction 0.07; beams shorter than the cap use
        // fraction 1, so the cap spans the whole beam.
        Vec3 capEnd = start.m_165921_(end, Math.min(1.0D, fadeCapLength / length));
        portalBeamPlane(consumer, pose, start, capEnd, basis.first(), radius, 0, alpha);
        portalBeamPlane(consumer, pose, start, capEnd, basis.second(), radius, 0, alpha);
        // The full-alpha part is emitted only when the cap stops short of the end.
        if (capEnd.m_82557_(end) > 1.0E-6D) {
            portalBeamPlane(consumer, pose, capEnd, end, basis.first(), radius, alpha, alpha);
            portalBeamPlane(consumer, pose, capEnd, end, basis.second(), radius, alpha, alpha);
        }
    }

    /**
     * Emits one flat strip of width 2 × radius along the axis as two triangles (a-b-c and a-c-d).
     * The normal is the cross product of the beam direction and the axis.
     */
    private static void portalBeamPlane(
            VertexConsumer consumer, PoseStack.Pose pose, Vec3 start, Vec3 end,
            Vec3 axis, float radius, int startAlpha, int endAlpha) {
        Vec3 offset = axis.m_82490_(radius);
        Vec3 normal = end.m_82546_(start).m_82541_().m_82537_(axis).m_82541_();
        Vec3 a = start.m_82546_(offset);
        Vec3 b = end.m_82546_(offset);
        Vec3 c = end.m_82549_(offset);
        Vec3 d = start.m_82549_(offset);
        portalVertex(consumer, pose, a, normal, startAlpha);
        portalVertex(consumer, pose, b, normal, endAlpha);
        portalVertex(consumer, pose, c, normal, endAlpha);
        portalVertex(consumer, pose, a, normal, startAlpha);
        portalVertex(consumer, pose, c, normal, endAlpha);
        portalVertex(consumer, pose, d, normal, startAlpha);
    }

    /**
     * Same cap layout as the portal beam, but with rainbow glow bands; the second plane's hue is
     * shifted by 0.19 so the crossed planes differ in colour.
     */
    private static void drawRainbowBeam(
            VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end,
            float innerRadius, float outerRadius, float phase, double fadeCapLength) {
        Basis basis = basis(start, end);
        if (basis == null) return;
        double length = start.m_82554_(end);
        Vec3 capEnd = start.m_165921_(end, Math.min(1.0D, fadeCapLength / length));
        rainbowBeamPlane(consumer, matrix, start, capEnd, basis.first(), innerRadius, outerRadius, phase, 0.0F, 1.0F);
        rainbowBeamPlane(consumer, matrix, start, capEnd, basis.second(), innerRadius, outerRadius, phase + 0.19F, 0.0F, 1.0F);
        if (capEnd.m_82557_(end) > 1.0E-6D) {
            rainbowBeamPlane(consumer, matrix, capEnd, end, basis.first(), innerRadius, outerRadius, phase, 1.0F, 1.0F);
            rainbowBeamPlane(consumer, matrix, capEnd, end, basis.second(), innerRadius, outerRadius, phase + 0.19F, 1.0F, 1.0F);
        }
    }

    /**
     * Draws a band on each side of the beam, mirroring the axis, with the far side's hue shifted
     * by 0.27.
     */
    private static void rainbowBeamPlane(
            VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 axis,
            float innerRadius, float outerRadius, float phase, float startFade, float endFade) {
        drawRainbowBand(consumer, matrix, start, end, axis, innerRadius, outerRadius, phase, startFade, endFade);
        drawRainbowBand(consumer, matrix, start, end, axis.m_82490_(-1.0D), innerRadius, outerRadius, phase + 0.27F, startFade, endFade);
    }

    /**
     * Builds a soft band from the inner radius, where alpha is 150 × fade, out to the outer
     * radius, where alpha is 0, as two triangles. The hue shifts by 0.22 along the length.
     */
    private static void drawRainbowBand(
            VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 axis,
            float innerRadius, float outerRadius, float phase, float startFade, float endFade) {
        Vec3 startInner = start.m_82549_(axis.m_82490_(innerRadius));
        Vec3 endInner = end.m_82549_(axis.m_82490_(innerRadius));
        Vec3 startOuter = start.m_82549_(axis.m_82490_(outerRadius));
        Vec3 endOuter = end.m_82549_(axis.m_82490_(outerRadius));
        int startColor = rainbowColor(phase);
        int endColor = rainbowColor(phase + 0.22F);
        glowVertexPacked(consumer, matrix, startInner, startColor, Math.round(150.0F * startFade));
        glowVertexPacked(consumer, matrix, endInner, endColor, Math.round(150.0F * endFade));
        glowVertexPacked(consumer, matrix, endOuter, endColor, 0);
        glowVertexPacked(consumer, matrix, startInner, startColor, Math.round(150.0F * startFade));
        glowVertexPacked(consumer, matrix, endOuter, endColor, 0);
        glowVertexPacked(consumer, matrix, startOuter, startColor, 0);
    }

    private static int rainbowColor(float phase) {
        // Subtracting the integer floor wraps any phase into [0,1), so phases above 1 or below 0
        // repeat the same colours.
        int packed = Mth.m_14169_(phase - Mth.m_14143_(phase), 0.52F, 1.0F);
        // Only the low 24 colour bits are kept, because alpha is supplied separately per vertex.
        return packed & 0xFFFFFF;
    }

    /**
     * Draws a camera-facing ring of 24 rainbow sectors around a star and, when burstStrength is
     * noticeable, ten seeded spikes. The push at the top must be matched by a pop on both exit
     * paths.
     */
    private void drawRainbowEmissionStar(
            VertexConsumer consumer, PoseStack poseStack, Vec3 position, float scale,
            float phase, float burstStrength, float visibility, long visualSeed) {
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
        // Rotates by the dispatcher's camera orientation, so shapes laid out in the local XY plane
        // face the viewer.
        poseStack.m_252781_(this.f_114476_.m_253208_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float inner = STAR_HALO_INNER_RADIUS * scale;
        // The ring's outer edge widens from 0.32 to 0.37 times scale as the burst grows.
        float outer = Mth.m_14179_(burstStrength, 0.32F,
                STAR_HALO_OUTER_RADIUS) * scale;
        // Ring alpha is 32 with no burst and 128 at full burst, then scaled by visibility and
        // clamped to 0..255.
        int ringAlpha = Mth.m_14045_(Math.round((32.0F + 96.0F * burstStrength) * visibility), 0, 255);
        int sectors = 24;
        for (int sector = 0; sector < sectors; sector++) {
            float angle0 = 6.2831855F * sector / sectors;
            float angle1 = 6.2831855F * (sector + 1) / sectors;
            Vec3 inner0 = flatCircle(inner, angle0);
            Vec3 inner1 = flatCircle(inner, angle1);
            Vec3 outer1 = flatCircle(outer, angle1);
            Vec3 outer0 = flatCircle(outer, angle0);
            int color0 = rainbowColor(phase + sector / (float) sectors);
            int color1 = rainbowColor(phase + (sector + 1) / (float) sectors);
            glowVertexPacked(consumer, matrix, inner0, color0, ringAlpha);
            glowVertexPacked(consumer, matrix, inner1, color1, ringAlpha);
            glowVertexPacked(consumer, matrix, outer1, color1, 0);
            glowVertexPacked(consumer, matrix, inner0, color0, ringAlpha);
            glowVertexPacked(consumer, matrix, outer1, color1, 0);
            glowVertexPacked(consumer, matrix, outer0, color0, 0);
        }
        // A burst at or below 0.005 draws no spikes, which covers the whole active phase where the
        // burst is 0; the pose still has to be popped before returning.
        if (burstStrength <= 0.005F) {
            poseStack.m_85849_();
            return;
        }
        int spikeCount = 10;
        // The seed sets a rotation for the whole spike set, so each star shows a fixed pattern
        // that does not change between frames.
        float rotation = stableUnit(visualSeed) * 6.2831855F;
        for (int index = 0; index < spikeCount; index++) {
            long spikeSeed = visualSeed + index * -7046029254386353131L;
            // Each spike may move up to ±0.36 of its 36° slot.
            float angularJitter = (stableUnit(spikeSeed) - 0.5F) * 0.72F;
            float angle = rotation + 6.2831855F * (index + angularJitter) / spikeCount;
            float halfWidth = Mth.m_14179_(stableUnit(spikeSeed ^ 0x632BE59BD9B4E019L),
                    0.018F, 0.034F) * scale;
            Vec3 direction = new Vec3(Mth.m_14089_(angle), Mth.m_14031_(angle), 0.0D);
            Vec3 perpendicular = new Vec3(-direction.f_82480_, direction.f_82479_, 0.0D);
            // Spikes start near the ring's outer edge, from 0.88 to 1.08 times it, and reach 0.85
            // to 1.15 of the spike radius, so lengths vary per spike.
            float startRadius = outer * Mth.m_14179_(stableUnit(spikeSeed ^ 0x94D049BB133111EBL), 0.88F, 1.08F);
            float endRadius = STAR_SPIKE_RADIUS * scale * Mth.m_14179_(stableUnit(spikeSeed ^ 0xD6E8FEB86659FD93L), 0.85F, 1.15F);
            Vec3 baseCenter = direction.m_82490_(startRadius);
            Vec3 left = baseCenter.m_82549_(perpendicular.m_82490_(halfWidth));
            Vec3 right = baseCenter.m_82546_(perpendicular.m_82490_(halfWidth));
            Vec3 tip = direction.m_82490_(endRadius);
            // Each spike's hue is offset from the shared phase by its own seeded amount.
            int color = rainbowColor(phase + stableUnit(spikeSeed ^ 0xA24BAED4963EE407L));
            int spikeAlpha = Mth.m_14045_(Math.round((80.0F + 55.0F
                    * stableUnit(spikeSeed ^ 0xDB4F0B9175AE2165L)) * burstStrength * visibility), 0, 255);
            // Each spike is one triangle whose base is opaque and whose tip has alpha 0, so it
            // fades outward.
            glowVertexPacked(consumer, matrix, left, color, spikeAlpha);
            glowVertexPacked(consumer, matrix, right, color, spikeAlpha);
            glowVertexPacked(consumer, matrix, tip, color, 0);
        }
        poseStack.m_85849_();
    }

    /**
     * Returns a point on a circle in the local XY plane; it is meant for use after the billboard
     * rotation.
     */
    private static Vec3 flatCircle(float radius, float angle) {
        return new Vec3(Mth.m_14089_(angle) * radius, Mth.m_14031_(angle) * radius, 0.0D);
    }

    private static long starVisualSeed(long castSeed, int index) {
        // Uses index + 1 so the first star still gets a seed different from the cast seed itself.
        return castSeed ^ ((index + 1L) * -7046029254386353131L);
    }

    /**
     * Mixes the bits with xor-shifts and multiplications, then keeps the top 24 bits divided by
     * 2^24, giving a value in [0,1). The same input always gives the same output.
     */
    private static float stableUnit(long value) {
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        value ^= value >>> 33;
        return (value >>> 40) / 16_777_216.0F;
    }

    /**
     * Easing curve for inputs in 0..1: 0 gives 0, 0.5 gives 0.5, 1 gives 1, and the slope is zero
     * at both ends.
     */
    private static float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Draws one textured, camera-facing square of half-size 0.39 × scale in white, with alpha
     * taken from visibility.
     */
    private void drawAnalyticStar(
            VertexConsumer consumer, PoseStack poseStack, Vec3 position, float scale,
            float visibility) {
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float radius = STAR_HALF_SIZE * scale;
        int alpha = Mth.m_14045_(Math.round(255.0F * visibility), 0, 255);
        // Corner order runs counter-clockwise from bottom-left, with v = 1 at the bottom so the
        // texture is upright.
        starVertex(consumer, matrix, -radius, -radius, 0.0F, 1.0F, alpha);
        starVertex(consumer, matrix, radius, -radius, 1.0F, 1.0F, alpha);
        starVertex(consumer, matrix, radius, radius, 1.0F, 0.0F, alpha);
        starVertex(consumer, matrix, -radius, radius, 0.0F, 0.0F, alpha);
        poseStack.m_85849_();
    }

    private static void starVertex(
            VertexConsumer consumer, Matrix4f matrix, float x, float y,
            float u, float v, int alpha) {
        consumer.m_252986_(matrix, x, y, 0.0F).m_7421_(u, v).m_6122_(255, 255, 255, alpha).m_5752_();
    }

    /**
     * Draws a flat, expanding ground ring split into 24 sectors. The centre is brightest, the
     * inner ring dimmer and the outer rim clear, and all of it fades once the phase passes 0.12.
     */
    private static void drawImpactDisc(
            VertexConsumer consumer, Matrix4f matrix, Vec3 position,
            int index, float phase) {
        // A per-index size variation of ±8 percent keeps neighbouring hits from looking identical.
        float variation = Mth.m_14179_(
                stableUnit(index * -7046029254386353131L), 0.92F, 1.08F);
        // At phase 0.5 the radius is (0.30 + 0.5 × 0.58) × variation = 0.59 × variation.
        float radius = Mth.m_14179_(smoothStep(phase), 0.30F, 0.88F) * variation;
        float innerRadius = radius * 0.48F;
        // At phase 0.5 this gives fade ≈ 0.60, so centre alpha is 126 and inner alpha 75.
        float fade = 1.0F - smoothStep(Mth.m_14036_((phase - 0.12F) / 0.88F, 0.0F, 1.0F));
        int centerAlpha = Mth.m_14045_(Math.round(210.0F * fade), 0, 255);
        int innerAlpha = Mth.m_14045_(Math.round(125.0F * fade), 0, 255);
        // Lifts the disc 0.018 above the contact point.
        Vec3 center = position.m_82520_(0.0D, 0.018D, 0.0D);
        int sectors = 24;
        for (int sector = 0; sector < sectors; sector++) {
            float angle0 = 6.2831855F * sector / sectors;
            float angle1 = 6.2831855F * (sector + 1) / sectors;
            Vec3 inner0 = center.m_82520_(Mth.m_14089_(angle0) * innerRadius, 0.0D,
                    Mth.m_14031_(angle0) * innerRadius);
            Vec3 inner1 = center.m_82520_(Mth.m_14089_(angle1) * innerRadius, 0.0D,
                    Mth.m_14031_(angle1) * innerRadius);
            Vec3 outer0 = center.m_82520_(Mth.m_14089_(angle0) * radius, 0.0D,
                    Mth.m_14031_(angle0) * radius);
            Vec3 outer1 = center.m_82520_(Mth.m_14089_(angle1) * radius, 0.0D,
                    Mth.m_14031_(angle1) * radius);
            // Each sector emits three triangles: the centre fan piece, then two triangles joining
            // the inner ring to the clear outer rim.
            glowVertex(consumer, matrix, center, 245, 255, 255, centerAlpha);
            glowVertex(consumer, matrix, inner0, 105, 225, 255, innerAlpha);
            glowVertex(consumer, matrix, inner1, 105, 225, 255, innerAlpha);
            glowVertex(consumer, matrix, inner0, 105, 225, 255, innerAlpha);
            glowVertex(consumer, matrix, outer0, 65, 185, 255, 0);
            glowVertex(consumer, matrix, outer1, 65, 185, 255, 0);
            glowVertex(consumer, matrix, inner0, 105, 225, 255, innerAlpha);
            glowVertex(consumer, matrix, outer1, 65, 185, 255, 0);
            glowVertex(consumer, matrix, inner1, 105, 225, 255, innerAlpha);
        }
    }

    /**
     * Draws a splash crown as a ring of 16 sectors, each with two stacked bands. It opens fully by
     * phase 0.48, then from phase 0.58 collapses slightly, widens at the top and fades to nothing
     * at phase 1.
     */
    private static void drawImpactCrown(
            VertexConsumer consumer, Matrix4f matrix, Vec3 position,
            int index, float phase) {
        long seed = (index + 1L) * -7723592293110705685L;
        float opening = smoothStep(Mth.m_14036_(phase / 0.48F, 0.0F, 1.0F));
        float collapse = smoothStep(Mth.m_14036_((phase - 0.58F) / 0.42F, 0.0F, 1.0F));
        float bottomRadius = Mth.m_14179_(opening, 0.18F, 0.42F);
        // The top flares outward by up to 0.10 while collapsing, even as the height shrinks.
        float topRadius = Mth.m_14179_(opening, 0.28F, 0.78F) + collapse * 0.10F;
        // Height reaches 0.86 when fully open and drops to 72 percent of that by the end of the
        // collapse.
        float height = Mth.m_14179_(opening, 0.08F, 0.86F) * (1.0F - collapse * 0.28F);
        float fade = 1.0F - collapse;
        int bottomAlpha = Mth.m_14045_(Math.round(190.0F * fade), 0, 255);
        int middleAlpha = Mth.m_14045_(Math.round(135.0F * fade), 0, 255);
        int topAlpha = Mth.m_14045_(Math.round(42.0F * fade), 0, 255);
        Vec3 origin = position.m_82520_(0.0D, 0.025D, 0.0D);
        int sectors = 16;
        for (int sector = 0; sector < sectors; sector++) {
            float angle0 = 6.2831855F * sector / sectors;
            float angle1 = 6.2831855F * (sector + 1) / sectors;
            float jitter0 = Mth.m_14179_(
                    stableUnit(seed + sector * 7146057691288625177L), 0.87F, 1.13F);
            // Wrapping with % sectors gives the last sector's far edge the same jitter as sector
            // 0's near edge, so the ring closes without a gap.
            float jitter1 = Mth.m_14179_(
                    stableUnit(seed + ((sector + 1L) % sectors) * 7146057691288625177L), 0.87F, 1.13F);
            Vec3 bottom0 = splashPoint(origin, angle0, bottomRadius, 0.0F);
            Vec3 bottom1 = splashPoint(origin, angle1, bottomRadius, 0.0F);
            // The middle ring sits 58 percent of the way from bottom radius to top radius and at
            // 56 percent of the height, with the same jitter as its top point.
            Vec3 middle0 = splashPoint(origin, angle0,
                    Mth.m_14179_(0.58F, bottomRadius, topRadius) * jitter0, height * 0.56F * jitter0);
            Vec3 middle1 = splashPoint(origin, angle1,
                    Mth.m_14179_(0.58F, bottomRadius, topRadius) * jitter1, height * 0.56F * jitter1);
            Vec3 top0 = splashPoint(origin, angle0, topRadius * jitter0, height * jitter0);
            Vec3 top1 = splashPoint(origin, angle1, topRadius * jitter1, height * jitter1);
            // The lower band runs from near-white at the base to light blue, and the upper band
            // fades to an alpha of 42 × fade at the rim.
            splashQuad(consumer, matrix, bottom0, bottom1, middle1, middle0,
                    238, 255, 255, bottomAlpha, 105, 225, 255, middleAlpha);
            splashQuad(consumer, matrix, middle0, middle1, top1, top0,
                    105, 225, 255, middleAlpha, 92, 185, 255, topAlpha);
        }
    }

    private static Vec3 splashPoint(Vec3 origin, float angle, float radius, float height) {
        return origin.m_82520_(Mth.m_14089_(angle) * radius, height, Mth.m_14031_(angle) * radius);
    }

    /**
     * Emits one quad as two triangles, with colours blended from the lower edge to the upper edge.
     */
    private static void splashQuad(
            VertexConsumer consumer, Matrix4f matrix, Vec3 lower0, Vec3 lower1,
            Vec3 upper1, Vec3 upper0, int lowerRed, int lowerGreen, int lowerBlue,
            int lowerAlpha, int upperRed, int upperGreen, int upperBlue, int upperAlpha) {
        glowVertex(consumer, matrix, lower0, lowerRed, lowerGreen, lowerBlue, lowerAlpha);
        glowVertex(consumer, matrix, lower1, lowerRed, lowerGreen, lowerBlue, lowerAlpha);
        glowVertex(consumer, matrix, upper1, upperRed, upperGreen, upperBlue, upperAlpha);
        glowVertex(consumer, matrix, lower0, lowerRed, lowerGreen, lowerBlue, lowerAlpha);
        glowVertex(consumer, matrix, upper1, upperRed, upperGreen, upperBlue, upperAlpha);
        glowVertex(consumer, matrix, upper0, upperRed, upperGreen, upperBlue, upperAlpha);
    }

    /**
     * Places three vertical planes at 60° steps around the hit point, with a seeded start angle
     * and size, and lowers them by 0.055. The first plane is more opaque, at 210 against 170.
     */
    private static void drawRayImpact(
            VertexConsumer consumer, Matrix4f matrix, Vec3 position, int index, float phase) {
        long seed = (index + 1L) * -2960836687051489901L;
        float scale = Mth.m_14179_(stableUnit(seed), 0.92F, 1.08F);
        float radius = 0.78F * scale;
        float height = 0.96F * scale;
        // A seeded start angle turns each hit's planes differently.
        float baseAngle = stableUnit(seed ^ 0x9E3779B97F4A7C15L) * 6.2831855F;
        for (int plane = 0; plane < 3; plane++) {
            float angle = baseAngle + plane * (float) Math.PI / 3.0F;
            Vec3 axis = new Vec3(Mth.m_14089_(angle), 0.0D, Mth.m_14031_(angle));
            float variant = stableUnit(seed + plane * 7146057691288625177L);
            int alpha = plane == 0 ? 210 : 170;
            drawImpactPlane(consumer, matrix, position.m_82520_(0.0D, -0.055D, 0.0D),
                    axis, radius, height, phase, variant, alpha);
        }
    }

    /**
     * Emits one textured quad standing upright along the axis. Instead of a colour, the vertex
     * carries the animation phase in red and a per-plane variant in green, with blue fixed at 255.
     */
    private static void drawImpactPlane(
            VertexConsumer consumer, Matrix4f matrix, Vec3 origin, Vec3 axis,
            float radius, float height, float phase, float variant, int alpha) {
        Vec3 lowerLeft = origin.m_82546_(axis.m_82490_(radius));
        Vec3 lowerRight = origin.m_82549_(axis.m_82490_(radius));
        Vec3 upperRight = lowerRight.m_82520_(0.0D, height, 0.0D);
        Vec3 upperLeft = lowerLeft.m_82520_(0.0D, height, 0.0D);
        // A phase in 0..1 becomes a byte; a phase of 0.5 becomes 128.
        int encodedPhase = Mth.m_14045_(Math.round(phase * 255.0F), 0, 255);
        // Only the fractional part of variant is encoded, so any float maps into 0..255.
        int encodedVariant = Mth.m_14045_(
                Math.round((variant - Mth.m_14143_(variant)) * 255.0F), 0, 255);
        impactVertex(consumer, matrix, lowerLeft, 0.0F, 1.0F, encodedPhase, encodedVariant, alpha);
        impactVertex(consumer, matrix, lowerRight, 1.0F, 1.0F, encodedPhase, encodedVariant, alpha);
        impactVertex(consumer, matrix, upperRight, 1.0F, 0.0F, encodedPhase, encodedVariant, alpha);
        impactVertex(consumer, matrix, upperLeft, 0.0F, 0.0F, encodedPhase, encodedVariant, alpha);
    }

    private static void impactVertex(
            VertexConsumer consumer, Matrix4f matrix, Vec3 position,
            float u, float v, int phase, int variant, int alpha) {
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_7421_(u, v).m_6122_(phase, variant, 255, Mth.m_14045_(alpha, 0, 255)).m_5752_();
    }

    /**
     * Returns two unit vectors perpendicular to the beam and to each other, used for the two
     * crossed strips; it returns null for beams shorter than 0.001.
     */
    private static Basis basis(Vec3 start, Vec3 end) {
        Vec3 direction = end.m_82546_(start);
        if (direction.m_82556_() < 1.0E-6D) return null;
        direction = direction.m_82541_();
        // Nearly vertical beams use the X axis as the reference, because crossing with Y would
        // give a near-zero vector.
        Vec3 reference = Math.abs(direction.f_82480_) > 0.9D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 first = direction.m_82537_(reference).m_82541_();
        Vec3 second = direction.m_82537_(first).m_82541_();
        return new Basis(first, second);
    }

    /**
     * Moves the start 0.05 toward the end; with length 2 that is fraction 0.025. For 0.05 or less
     * it returns end, so the beam has no length and basis() skips it.
     */
    private static Vec3 advanceRayStart(Vec3 start, Vec3 end) {
        double length = start.m_82554_(end);
        if (length <= 0.05D) return end;
        return start.m_165921_(end, 0.05D / length);
    }

    /**
     * Draws one camera-facing orb quad whose vertex colour carries the cavity direction, the
     * cavity radius and the fading alpha for the ORB render type.
     */
    private void drawPulseOrb(VertexConsumer consumer, PoseStack poseStack, VisualPulse pulse) {
        // Age is clamped to the 5-tick lifetime, so both schedules below stay within their last
        // segment.
        float age = Mth.m_14036_(pulse.age(), 0.0F, STAR_REVEAL_TICKS);
        float radius = pulse.definition().radius();
        float cavityRadius = pulseCavityRadius(age);
        int alpha;
        // Alpha holds at 255 for two ticks, eases to 232 and then to 185 over the next two, and
        // reaches 0 at tick 5.
        if (age < 2.0F) alpha = 255;
        else if (age < 3.0F) alpha = Math.round(Mth.m_14179_(age - 2.0F, 255.0F, 232.0F));
        else if (age < 4.0F) alpha = Math.round(Mth.m_14179_(age - 3.0F, 232.0F, 185.0F));
        else alpha = Math.round(Mth.m_14179_(age - 4.0F, 185.0F, 0.0F));
        float cavityAngle = pulse.definition().rotation();
        poseStack.m_85836_();
        poseStack.m_85837_(pulse.relativePosition().f_82479_, pulse.relativePosition().f_82480_, pulse.relativePosition().f_82481_);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // The cos and sin of the cavity angle are mapped from −1..1 to 0..255; an angle of 0 gives
        // red 255 and green 128.
        int encodedX = Mth.m_14045_(Math.round((Mth.m_14089_(cavityAngle) * 0.5F + 0.5F) * 255.0F), 0, 255);
        int encodedY = Mth.m_14045_(Math.round((Mth.m_14031_(cavityAngle) * 0.5F + 0.5F) * 255.0F), 0, 255);
        // A cavity radius of 0.7 becomes 179.
        int encodedCavityRadius = Mth.m_14045_(Math.round(cavityRadius * 255.0F), 0, 255);
        orbVertex(consumer, matrix, -radius, -radius, 0.0F, 1.0F, encodedX, encodedY, encodedCavityRadius, alpha);
        orbVertex(consumer, matrix, radius, -radius, 1.0F, 1.0F, encodedX, encodedY, encodedCavityRadius, alpha);
        orbVertex(consumer, matrix, radius, radius, 1.0F, 0.0F, encodedX, encodedY, encodedCavityRadius, alpha);
        orbVertex(consumer, matrix, -radius, radius, 0.0F, 0.0F, encodedX, encodedY, encodedCavityRadius, alpha);
        poseStack.m_85849_();
    }

    /**
     * Cavity stays closed for two ticks, then opens to 0.30, 0.50 and 0.70 at ticks 3, 4 and 5.
     */
    private static float pulseCavityRadius(float age) {
        if (age < 2.0F) return 0.0F;
        if (age < 3.0F) return Mth.m_14179_(age - 2.0F, 0.00F, 0.30F);
        if (age < 4.0F) return Mth.m_14179_(age - 3.0F, 0.30F, 0.50F);
        return Mth.m_14179_(age - 4.0F, 0.50F, 0.70F);
    }

    private static void orbVertex(
            VertexConsumer consumer, Matrix4f matrix, float x, float y,
            float u, float v, int encodedX, int encodedY, int encodedCavityRadius, int alpha) {
        consumer.m_252986_(matrix, x, y, 0.0F).m_7421_(u, v)
                .m_6122_(encodedX, encodedY, encodedCavityRadius, Mth.m_14045_(alpha, 0, 255)).m_5752_();
    }

    /**
     * Draws a four-pointed sparkle facing the camera from a wide flat diamond and a tall thin one,
     * each 0.18 as thick as it is long.
     */
    private void drawBillboardGlowStar(
            VertexConsumer consumer, PoseStack poseStack, Vec3 position,
            float length, int alpha) {
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        glowDiamond(consumer, matrix, length, length * 0.18F, 225, 250, 255, alpha);
        glowDiamond(consumer, matrix, length * 0.18F, length, 125, 220, 255, alpha);
        poseStack.m_85849_();
    }

    /**
     * Fans four triangles from the origin to the points of a diamond with the given half-extents.
     */
    private static void glowDiamond(
            VertexConsumer consumer, Matrix4f matrix, float horizontal, float vertical,
            int red, int green, int blue, int alpha) {
        Vec3 center = Vec3.f_82478_;
        Vec3 top = new Vec3(0.0D, vertical, 0.0D);
        Vec3 right = new Vec3(horizontal, 0.0D, 0.0D);
        Vec3 bottom = new Vec3(0.0D, -vertical, 0.0D);
        Vec3 left = new Vec3(-horizontal, 0.0D, 0.0D);
        glowTriangle(consumer, matrix, center, top, right, red, green, blue, alpha);
        glowTriangle(consumer, matrix, center, right, bottom, red, green, blue, alpha);
        glowTriangle(consumer, matrix, center, bottom, left, red, green, blue, alpha);
        glowTriangle(consumer, matrix, center, left, top, red, green, blue, alpha);
    }

    /**
     * Portal vertices carry a fixed cyan colour, the caller's alpha and a normal transformed by
     * the pose's normal matrix.
     */
    private static void portalVertex(
            VertexConsumer consumer, PoseStack.Pose pose, Vec3 position, Vec3 normal, int alpha) {
        consumer.m_252986_(pose.m_252922_(), (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_(0, 255, 255, Mth.m_14045_(alpha, 0, 255))
                .m_252939_(pose.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    private static void glowTriangle(
            VertexConsumer consumer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c,
            int red, int green, int blue, int alpha) {
        glowVertex(consumer, matrix, a, red, green, blue, alpha);
        glowVertex(consumer, matrix, b, red, green, blue, alpha);
        glowVertex(consumer, matrix, c, red, green, blue, alpha);
    }

    /**
     * Splits a 0xRRGGBB value into channels; any bits above 24 are ignored.
     */
    private static void glowVertexPacked(
            VertexConsumer consumer, Matrix4f matrix, Vec3 position, int packedColor, int alpha) {
        glowVertex(consumer, matrix, position,
                (packedColor >> 16) & 0xFF, (packedColor >> 8) & 0xFF, packedColor & 0xFF, alpha);
    }

    /**
     * Every glow vertex clamps alpha to 0..255, so callers may pass values outside that range.
     */
    private static void glowVertex(
            VertexConsumer consumer, Matrix4f matrix, Vec3 position,
            int red, int green, int blue, int alpha) {
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_(red, green, blue, Mth.m_14045_(alpha, 0, 255)).m_5752_();
    }

    /**
     * With a BufferSource this submits everything buffered for the type right away, which fixes
     * the layer order. With any other MultiBufferSource it does nothing.
     */
    private static void flush(MultiBufferSource buffers, RenderType type) {
        if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109912_(type);
    }

    /**
     * Visibility test against a box of the field radius plus 2 horizontally, reaching 32 below the
     * entity and 8 above it, so beams and ground effects below the entity are not culled.
     */
    @Override
    public boolean m_5523_(StellarGuidanceController entity, Frustum frustum,
                           double cameraX, double cameraY, double cameraZ) {
        float radius = entity.getFieldRadius() + 2.0F;
        AABB field = new AABB(entity.m_20185_() - radius, entity.m_20186_() - 32.0D,
                entity.m_20189_() - radius, entity.m_20185_() + radius,
                entity.m_20186_() + 8.0D, entity.m_20189_() + radius);
        return frustum.m_113029_(field);
    }

    /**
     * Texture reported to the base renderer; none of the layers above binds it directly.
     */
    @Override
    public ResourceLocation m_5478_(StellarGuidanceController entity) {
        return DUMMY;
    }

    /**
     * Two unit vectors perpendicular to a beam direction and to each other.
     */
    private record Basis(Vec3 first, Vec3 second) {}
    /**
     * A pulse ready to draw: its definition, its ground position relative to the entity, and its
     * age in ticks since impact.
     */
    private record VisualPulse(
            StellarGuidanceGeometry.PulseDefinition definition,
            Vec3 relativePosition,
            float age
    ) {}
}
