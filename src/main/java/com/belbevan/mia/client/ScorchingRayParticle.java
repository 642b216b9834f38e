/*
 * Draws a client-side fiery ray effect in one of four forms chosen by Kind. MAIN and WAVELET draw
 * six twisting ribbon strands from start to end, RING draws an expanding band around the caster,
 * and BURST draws a sphere of glowing streaks. The provider routes every spawn through create,
 * which keeps weak references to live rays in a static map keyed by level, pulse tick and
 * endpoints, so a repeated wavelet spawn extends an existing ray instead of adding a particle.
 * Tick advances age, ends the particle at its lifetime and drops finished wavelets, and rendering
 * samples those wavelets to widen and brighten the strands. Both render types use additive
 * blending with depth writes off.
 */
package com.belbevan.mia.client;

import com.mna.api.particles.MAParticleType;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ScorchingRayParticle extends Particle {
    /**
     * Bound only by the glow render type, for the BURST streak quads.
     */
    private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("mna", "textures/particle/glow.png");
    private static final ParticleRenderType GEOMETRY_RENDER_TYPE = geometryRenderType();
    private static final ParticleRenderType GLOW_RENDER_TYPE = glowRenderType();

    /**
     * Strands per ray; rotatedBasis turns each one by 30 degrees more than the last.
     */
    private static final int MAIN_LINE_COUNT = 6;
    /**
     * Segments per strand, so each strand has 41 sample points from start to end.
     */
    private static final int MAIN_SEGMENT_COUNT = 40;
    /**
     * Half-length of a wavelet bump in ray progress units, where 0 is the start and 1 is the end,
     * so one bump covers 0.18 of the ray.
     */
    private static final double WAVELET_HALF_LENGTH = 0.09D;
    private static final int RING_SEGMENT_COUNT = 32;
    /**
     * Eight latitude bands of eight directions each, built in the constructor.
     */
    private static final int BURST_PARTICLE_COUNT = 64;
    /**
     * Used when the type has no color; the shifts in the constructor give red 255, green 179 and
     * blue 71.
     */
    private static final int DEFAULT_COLOR = 0xFFFFB347;
    // Live rays keyed by level, pulse tick and endpoints, so later wavelets reuse the existing ray.
    private static final Map<RayKey, WeakReference<ScorchingRayParticle>> ACTIVE_RAYS = new HashMap<>();
    /**
     * The type's gravity value is reused as caster height, clamped to at least 0.5; this is the
     * fallback when no gravity is set.
     */
    private static final float DEFAULT_CASTER_HEIGHT = 1.8F;

    private final Kind kind;
    private final Vec3 start;
    private final Vec3 end;
    private final float casterHeight;
    private final float width;
    private final int red;
    private final int green;
    private final int blue;
    private final long seed;
    /**
     * Ages at which each wavelet was launched, oldest first; tick removes entries from the front
     * once they are emissionLifetime old.
     */
    private final ArrayDeque<Integer> waveletStarts = new ArrayDeque<>();
    /**
     * Only RING reads this; other kinds keep the up vector.
     */
    private final Vec3 ringNormal;
    private final Vec3[] burstDirections;
    private final float[] burstScales;
    /**
     * Ticks one wavelet takes to travel the ray, and the lifetime granted after each launch.
     */
    private final int emissionLifetime;
    /**
     * Age of the latest wavelet; it stays 0 for a MAIN ray, so the body fade counts from spawn.
     */
    private int lastEmission;

    private ScorchingRayParticle(ClientLevel level, Vec3 start, Vec3 target, MAParticleType type, Kind kind) {
        super(level, start.f_82479_, start.f_82480_, start.f_82481_);
        this.kind = kind;
        this.start = start;
        // BURST and RING collapse end onto start, so target then serves only as the ring normal.
        this.end = kind == Kind.BURST || kind == Kind.RING ? start : target;
        this.casterHeight = type.getGravity() == null
            ? DEFAULT_CASTER_HEIGHT
            : Math.max(0.5F, type.getGravity().value());
        // Scale becomes width, at least 0.05, with 0.2 when unset.
        this.width = type.getScale() == null ? 0.2F : Math.max(0.05F, type.getScale().value());
        int color = type.getColor() == null ? DEFAULT_COLOR : type.getColor().getColor();
        this.red = (color >>> 16) & 255;
        this.green = (color >>> 8) & 255;
        this.blue = color & 255;
        // Depends on pulse tick and endpoints, so the same ray yields the same shape every frame.
        this.seed = seedFor(type, this.start, this.end);
        // A near-zero target would not normalize, so it falls back to the up vector.
        this.ringNormal = kind == Kind.RING && target.m_82556_() > 0.000001D ? target.m_82541_() : new Vec3(0, 1, 0);
        // Without a life value, BURST lasts 20 ticks and other kinds 8.
        this.emissionLifetime = type.getLife() == null ? (kind == Kind.BURST ? 20 : 8) : Math.max(1, type.getLife().value());
        this.f_107225_ = emissionLifetime;
        // Clears the base particle's physics flag so the base particle's movement does not collide
        // with blocks.
        this.f_107219_ = false;

        if (kind == Kind.BURST) {
            Random random = new Random(seed);
            this.burstDirections = new Vec3[BURST_PARTICLE_COUNT];
            this.burstScales = new float[BURST_PARTICLE_COUNT];
            // A seeded random turn of the whole sphere, so bursts with different seeds point their
            // streaks differently.
            double rotation = random.nextDouble() * Math.PI * 2.0D;
            // Eight latitude bands of eight directions each; odd bands are offset by half a step.
            for (int i = 0; i < BURST_PARTICLE_COUNT; i++) {
                int band = i / 8;
                int column = i % 8;
                // Band centers run from 1 - 2*0.5/8 = 0.875 for band 0 down to -0.875 for band 7,
                // and ring = sqrt(1 - y*y) keeps each direction at unit length.
                double y = 1.0D - 2.0D * (band + 0.5D) / 8.0D;
                double ring = Math.sqrt(1.0D - y * y);
                double angle = rotation + column * Math.PI * 2.0D / 8.0D + ((band & 1) == 0 ? 0.0D : Math.PI / 8.0D);
                this.burstDirections[i] = new Vec3(Math.cos(angle) * ring, y, Math.sin(angle) * ring);
                // Per-streak scale in [0.75, 1.25), applied to both travel distance and quad size.
                this.burstScales[i] = 0.75F + random.nextFloat() * 0.5F;
            }
        } else {
            this.burstDirections = null;
            this.burstScales = null;
        }
    }

    /**
     * The velocity arguments carry the target point, or the normal for RING.
     */
    public static ParticleProvider<MAParticleType> provider(Kind kind) {
        return (type, level, x, y, z, xd, yd, zd) ->
            create(level, new Vec3(x, y, z), new Vec3(xd, yd, zd), type, kind);
    }

    private static Particle create(ClientLevel level, Vec3 start, Vec3 target, MAParticleType type, Kind kind) {
        // BURST and RING always become standalone particles and are never registered in
        // ACTIVE_RAYS.
        if (kind != Kind.MAIN && kind != Kind.WAVELET) {
            return new ScorchingRayParticle(level, start, target, type, kind);
        }

        // Without life padding there is no key, so the ray can neither absorb later wavelets nor
        // be found by them.
        RayKey key = type.getLifePadding() == null
            ? null
            : new RayKey(level, type.getLifePadding().value(), start, target);
        if (kind == Kind.WAVELET && key != null) {
            WeakReference<ScorchingRayParticle> reference = ACTIVE_RAYS.get(key);
            ScorchingRayParticle ray = reference == null ? null : reference.get();
            // Only a ray that is still alive takes the wavelet; create then returns null instead
            // of a new particle.
            if (ray != null && ray.m_107276_()) {
                ray.launchWavelet();
                return null;
            }
        }

        ScorchingRayParticle ray = new ScorchingRayParticle(level, start, target, type, kind);
        // A fresh WAVELET ray launches its first pulse at age 0.
        if (kind == Kind.WAVELET) {
            ray.launchWavelet();
        }
        if (key != null) {
            // Replaces any earlier entry with the same key; the weak reference keeps the map from
            // holding a removed particle in memory.
            ACTIVE_RAYS.put(key, new WeakReference<>(ray));
        }
        return ray;
    }

    /**
     * Drops entries from other levels, entries whose particle was collected, and rays no longer
     * alive.
     */
    static void pruneRays(ClientLevel level) {
        ACTIVE_RAYS.entrySet().removeIf(entry -> {
            ScorchingRayParticle ray = entry.getValue().get();
            return entry.getKey().level() != level || ray == null || !ray.m_107276_();
        });
    }

    /**
     * Extends lifetime to emissionLifetime past the current age; for example, at age 5 with a
     * lifetime of 8 the ray now ends at 13.
     */
    private void launchWavelet() {
        waveletStarts.addLast(f_107224_);
        lastEmission = f_107224_;
        f_107225_ = f_107224_ + emissionLifetime;
    }

    @Override
    public void m_5989_() {
        // Age rises before the lifetime check, so a lifetime of 8 removes the particle on its
        // eighth tick.
        f_107224_++;
        if (f_107224_ >= f_107225_) {
            m_107274_();
        }
        // A wavelet started at age 3 with lifetime 8 is dropped at age 11, when its bump has
        // reached the far end.
        while (!waveletStarts.isEmpty() && f_107224_ - waveletStarts.peekFirst() >= emissionLifetime) {
            waveletStarts.removeFirst();
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        // Only BURST needs the textured glow setup.
        return kind == Kind.BURST ? GLOW_RENDER_TYPE : GEOMETRY_RENDER_TYPE;
    }

    @Override
    public void m_5744_(VertexConsumer consumer, Camera camera, float partialTick) {
        if (kind == Kind.BURST) {
            renderBurst(consumer, camera, partialTick);
            return;
        }
        if (kind == Kind.RING) {
            renderRing(consumer, camera, partialTick);
            return;
        }

        Vec3 cameraPos = camera.m_90583_();
        Vec3 rawAxis = end.m_82546_(start);
        double length = rawAxis.m_82553_();
        // A ray shorter than 0.001 has no usable axis to normalize, so nothing is drawn.
        if (length < 0.001D) {
            return;
        }

        Vec3 axis = rawAxis.m_82490_(1.0D / length);
        Vec3[] basis = perpendicularBasis(axis);
        // Adding partialTick to age makes wavelets move smoothly between ticks.
        renderRayBody(consumer, cameraPos, basis, length, f_107224_ + partialTick);
    }

    private void renderRing(VertexConsumer consumer, Camera camera, float partialTick) {
        Vec3 cameraPos = camera.m_90583_();
        // The ring lies in the plane perpendicular to ringNormal.
        Vec3[] basis = perpendicularBasis(ringNormal);
        renderExpansionRing(consumer, cameraPos, basis, fade(partialTick), partialTick);
    }

    private void renderRayBody(VertexConsumer consumer, Vec3 cameraPos, Vec3[] basis, double length, float renderAge) {
        // The body fades out over the last 28 percent of the time since the latest wavelet; with a
        // lifetime of 8 it starts dimming 5.76 ticks after the latest wavelet and reaches zero at
        // 8.
        float fade = 1.0F - smoothstep(0.72F, 1.0F, (renderAge - lastEmission) / emissionLifetime);
        // Width 0.2 gives 0.02; the result is clamped to [0.012, 0.028].
        float ribbonHalfWidth = Math.max(0.012F, Math.min(0.028F, width * 0.1F));

        float[] wavelets = sampleWavelets(renderAge);
        Vec3[] centerPoints = new Vec3[MAIN_SEGMENT_COUNT + 1];
        float[] spread = new float[MAIN_SEGMENT_COUNT + 1];
        // The center-line wiggle is capped by both caster height and ray length; height 1.8 and
        // length 10 give min(0.036, 0.1) = 0.036.
        double fanAmount = Math.min(casterHeight * 0.02D, length * 0.01D);
        double fanPhase = (seed * 0.00000011D) % (Math.PI * 2.0D);
        for (int sample = 0; sample <= MAIN_SEGMENT_COUNT; sample++) {
            float progress = sample / (float) MAIN_SEGMENT_COUNT;
            // Spread is 0 at the start, reaches 1 by 8 percent, then falls to 0.5 at the tip, so
            // strands open from a point and half converge at the target.
            float open = smoothstep(0.0F, 0.08F, progress);
            float converge = smoothstep(0.88F, 1.0F, progress);
            spread[sample] = open * (1.0F - converge * 0.5F);
            double offset = Math.sin(progress * Math.PI * 1.7D + fanPhase)
                * fanAmount
                * open
                * (1.0F - converge);
            // The sideways offset is multiplied by open and (1 - converge), so it is zero at both
            // ends and the center line still meets start and end.
            centerPoints[sample] = start.m_165921_(end, progress).m_82549_(basis[0].m_82490_(offset));
        }

        // Reused by every strand; each strand overwrites all 41 entries before reading them.
        Vec3[] linePoints = new Vec3[MAIN_SEGMENT_COUNT + 1];
        for (int i = 0; i < MAIN_LINE_COUNT; i++) {
            double lineAmplitude = lineAmplitude(i, length);
            Vec3[] lineBasis = rotatedBasis(basis, i);
            double phase = (seed * 0.00000017D + i * 1.618D) % (Math.PI * 2.0D);

            for (int sample = 0; sample <= MAIN_SEGMENT_COUNT; sample++) {
                double progress = sample / (double) MAIN_SEGMENT_COUNT;
                linePoints[sample] = centerPoints[sample].m_82549_(strandOffset(
                    progress,
                    phase,
                    lineBasis,
                    lineAmplitude * spread[sample] * (1.0D + 0.35D * wavelets[sample])
                ));
            }

            RibbonSample previous = null;
            Vec3 previousSide = null;
            for (int sample = 0; sample <= MAIN_SEGMENT_COUNT; sample++) {
                Vec3 point = linePoints[sample];
                // A central difference gives the tangent; the first and last samples use one-sided
                // differences because the indexes are clamped.
                Vec3 before = linePoints[Math.max(0, sample - 1)];
                Vec3 after = linePoints[Math.min(MAIN_SEGMENT_COUNT, sample + 1)];
                Vec3 tangent = after.m_82546_(before);
                tangent = tangent.m_82490_(1.0D / tangent.m_82553_());
                // The side vector faces the camera, so each flat ribbon is seen face-on.
                Vec3 side = ribbonSide(tangent, cameraPos.m_82546_(point), previousSide);

                float wavelet = wavelets[sample];
                float progress = sample / (float) MAIN_SEGMENT_COUNT;
                // Over the last 8 percent the ribbon narrows by up to 20 percent, and over the
                // last 12 percent it fades to transparent.
                float widthTaper = 1.0F - 0.2F * smoothstep(0.92F, 1.0F, progress);
                float tipFade = 1.0F - smoothstep(0.88F, 1.0F, progress);
                Vec3 offset = side.m_82490_(ribbonHalfWidth * widthTaper * (1.0F + 0.6F * wavelet));
                // Strand color comes from the strand index and wavelet, not the type's color:
                // strand 0 with no wavelet gets green 88 and blue 18, and at a full wavelet green
                // 160 and blue 54.
                int strandGreen = 88 + i % 3 * 10 + Math.round(72.0F * wavelet);
                int strandBlue = 18 + i % 3 * 6 + Math.round(36.0F * wavelet);
                // For example, strand 0 at full fade with no wavelet gets round(255 * 0.44) = 112.
                int alpha = Math.round(255.0F * fade * tipFade * (0.44F + i % 3 * 0.04F + 0.40F * wavelet));
                RibbonSample current = new RibbonSample(
                    point.m_82546_(offset),
                    point,
                    point.m_82549_(offset),
                    strandGreen,
                    strandBlue,
                    alpha
                );
                // The first sample only seeds previous; each later sample closes one span.
                if (previous != null) {
                    drawRibbonSpan(consumer, cameraPos, previous, current);
                }
                previous = current;
                previousSide = side;
            }
        }
    }

    /**
     * Each wavelet is a bump centered at feedProgress, which runs from 0 to 1 over
     * emissionLifetime; at position 0.5 with feedProgress 0.5 the distance is 0 and the profile 1,
     * while at 0.545 the distance is 0.5, the profile 0.75 and its square 0.5625.
     */
    private float[] sampleWavelets(float renderAge) {
        float[] result = new float[MAIN_SEGMENT_COUNT + 1];
        for (int cameFrom : waveletStarts) {
            float feedProgress = (renderAge - cameFrom) / emissionLifetime;
            float fade = 1.0F - smoothstep(0.75F, 1.0F, feedProgress);
            for (int sample = 0; sample <= MAIN_SEGMENT_COUNT; sample++) {
                double position = sample / (double) MAIN_SEGMENT_COUNT;
                double distance = (position - feedProgress) / WAVELET_HALF_LENGTH;
                double profile = Math.max(0.0D, 1.0D - distance * distance);
                // Blending as result + (1 - result) * v keeps overlapping wavelets at or below 1.
                result[sample] = (float) (result[sample] + (1.0F - result[sample]) * fade * profile * profile);
            }
        }
        return result;
    }

    private void renderExpansionRing(VertexConsumer consumer, Vec3 cameraPos, Vec3[] basis, float alpha,
                                     float partialTick) {
        // Progress here spans the whole lifetime, not the time since the latest wavelet.
        float progress = Math.min(1.0F, (f_107224_ + partialTick) / f_107225_);
        float expansion = smoothstep(0.0F, 0.8F, progress);
        float sizeFade = 1.0F - 0.8F * smoothstep(0.15F, 1.0F, expansion);
        // Fades in over the first 18 percent, fades out after 65 percent, and dims further as the
        // ring grows.
        float fade = smoothstep(0.0F, 0.18F, progress)
            * (1.0F - smoothstep(0.65F, 1.0F, progress))
            * alpha * sizeFade;
        if (fade <= 0.001F) {
            return;
        }

        // The radius grows from 0.25 to 0.5 caster heights, so height 1.8 gives 0.45 to 0.9, with
        // a band half-width of 0.045.
        double ringRadius = casterHeight * (0.25D + 0.25D * expansion);
        double halfRingWidth = casterHeight * 0.025D;
        // Each of the 32 segments draws a wide faint band and then a bright band 35 percent as
        // wide over it.
        for (int i = 0; i < RING_SEGMENT_COUNT; i++) {
            double angle1 = i * Math.PI * 2.0D / RING_SEGMENT_COUNT;
            double angle2 = (i + 1) * Math.PI * 2.0D / RING_SEGMENT_COUNT;
            Vec3 inner1 = ringPoint(ringRadius - halfRingWidth, angle1, basis);
            Vec3 outer1 = ringPoint(ringRadius + halfRingWidth, angle1, basis);
            Vec3 outer2 = ringPoint(ringRadius + halfRingWidth, angle2, basis);
            Vec3 inner2 = ringPoint(ringRadius - halfRingWidth, angle2, basis);
            Vec3 caster = start;
            // colorAlpha keeps both values at least 1.
            int outerAlpha = colorAlpha(fade * 0.45F);
            int innerAlpha = colorAlpha(fade * 0.95F);
            drawQuad(
                consumer,
                cameraPos,
                caster.m_82549_(inner1),
                caster.m_82549_(outer1),
                caster.m_82549_(outer2),
                caster.m_82549_(inner2),
                red,
                green,
                blue,
                outerAlpha
            );

            Vec3 inner1Narrow = ringPoint(ringRadius - halfRingWidth * 0.35D, angle1, basis);
            Vec3 outer1Narrow = ringPoint(ringRadius + halfRingWidth * 0.35D, angle1, basis);
            Vec3 outer2Narrow = ringPoint(ringRadius + halfRingWidth * 0.35D, angle2, basis);
            Vec3 inner2Narrow = ringPoint(ringRadius - halfRingWidth * 0.35D, angle2, basis);
            drawQuad(
                consumer,
                cameraPos,
                caster.m_82549_(inner1Narrow),
                caster.m_82549_(outer1Narrow),
                caster.m_82549_(outer2Narrow),
                caster.m_82549_(inner2Narrow),
                red,
                green,
                blue,
                innerAlpha
            );
        }
    }

    private void renderBurst(VertexConsumer consumer, Camera camera, float partialTick) {
        Vec3 cameraPos = camera.m_90583_();
        float progress = Math.min(1.0F, (f_107224_ + partialTick) / f_107225_);
        // Fades in over the first 12 percent and out after 65 percent.
        float fade = smoothstep(0.0F, 0.12F, progress) * (1.0F - smoothstep(0.65F, 1.0F, progress));
        if (fade <= 0.001F) {
            return;
        }

        // Streaks travel out to 1.2 caster heights, scaled per streak by burstScales.
        float travel = casterHeight * 1.2F * smoothstep(0.0F, 0.92F, progress);
        for (int i = 0; i < burstDirections.length; i++) {
            Vec3 direction = burstDirections[i];
            Vec3 particle = start.m_82549_(direction.m_82490_(travel * burstScales[i]));
            float quadSize = casterHeight * (0.025F + 0.018F * burstScales[i]);
            drawGlow(consumer, cameraPos, particle, quadSize, colorAlpha(fade * 0.86F), direction);
        }
    }

    /**
     * Two sines with different frequencies on perpendicular axes make each strand twist in a
     * spiral rather than bend in one plane.
     */
    private static Vec3 strandOffset(double progress, double phase, Vec3[] basis, double amplitude) {
        double bendA = Math.sin(progress * Math.PI * 1.35D + phase) * amplitude;
        double bendB = Math.sin(progress * Math.PI * 2.15D + phase * 1.7D) * amplitude * 0.72D;
        return basis[0].m_82490_(bendA).m_82549_(basis[1].m_82490_(bendB));
    }

    /**
     * Strand 0 with height 1.8 and length 10 gives min(0.0918, 0.21) * 0.82, about 0.075; each
     * later strand swings 0.045 times the cap wider.
     */
    private double lineAmplitude(int index, double length) {
        double strandSpread = (0.82D + index * 0.045D);
        return Math.min(casterHeight * 0.051D, length * 0.021D) * strandSpread;
    }

    private Vec3[] rotatedBasis(Vec3[] basis, int index) {
        // The six strands sit at 0 to 150 degrees, plus a shared turn from the seed.
        double angle = (seed * 0.00000011D + index * Math.PI / 6.0D) % (Math.PI * 2.0D);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Rotating both vectors in their plane keeps them perpendicular unit vectors.
        Vec3 a = basis[0].m_82490_(cos).m_82549_(basis[1].m_82490_(sin));
        Vec3 b = basis[1].m_82490_(cos).m_82546_(basis[0].m_82490_(sin));
        return new Vec3[] { a, b };
    }

    private static Vec3 ringPoint(double radius, double angle, Vec3[] basis) {
        return basis[0].m_82490_(Math.cos(angle) * radius).m_82549_(basis[1].m_82490_(Math.sin(angle) * radius));
    }

    private static Vec3[] perpendicularBasis(Vec3 axis) {
        // The reference is switched when the axis is nearly vertical, so the cross product never
        // collapses toward zero.
        Vec3 reference = Math.abs(axis.f_82480_) < 0.9D ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // The first vector is axis × reference and the second is first × axis, giving two unit
        // vectors perpendicular to the axis and to each other.
        Vec3 first = axis.m_82537_(reference).m_82541_();
        Vec3 second = first.m_82537_(axis).m_82541_();
        return new Vec3[] { first, second };
    }

    /**
     * If the view is parallel to the tangent, the previous side is projected off the tangent;
     * failing that, any perpendicular is used. The sign is then flipped to agree with the previous
     * side, so the ribbon does not twist over half a turn.
     */
    private static Vec3 ribbonSide(Vec3 tangent, Vec3 viewDirection, Vec3 previousSide) {
        Vec3 side = tangent.m_82537_(viewDirection.m_82541_());
        if (side.m_82556_() < 0.000001D && previousSide != null) {
            side = previousSide.m_82546_(tangent.m_82490_(previousSide.m_82526_(tangent)));
        }
        if (side.m_82556_() < 0.000001D) {
            side = perpendicularBasis(tangent)[0];
        }
        side = side.m_82490_(1.0D / side.m_82553_());
        if (previousSide != null && side.m_82526_(previousSide) < 0.0D) {
            side = side.m_82490_(-1.0D);
        }
        return side;
    }

    /**
     * Red is fixed at 255, and positions are made camera-relative in putVertex.
     */
    private static void drawRibbonSpan(VertexConsumer consumer, Vec3 cameraPos,
                                       RibbonSample first, RibbonSample second) {
        // Two quads per span: alpha runs from the center line out to zero at both edges,
        // giving each ribbon a crisp core and soft rim.
        putVertex(consumer, cameraPos, first.left(), 255, first.green(), first.blue(), 0);
        putVertex(consumer, cameraPos, second.left(), 255, second.green(), second.blue(), 0);
        putVertex(consumer, cameraPos, second.center(), 255, second.green(), second.blue(), second.alpha());
        putVertex(consumer, cameraPos, first.center(), 255, first.green(), first.blue(), first.alpha());

        putVertex(consumer, cameraPos, first.center(), 255, first.green(), first.blue(), first.alpha());
        putVertex(consumer, cameraPos, second.center(), 255, second.green(), second.blue(), second.alpha());
        putVertex(consumer, cameraPos, second.right(), 255, second.green(), second.blue(), 0);
        putVertex(consumer, cameraPos, first.right(), 255, first.green(), first.blue(), 0);
    }

    /**
     * Vertices go out in the given order, which must wind around the quad for the QUADS mode set
     * by the render type.
     */
    private static void drawQuad(VertexConsumer consumer, Vec3 cameraPos, Vec3 v1, Vec3 v2, Vec3 v3, Vec3 v4,
                                 int red, int green, int blue, int alpha) {
        putVertex(consumer, cameraPos, v1, red, green, blue, alpha);
        putVertex(consumer, cameraPos, v2, red, green, blue, alpha);
        putVertex(consumer, cameraPos, v3, red, green, blue, alpha);
        putVertex(consumer, cameraPos, v4, red, green, blue, alpha);
    }

    private static void drawGlow(VertexConsumer consumer, Vec3 cameraPos, Vec3 center, float size, int alpha,
                                 Vec3 travelDirection) {
        // This is the camera-relative center, the base for all four corners.
        Vec3 toCamera = center.m_82546_(cameraPos);
        Vec3 viewDirection = cameraPos.m_82546_(center);
        // Crossing travel with the view gives a width that faces the viewer; the world axes are
        // fallbacks when travel lines up with the view.
        Vec3 elongation = travelDirection.m_82537_(viewDirection);
        if (elongation.m_82556_() < 0.000001D) {
            elongation = travelDirection.m_82537_(new Vec3(0, 1, 0));
            if (elongation.m_82556_() < 0.000001D) {
                elongation = travelDirection.m_82537_(new Vec3(1, 0, 0));
            }
        }
        elongation = elongation.m_82541_().m_82490_(size * 0.55D);
        // The quad is 4 sizes long along the travel and 1.1 sizes wide.
        Vec3 travel = travelDirection.m_82490_(size * 2.0D);
        Vec3 v1 = toCamera.m_82546_(travel).m_82546_(elongation);
        Vec3 v2 = toCamera.m_82546_(travel).m_82549_(elongation);
        Vec3 v3 = toCamera.m_82549_(travel).m_82549_(elongation);
        Vec3 v4 = toCamera.m_82549_(travel).m_82546_(elongation);
        // Each corner takes a texture corner, and the v3 corner is tinted brighter than the other
        // three.
        consumer.m_5483_(v1.f_82479_, v1.f_82480_, v1.f_82481_).m_7421_(0.0F, 1.0F).m_6122_(255, 145, 35, alpha)
            .m_85969_(15728880).m_5752_();
        consumer.m_5483_(v2.f_82479_, v2.f_82480_, v2.f_82481_).m_7421_(0.0F, 0.0F).m_6122_(255, 145, 35, alpha)
            .m_85969_(15728880).m_5752_();
        consumer.m_5483_(v3.f_82479_, v3.f_82480_, v3.f_82481_).m_7421_(1.0F, 0.0F).m_6122_(255, 205, 95, alpha)
            .m_85969_(15728880).m_5752_();
        consumer.m_5483_(v4.f_82479_, v4.f_82480_, v4.f_82481_).m_7421_(1.0F, 1.0F).m_6122_(255, 145, 35, alpha)
            .m_85969_(15728880).m_5752_();
    }

    private static void putVertex(VertexConsumer consumer, Vec3 cameraPos, Vec3 worldPos,
                                  int red, int green, int blue, int alpha) {
        // The vertex is written relative to the camera.
        Vec3 p = worldPos.m_82546_(cameraPos);
        consumer.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_).m_6122_(red, green, blue, alpha).m_5752_();
    }

    private int colorAlpha(float fade) {
        // Clamped to [1, 255], so even a near-zero fade draws a faint vertex.
        return Math.max(1, Math.min(255, Math.round(255.0F * fade)));
    }

    /**
     * The fade used for the ring: full until 72 percent of lifetime, then easing to zero.
     */
    private float fade(float partialTick) {
        float progress = Math.min(1.0F, (f_107224_ + partialTick) / f_107225_);
        return 1.0F - smoothstep(0.72F, 1.0F, progress);
    }

    /**
     * Hermite smoothstep with clamping; with edges 0.72 and 1, a value of 0.86 gives delta 0.5 and
     * result 0.5.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float delta = Math.max(0.0F, Math.min(1.0F, (value - edge0) / (edge1 - edge0)));
        return delta * delta * (3.0F - 2.0F * delta);
    }

    /**
     * Hashes the pulse tick and the six coordinate bit patterns with multiplier 31, so different
     * endpoints or pulses give different shapes.
     */
    private static long seedFor(MAParticleType type, Vec3 start, Vec3 end) {
        long result = type.getLifePadding() == null ? 0L : type.getLifePadding().value();
        result = 31L * result + Double.doubleToLongBits(start.f_82479_);
        result = 31L * result + Double.doubleToLongBits(start.f_82480_);
        result = 31L * result + Double.doubleToLongBits(start.f_82481_);
        result = 31L * result + Double.doubleToLongBits(end.f_82479_);
        result = 31L * result + Double.doubleToLongBits(end.f_82480_);
        return 31L * result + Double.doubleToLongBits(end.f_82481_);
    }

    /**
     * Additive blending (SRC_ALPHA, ONE) with depth test on and depth writes off lets overlapping
     * strands brighten each other without hiding one another. Culling is off so ribbons show from
     * both sides, and the vertex format must match what putVertex writes.
     */
    private static ParticleRenderType geometryRenderType() {
        return new ParticleRenderType() {
            @Override
            public void m_6505_(BufferBuilder builder, TextureManager textureManager) {
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA.value,
                    GlStateManager.DestFactor.ONE.value);
                RenderSystem.disableCull();
                RenderSystem.setShader(GameRenderer::m_172811_);
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            }

            @Override
            public void m_6294_(Tesselator tesselator) {
                tesselator.m_85914_();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableBlend();
                RenderSystem.depthMask(true);
                RenderSystem.enableCull();
                RenderSystem.enableDepthTest();
            }

            @Override
            public String toString() {
                return "MIA_SCORCHING_RAY_GEOMETRY";
            }
        };
    }

    /**
     * Uses the same blend and depth state as the geometry type, but binds GLOW_TEXTURE with a
     * textured format matching drawGlow's position, UV, color and light writes.
     */
    private static ParticleRenderType glowRenderType() {
        return new ParticleRenderType() {
            @Override
            public void m_6505_(BufferBuilder builder, TextureManager textureManager) {
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA.value,
                    GlStateManager.DestFactor.ONE.value);
                RenderSystem.disableCull();
                RenderSystem.setShader(GameRenderer::m_172829_);
                RenderSystem.setShaderTexture(0, GLOW_TEXTURE);
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
            }

            @Override
            public void m_6294_(Tesselator tesselator) {
                tesselator.m_85914_();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableBlend();
                RenderSystem.depthMask(true);
                RenderSystem.enableCull();
                RenderSystem.enableDepthTest();
            }

            @Override
            public String toString() {
                return "MIA_SCORCHING_RAY_GLOW_BURST";
            }
        };
    }

    /**
     * MAIN and WAVELET share the ribbon path and ACTIVE_RAYS; BURST and RING each have their own
     * drawing.
     */
    public enum Kind {
        MAIN,
        WAVELET,
        BURST,
        RING
    }

    /**
     * Record equality means a wavelet matches a ray only when level, pulse tick and both endpoints
     * are equal.
     */
    private record RayKey(ClientLevel level, int pulseTick, Vec3 start, Vec3 end) {}

    /**
     * Left and right are the ribbon edges at zero alpha; center carries the sample's alpha.
     */
    private record RibbonSample(Vec3 left, Vec3 center, Vec3 right, int green, int blue, int alpha) {}
}
