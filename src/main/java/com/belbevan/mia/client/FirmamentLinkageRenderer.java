/*
 * Draws a client-side sky-and-column field effect around each player whose linkage state arrives
 * by packet. update keeps one FieldVisual per caster UUID in a shared concurrent map, and an
 * inactive packet only marks that entry as closing. onRenderLevel stores the view matrices at the
 * sky stage, then at the end of the level stage ages every field, drops finished ones and calls
 * renderField for casters within range. renderField layers ring, aperture, column, ground pool,
 * aurora and affinity waves, each timed off ticks since activation. All geometry goes through
 * small triangle and quad helpers into a private buffer set that is flushed once per frame.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.network.FirmamentLinkageStateS2CPacket;
import com.belbevan.mia.spell.council.FirmamentLinkageService;
import com.mna.api.affinity.Affinity;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FirmamentLinkageRenderer {
    /**
     * Written by update and read, changed and pruned by onRenderLevel. An active packet for the
     * same caster replaces the whole entry. A concurrent map lets the render loop remove entries
     * while it iterates over them.
     */
    private static final Map<UUID, FieldVisual> FIELDS = new ConcurrentHashMap<>();

    /**
     * Overwritten in place every AFTER_SKY stage rather than reallocated. They are only used while
     * hasCleanView is true and cleanViewLevel matches the current level.
     */
    private static final Matrix4f CLEAN_VIEW_POSE = new Matrix4f();
    private static final Matrix3f CLEAN_VIEW_NORMAL = new Matrix3f();

    /**
     * Kept squared so it can be compared with a squared distance without a square root: 96 × 96 =
     * 9216, so casters more than 96 blocks from the camera are skipped.
     */
    private static final double OBSERVER_RANGE_SQR = 96.0 * 96.0;

    /**
     * Ticks after activation over which the whole field eases in; visible reaches its full value
     * at age 20.
     */
    private static final float ENTRY_TICKS = 20.0F;

    /**
     * Ticks from closeGameTime until closing reaches 1, at which point the entry is removed from
     * FIELDS.
     */
    private static final float EXIT_TICKS = 16.0F;

    /**
     * Affinity waves fade out within the first 3 of the 16 closing ticks, well before the rest of
     * the field.
     */
    private static final float WAVE_EXIT_TICKS = 3.0F;

    /**
     * Dedicated builders, one per render type this class draws with, flushed explicitly at the end
     * of onRenderLevel. A render type not listed in the map falls back to the small shared builder
     * given last.
     */
    private static final MultiBufferSource.BufferSource FIELD_BUFFERS = MultiBufferSource.m_109900_(
            Map.of(
                    CelestialAxisRenderType.TRANSLUCENT, new BufferBuilder(16_384),
                    CelestialAxisRenderType.GLOW, new BufferBuilder(32_768),
                    FirmamentLinkageRenderType.SPLASH_TRANSLUCENT, new BufferBuilder(16_384),
                    FirmamentLinkageRenderType.SPLASH_GLOW, new BufferBuilder(16_384),
                    FirmamentLinkageRenderType.ECLIPSE, new BufferBuilder(8_192),
                    FirmamentLinkageRenderType.GROUND_POOL, new BufferBuilder(8_192),
                    FirmamentLinkageRenderType.AURORA, new BufferBuilder(65_536)),
            new BufferBuilder(256));

    /**
     * The level FIELDS belongs to. When the client level differs, both update and onRenderLevel
     * clear the map and reset the service's client flag, so fields never carry over into another
     * world.
     */
    private static ClientLevel activeLevel;
    /**
     * The level the captured matrices came from, so that a capture made in an earlier world is
     * never used.
     */
    private static ClientLevel cleanViewLevel;
    private static boolean hasCleanView;

    private FirmamentLinkageRenderer() {
    }

    /**
     * An inactive packet only starts the closing fade of an existing entry and leaves removal to
     * the renderer. An active packet validates its values and replaces the caster's entry
     * outright, which also cancels any closing in progress.
     */
    public static void update(FirmamentLinkageStateS2CPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The world-change reset runs first, so the new entry lands in a map tied to the current
        // level.
        if (minecraft.f_91073_ != activeLevel) {
            FIELDS.clear();
            FirmamentLinkageService.setClientActive(false);
            activeLevel = minecraft.f_91073_;
        }

        // Only packets about the local player drive the service's client-side active flag; packets
        // for other casters change visuals only.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(packet.casterId())) {
            FirmamentLinkageService.setClientActive(packet.active());
        }

        if (!packet.active()) {
            FieldVisual old = FIELDS.get(packet.casterId());
            // A negative closeGameTime means the field is not closing yet. A repeated inactive
            // packet keeps the first close time, so the fade is not restarted.
            if (old != null && old.closeGameTime < 0.0D && minecraft.f_91073_ != null) {
                old.closeGameTime = minecraft.f_91073_.m_46467_();
            }
            return;
        }

        FirmamentLinkageService.Illumination[] illuminations = FirmamentLinkageService.Illumination.values();
        // Clamps the ordinal into the enum's range, so a bad value selects the first or last
        // illumination instead of throwing. The exhaustive switches below show there are three
        // constants, so for example 7 becomes index 2.
        int illuminationIndex = Mth.m_14045_(
                packet.illuminationOrdinal(), 0, illuminations.length - 1);

        List<Affinity> affinities = new ArrayList<>();
        Affinity[] affinityValues = Affinity.values();
        // Keeps only in-range ordinals of core affinities and drops repeats while keeping packet
        // order; FIRE, FIRE, WATER yields [FIRE, WATER]. Order matters because renderAffinityWaves
        // staggers and cycles waves by list index.
        for (int ordinal : packet.affinityOrdinals()) {
            if (ordinal >= 0 && ordinal < affinityValues.length
                    && isCoreAffinity(affinityValues[ordinal])
                    && !affinities.contains(affinityValues[ordinal])) {
                affinities.add(affinityValues[ordinal]);
            }
        }

        // Negative sizes are clamped to zero. The affinity list is stored as an unmodifiable copy.
        FIELDS.put(packet.casterId(), new FieldVisual(
                Math.max(0.0F, packet.width()), Math.max(0.0F, packet.height()),
                illuminations[illuminationIndex], List.copyOf(affinities),
                packet.visualSeed(), packet.activationGameTime(), packet.endGameTime()));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;

        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Keep the view transform from before later stages modify it.
            captureCleanView(level, event.getPoseStack());
            return;
        }

        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        // Repeats update's world-change reset, so switching worlds clears old fields even if no
        // packet arrives.
        if (level != activeLevel) {
            FIELDS.clear();
            FirmamentLinkageService.setClientActive(false);
            activeLevel = level;
        }

        if (level == null || FIELDS.isEmpty()) {
            return;
        }

        if (!hasCleanView || cleanViewLevel != level) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        // A fresh stack seeded from the captured matrices. The camera offset is applied per field
        // in renderField by subtracting the camera position.
        PoseStack poseStack = cleanViewPoseStack();
        MultiBufferSource.BufferSource buffers = FIELD_BUFFERS;
        // Consumers are fetched once and shared by every field, so all fields batch into the same
        // seven buffers.
        VertexConsumer translucent = buffers.m_6299_(CelestialAxisRenderType.TRANSLUCENT);
        VertexConsumer glow = buffers.m_6299_(CelestialAxisRenderType.GLOW);
        VertexConsumer splashTranslucent = buffers.m_6299_(FirmamentLinkageRenderType.SPLASH_TRANSLUCENT);
        VertexConsumer splashGlow = buffers.m_6299_(FirmamentLinkageRenderType.SPLASH_GLOW);
        VertexConsumer eclipse = buffers.m_6299_(FirmamentLinkageRenderType.ECLIPSE);
        VertexConsumer groundPool = buffers.m_6299_(FirmamentLinkageRenderType.GROUND_POOL);
        VertexConsumer aurora = buffers.m_6299_(FirmamentLinkageRenderType.AURORA);
        float partialTick = event.getPartialTick();
        // Includes the partial tick so timing moves smoothly between ticks; game time 1000 with
        // partialTick 0.25 gives 1000.25. The same value is handed to the shader helper.
        double now = level.m_46467_() + partialTick;
        FirmamentLinkageShaders.setEffectTime((float) now);
        boolean firstPerson = minecraft.f_91066_.m_92176_().m_90612_();

        for (var entry : FIELDS.entrySet()) {
            FieldVisual field = entry.getValue();
            // A field that reaches its end time without an inactive packet starts closing from
            // endGameTime itself, not from now, so a late frame still fades from the right moment.
            if (field.closeGameTime < 0.0D && now >= field.endGameTime) {
                field.closeGameTime = field.endGameTime;
            }
            // The fraction of EXIT_TICKS elapsed since close: 8 ticks after close gives 0.5.
            // Before any close it stays 0.
            float closing = field.closeGameTime < 0.0D ? 0.0F : Mth.m_14036_(
                    (float) ((now - field.closeGameTime) / EXIT_TICKS), 0.0F, 1.0F);
            if (closing >= 1.0F) {
                // The two-argument remove deletes only this exact visual, so an entry that update
                // replaced in the meantime survives.
                FIELDS.remove(entry.getKey(), field);
                continue;
            }

            Player caster = level.m_46003_(entry.getKey());
            // Unloaded or distant casters are skipped but kept, so their fields show again when
            // back in range until closing completes.
            if (caster == null || caster.m_20182_().m_82557_(cameraPosition) > OBSERVER_RANGE_SQR) {
                continue;
            }
            // Only the local player's own field, seen in first person, gets the dimmed column and
            // aurora.
            boolean localFirstPerson = firstPerson && caster == minecraft.f_91074_;
            renderField(caster, field, now, partialTick, closing, localFirstPerson,
                    cameraPosition, poseStack, translucent, glow, splashTranslucent,
                    splashGlow, eclipse, groundPool, aurora);
        }

        // Batches are drawn in this order, so later types composite over earlier ones: pool and
        // aurora first, then translucent bodies, then glow layers, then the eclipse band.
        buffers.m_109912_(FirmamentLinkageRenderType.GROUND_POOL);
        buffers.m_109912_(FirmamentLinkageRenderType.AURORA);
        buffers.m_109912_(CelestialAxisRenderType.TRANSLUCENT);
        buffers.m_109912_(FirmamentLinkageRenderType.SPLASH_TRANSLUCENT);
        buffers.m_109912_(CelestialAxisRenderType.GLOW);
        buffers.m_109912_(FirmamentLinkageRenderType.SPLASH_GLOW);
        buffers.m_109912_(FirmamentLinkageRenderType.ECLIPSE);
    }

    /**
     * With no level the capture is invalidated, so AFTER_LEVEL draws nothing. Otherwise the top
     * pose's position and normal matrices are copied by value into the static fields.
     */
    private static void captureCleanView(ClientLevel level, PoseStack source) {
        if (level == null) {
            hasCleanView = false;
            cleanViewLevel = null;
            return;
        }
        CLEAN_VIEW_POSE.set(source.m_85850_().m_252922_());
        CLEAN_VIEW_NORMAL.set(source.m_85850_().m_252943_());
        cleanViewLevel = level;
        hasCleanView = true;
    }

    /**
     * A new stack is built each frame, so the per-field push and pop never alter the captured
     * matrices.
     */
    private static PoseStack cleanViewPoseStack() {
        PoseStack poseStack = new PoseStack();
        poseStack.m_85850_().m_252922_().set(CLEAN_VIEW_POSE);
        poseStack.m_85850_().m_252943_().set(CLEAN_VIEW_NORMAL);
        return poseStack;
    }

    /**
     * Computes the overall fade and the ring height once, then hands them to each layer. Every
     * layer derives its own timing from age in ticks.
     */
    private static void renderField(
            Player caster, FieldVisual field, double now, float partialTick,
            float closing, boolean localFirstPerson, Vec3 cameraPosition, PoseStack poseStack,
            VertexConsumer translucent, VertexConsumer glow,
            VertexConsumer splashTranslucent, VertexConsumer splashGlow,
            VertexConsumer eclipse, VertexConsumer groundPool,
            VertexConsumer aurora) {
        // The caster's position is interpolated by partialTick and made camera-relative, matching
        // the camera-free captured view.
        double x = Mth.m_14139_(partialTick, caster.f_19790_, caster.m_20185_()) - cameraPosition.f_82479_;
        double y = Mth.m_14139_(partialTick, caster.f_19791_, caster.m_20186_()) - cameraPosition.f_82480_;
        double z = Mth.m_14139_(partialTick, caster.f_19792_, caster.m_20189_()) - cameraPosition.f_82481_;
        float age = Math.max(0.0F, (float) (now - field.activationGameTime));
        // visible multiplies the entry ease by the inverse closing ease. At age 10 the entry ease
        // is 0.5, and with closing 0.5 the closing factor is 0.5, so visible is 0.25. Below 0.002
        // the whole field is skipped.
        float entry = smoothStep(age / ENTRY_TICKS);
        float visible = entry * (1.0F - smoothStep(closing));
        if (visible <= 0.002F) {
            return;
        }

        // The ring sits at the higher of twice the standing height or a point above half the
        // field. With standing and current height 1.8 and field height 4: max(3.6, 0.9 + 2 + 0.35)
        // = 3.6.
        float standingHeight = caster.m_6972_(Pose.STANDING).f_20378_;
        float ringY = Math.max(standingHeight * 2.0F,
                caster.m_20206_() * 0.5F + field.height * 0.5F + 0.35F);
        // The ring starts 2.5 higher and settles over the first 8 ticks. While closing it rises by
        // closing² × 3, which is 0.75 at closing 0.5.
        ringY += (1.0F - smoothStep(age / 8.0F)) * 2.5F
                + closing * closing * 3.0F;
        // In first person the local caster stands inside the column, so column and aurora drop to
        // 28% alpha. Ring, aperture and waves keep full alpha.
        float columnAlphaScale = localFirstPerson ? 0.28F : 1.0F;

        // The translation is pushed and popped around all layers, so the shared stack is unchanged
        // for the next field. Layers draw in coordinates whose origin is the caster's position.
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        renderStarRing(glow, matrix, ringY, age, visible, field);
        renderAperture(translucent, glow, matrix, ringY, age, visible, field);
        renderColumn(translucent, glow, eclipse, matrix, ringY, age, visible * columnAlphaScale, field);
        // The pool gets closing rather than visible because it shrinks and fades on its own
        // schedule.
        renderGroundPool(groundPool, matrix, age, closing, field);
        renderAurora(aurora, matrix, caster.m_20206_() * 0.5F, age,
                visible * columnAlphaScale, field);
        renderAffinityWaves(splashTranslucent, splashGlow, matrix, age, visible,
                closing, field);
        poseStack.m_85849_();
    }

    /**
     * Two broken rings turn in opposite directions, the inner one 1.3 times as fast and 0.075
     * higher. Alpha ramps in over the first 8 ticks on top of visible.
     */
    private static void renderStarRing(VertexConsumer consumer, Matrix4f matrix, float y,
                                       float age, float visible, FieldVisual field) {
        float descend = smoothStep(age / 8.0F);
        int alpha = Math.round(220.0F * visible * descend);
        Vec3 center = new Vec3(0.0D, y, 0.0D);
        float rotation = age * 0.012F;
        drawBrokenHorizontalRing(consumer, matrix, center, 1.23F, 1.36F, 64, rotation,
                4, 0.82F, 222, 242, 255, alpha);
        drawBrokenHorizontalRing(consumer, matrix, center.m_82520_(0.0D, 0.075D, 0.0D),
                1.06F, 1.13F, 64, -rotation * 1.3F, 5, 0.72F, 170, 214, 255,
                Math.round(alpha * 0.76F));

        // Four spikes a quarter-turn apart alternate between long (reach 2.75) and short (1.82).
        // They drift at 18% of the ring's rotation speed.
        for (int i = 0; i < 4; i++) {
            float angle = rotation * 0.18F + i * 1.5707964F;
            float length = i % 2 == 0 ? 2.75F : 1.82F;
            drawHorizontalSpike(consumer, matrix, center, 1.16F, length, angle,
                    i % 2 == 0 ? 0.105F : 0.085F, 230, 246, 255, alpha);
        }
    }

    /**
     * The aperture opens between ages 2 and 10. It is a dark disc with an inner palette ring and
     * 22 star diamonds orbiting at seeded radii, speeds and directions.
     */
    private static void renderAperture(VertexConsumer translucent, VertexConsumer glow, Matrix4f matrix,
                                       float y, float age, float visible, FieldVisual field) {
        Vec3 center = new Vec3(0.0D, y - 0.015D, 0.0D);
        float open = smoothStep((age - 2.0F) / 8.0F);
        int[] palette = illuminationPalette(field.illumination);
        drawHorizontalDisc(translucent, matrix, center, 1.08F * open, 48, 3, 5, 15,
                Math.round(155.0F * visible * open));
        drawHorizontalRing(glow, matrix, center.m_82520_(0.0D, -0.02D, 0.0D), 0.15F, 0.28F, 40,
                palette[0], palette[1], palette[2], Math.round(185.0F * visible * open));

        for (int i = 0; i < field.starAngles.length; i++) {
            float radius = field.starRadii[i] * open;
            float angle = field.starAngles[i] + age * field.starSpeeds[i];
            Vec3 star = center.m_82520_(Mth.m_14089_(angle) * radius, -0.035D,
                    Mth.m_14031_(angle) * radius);
            float size = field.starSizes[i];
            drawHorizontalDiamond(glow, matrix, star, size, 190, 226, 255,
                    Math.round(165.0F * visible * open));
        }

        // Downward rays fade out as charge goes from 0 to 1 between ages 8 and 20, and are not
        // drawn after that. They reuse the first 10 star angles and radii, so STAR_COUNT must stay
        // at least 10.
        float charge = Mth.m_14036_((age - 8.0F) / 12.0F, 0.0F, 1.0F);
        if (charge < 1.0F) {
            int rayAlpha = Math.round(95.0F * visible * (1.0F - charge));
            for (int i = 0; i < 10; i++) {
                float angle = field.starAngles[i] + i * 0.73F;
                float radius = 0.28F + field.starRadii[i] * 0.55F;
                Vec3 end = center.m_82520_(Mth.m_14089_(angle) * radius,
                        -2.0D - i * 0.08D, Mth.m_14031_(angle) * radius);
                drawBillboardRibbon(glow, matrix, center, end, 0.012F, palette[0], palette[1],
                        palette[2], rayAlpha);
            }
        }

        // A triangle pulse peaking at age 17 and positive only between ages 13 and 21; age 15
        // gives 0.5 before smoothing.
        float redshift = 1.0F - Math.abs(age - 17.0F) / 4.0F;
        if (redshift > 0.0F) {
            drawHorizontalRing(glow, matrix, center.m_82520_(0.0D, -0.055D, 0.0D), 0.72F, 1.15F, 48,
                    255, 55, 112, Math.round(110.0F * visible * smoothStep(redshift)));
        }
    }

    /**
     * Draws a dark core and nested cylinders that alternate their turn direction, then interior
     * motes and a descending eclipse band. The column's bottom is min(0, topY − height), so it
     * reaches at least down to the caster's feet.
     */
    private static void renderColumn(VertexConsumer translucent, VertexConsumer glow,
                                     VertexConsumer eclipse, Matrix4f matrix,
                                     float topY, float age, float visible, FieldVisual field) {
        float deploy = smoothStep((age - 8.0F) / 10.0F);
        if (deploy <= 0.001F || visible <= 0.001F) {
            return;
        }

        int[] p = illuminationPalette(field.illumination);
        int[] core = columnCoreColor(field.illumination);
        float bottomY = Math.min(0.0F, topY - field.height);
        // Deploy only lifts the top by 0.15 and gates drawing. Cylinder alpha comes from visible
        // alone, so the column appears at nearly full length once deploy passes 0.001.
        float top = Mth.m_14179_(deploy, topY - 0.15F, topY);
        // Alpha breathes between 93% and 100% of its value.
        float pulse = 0.93F + 0.07F * Mth.m_14031_(age * 0.18F);
        int alpha = Math.round(visible * pulse * 58.0F);

        drawCylinder(translucent, matrix, bottomY, top, 0.19F, 20, core[0], core[1], core[2],
                Math.round(visible * 172.0F), age * 0.009F);
        drawCylinder(glow, matrix, bottomY, top, 0.22F, 24, p[0], p[1], p[2],
                Math.round(alpha * 0.46F), -age * 0.006F);
        drawCylinder(glow, matrix, bottomY, top, 0.42F, 28, p[0], p[1], p[2],
                Math.round(visible * 28.0F), age * 0.004F);
        drawCylinder(translucent, matrix, bottomY, top, 0.58F, 28, p[0], p[1], p[2],
                Math.round(visible * 34.0F), -age * 0.003F);
        drawCylinder(translucent, matrix, bottomY, top, 0.72F, 28, p[3], p[4], p[5],
                Math.round(visible * 29.0F), age * 0.002F);
        drawCylinder(translucent, matrix, bottomY, top, 0.82F, 28, p[3], p[4], p[5],
                Math.round(visible * 25.0F), -age * 0.002F);

        // The palette holds four RGB triples: p[0..2], p[3..5], p[6..8] and p[9..11].
        drawCylinder(translucent, matrix, bottomY, top, 0.875F, 28, p[9], p[10], p[11],
                Math.round(visible * 20.0F), -age * 0.003F);
        drawCylinder(glow, matrix, bottomY, top, 0.94F, 28, p[6], p[7], p[8],
                Math.round(visible * 11.0F), age * 0.002F);
        renderColumnInterior(glow, matrix, bottomY, top, age, visible, field);
        // In each 20-tick cycle the band runs for the first 12 ticks, sliding from top to bottom
        // with a 2-tick fade at each end. At cycle 6, travel is 0.5 (mid-column) and fade is 1.
        float eclipseCycle = Mth.m_14091_(age, 20.0F);
        if (eclipseCycle < 12.0F) {
            float travel = smoothStep(eclipseCycle / 12.0F);
            float ringY = Mth.m_14179_(travel, top - 0.15F, bottomY + 0.08F);
            float fade = smoothStep(Math.min(eclipseCycle / 2.0F, (12.0F - eclipseCycle) / 2.0F));
            drawTexturedCylinderBand(eclipse, matrix, ringY, 0.56F, 0.62F, 32, age * 0.012F,
                    core[0], core[1], core[2], Math.round(visible * fade * 205.0F));
        }

    }

    /**
     * Each mote's travel is the fractional part of its seeded offset plus age × speed, so it moves
     * from top to bottom and wraps back to the top.
     */
    private static void renderColumnInterior(VertexConsumer consumer, Matrix4f matrix,
                                             float bottom, float top, float age, float visible,
                                             FieldVisual field) {
        int[] p = illuminationPalette(field.illumination);

        for (int i = 0; i < field.columnAngles.length; i++) {
            float travel = Mth.m_14091_(field.columnHeights[i] + age * field.columnSpeeds[i], 1.0F);
            float y = Mth.m_14179_(travel, top - 0.12F, bottom + 0.12F);
            float angle = field.columnAngles[i] + age * field.columnTurns[i];
            float radius = field.columnRadii[i];
            Vec3 mote = new Vec3(Mth.m_14089_(angle) * radius, y, Mth.m_14031_(angle) * radius);
            // Cycles motes through the first three palette colors. Every fifth mote is brighter,
            // and every fourth trails a downward streak.
            int colorOffset = (i % 3) * 3;
            drawSpatialSpark(consumer, matrix, mote, field.columnSizes[i],
                    p[colorOffset], p[colorOffset + 1], p[colorOffset + 2],
                    Math.round(visible * (i % 5 == 0 ? 205.0F : 132.0F)));
            if (i % 4 == 0) {
                float streak = 0.16F + field.columnSizes[i] * 2.5F;
                Vec3 end = mote.m_82520_(0.0D, -streak, 0.0D);
                drawBillboardRibbon(consumer, matrix, mote, end, 0.008F,
                        p[0], p[1], p[2], Math.round(visible * 118.0F));
            }
        }

        // Only MOONSHINE and SUNBURN add helix strands; STARDUST draws motes only.
        if (field.illumination == FirmamentLinkageService.Illumination.MOONSHINE) {
            for (int strand = 0; strand < 3; strand++) {
                drawHelix(consumer, matrix, bottom, top, 0.48F + strand * 0.12F,
                        age * (0.016F + strand * 0.003F) + strand * 2.1F, 22,
                        p[3], p[4], p[5], Math.round(visible * 66.0F));
            }
        } else if (field.illumination == FirmamentLinkageService.Illumination.SUNBURN) {
            int[][] spectral = {
                    {255, 72, 84}, {255, 221, 92}, {83, 224, 255}
            };
            for (int strand = 0; strand < spectral.length; strand++) {
                drawHelix(consumer, matrix, bottom, top, 0.52F + strand * 0.045F,
                        age * 0.013F + strand * 0.10F, 20,
                        spectral[strand][0], spectral[strand][1], spectral[strand][2],
                        Math.round(visible * 52.0F));
            }
        }
    }

    /**
     * Five textured curtain layers fade in between ages 12 and 26. They span field.height centred
     * at the caster's mid-height, with radii running from 1.08 out to 96% of the width but never
     * below 1.12.
     */
    private static void renderAurora(VertexConsumer consumer, Matrix4f matrix,
                                     float centerY, float age, float visible, FieldVisual field) {
        float deploy = smoothStep((age - 12.0F) / 14.0F);
        if (deploy <= 0.001F || visible <= 0.001F) {
            return;
        }

        int[][] colors = auroraColors(field.illumination);
        float bottom = centerY - field.height * 0.5F;
        float top = centerY + field.height * 0.5F;
        int layers = 5;
        int segments = 20;

        for (int layer = 0; layer < layers; layer++) {
            float layerProgress = layer / (float) (layers - 1);
            float radius = Mth.m_14179_(layerProgress, 1.08F, Math.max(1.12F, field.width * 0.96F));
            // There are four colors for five layers, so the outermost layer reuses the first
            // color.
            int[] color = colors[layer % colors.length];
            // Alpha falls from 46 on the inner layer to 34.8 on the outer before scaling.
            int alpha = Math.round(visible * deploy * (46.0F - layer * 2.8F));
            // Each layer starts 0.31 rad further round; even layers turn one way and odd layers
            // the other, slightly slower.
            float rotation = layer * 0.31F + age * (layer % 2 == 0 ? 0.0009F : -0.0007F);

            for (int i = 0; i < segments; i++) {
                // Leave seeded gaps in each layer.
                if (stableUnit(field.visualSeed + layer * 1_663_821_211L, i) < 0.19F) {
                    continue;
                }
                // The gap test depends only on the seed, layer and index, so gaps stay fixed from
                // frame to frame.
                float a0 = rotation + 6.2831855F * i / segments;
                float a1 = rotation + 6.2831855F * (i + 1) / segments;
                Vec3 b0 = circlePoint(a0, radius, bottom);
                Vec3 b1 = circlePoint(a1, radius, bottom);
                Vec3 t0 = circlePoint(a0, radius, top);
                Vec3 t1 = circlePoint(a1, radius, top);
                texturedQuad(consumer, matrix, b0, t0, t1, b1, 0.0F, 1.0F, 0.0F, 1.0F,
                        color[0], color[1], color[2], alpha);
            }
        }
    }

    /**
     * Intro waves come first, one per affinity: affinity i runs while waveAge is between 18 + 3i
     * and 30 + 3i. From waveAge 30 on, one wave starts every 20 ticks, lasts 12 and cycles through
     * the list.
     */
    private static void renderAffinityWaves(
            VertexConsumer translucent, VertexConsumer glow, Matrix4f matrix,
            float age, float visible, float closing, FieldVisual field) {
        if (field.affinities.isEmpty()) {
            return;
        }
        float boundaryY = 0.035F;
        // Once closing has begun, waveAge is frozen at the close time, so waves stop expanding
        // while they fade.
        float waveAge = closing > 0.0F
                ? Math.max(0.0F, (float) (field.closeGameTime - field.activationGameTime))
                : age;
        // Converts closing back to ticks since close. Closing 0.125 is 2 ticks, smoothStep(2/3) ≈
        // 0.74, and the fade is about 0.26.
        float closeTicks = closing * EXIT_TICKS;
        float waveCloseFade = 1.0F - smoothStep(closeTicks / WAVE_EXIT_TICKS);
        float waveVisible = visible * waveCloseFade;
        if (waveVisible <= 0.002F) {
            return;
        }
        for (int i = 0; i < field.affinities.size(); i++) {
            float local = (waveAge - 18.0F - i * 3.0F) / 12.0F;
            if (local >= 0.0F && local <= 1.0F) {
                renderAffinityWave(translucent, glow, matrix, boundaryY, field.width,
                        field.affinities.get(i), local, waveAge, 195.0F * waveVisible,
                        field.visualSeed + i * 2654435769L, field.illumination);
            }
        }

        if (waveAge < 30.0F) {
            return;
        }
        // At waveAge 75, wave = 2 and phase = 5/12 ≈ 0.42, so with two affinities the first one is
        // shown.
        int wave = (int) ((waveAge - 30.0F) / 20.0F);
        float phase = Mth.m_14091_(waveAge - 30.0F, 20.0F) / 12.0F;
        if (phase <= 1.0F) {
            Affinity affinity = field.affinities.get(
                    Math.floorMod(wave, field.affinities.size()));
            renderAffinityWave(translucent, glow, matrix, boundaryY, field.width,
                    affinity, phase, waveAge, 135.0F * waveVisible,
                    field.visualSeed + wave * 1_663_821_211L, field.illumination);
        }
    }

    /**
     * The radius eases from 0.22 out to the field width. Alpha holds until phase 0.68 and then
     * fades; at phase 0.84 the fade is 0.5.
     */
    private static void renderAffinityWave(
            VertexConsumer translucent, VertexConsumer glow, Matrix4f matrix,
            float y, float width, Affinity affinity, float phase, float age, float baseAlpha,
            long seed, FirmamentLinkageService.Illumination illumination) {
        float eased = smoothStep(phase);
        float radius = Mth.m_14179_(eased, 0.22F, width);
        float fade = 1.0F - smoothStep(Mth.m_14036_((phase - 0.68F) / 0.32F, 0.0F, 1.0F));
        int[] color = affinityColor(affinity);

        drawTexturedSplashRing(translucent, glow, matrix, y, radius, phase, age * 0.006F,
                seed, color, columnCoreColor(illumination), Math.round(baseAlpha * fade));
    }

    /**
     * The pool opens between ages 14 and 28 and shrinks as closing rises. Its alpha only drops
     * over the last 24% of closing.
     */
    private static void renderGroundPool(VertexConsumer consumer, Matrix4f matrix,
                                         float age, float closing, FieldVisual field) {
        float opened = smoothStep((age - 14.0F) / 14.0F);
        float retained = 1.0F - smoothStep(closing);
        float radius = field.width * opened * retained;
        if (radius <= 0.015F) {
            return;
        }
        float finalFade = 1.0F - smoothStep((closing - 0.76F) / 0.24F);
        int alpha = Math.round(112.0F * opened * finalFade);

        // A fully open pool of width 4 gives 0.94 / 4 = 0.235, a red value of 60. Radii below
        // about 0.98 clamp the ratio to 0.96.
        float columnRadiusRatio = Mth.m_14036_(0.94F / radius, 0.0F, 0.96F);
        float encodedU = illuminationUvOffset(field.illumination);

        // Red carries the column radius ratio; U is offset per illumination.
        float y = 0.021F;
        texturedQuad(consumer, matrix,
                new Vec3(-radius, y, -radius), new Vec3(-radius, y, radius),
                new Vec3(radius, y, radius), new Vec3(radius, y, -radius),
                encodedU, encodedU + 1.0F, 0.0F, 1.0F,
                Math.round(columnRadiusRatio * 255.0F), 255, 255, alpha);
    }

    /**
     * Whole-unit offsets put each illumination's U range in its own interval: [0,1], [2,3] or
     * [4,5].
     */
    private static float illuminationUvOffset(FirmamentLinkageService.Illumination illumination) {
        return switch (illumination) {
            case STARDUST -> 0.0F;
            case SUNBURN -> 2.0F;
            case MOONSHINE -> 4.0F;
        };
    }

    /**
     * Draws open side walls only, with no caps, from segment quads. The rotation turns the seams
     * so nested cylinders don't line up.
     */
    private static void drawCylinder(VertexConsumer consumer, Matrix4f matrix, float bottom,
                                     float top, float radius, int segments, int red, int green,
                                     int blue, int alpha, float rotation) {
        for (int i = 0; i < segments; i++) {
            float a0 = rotation + 6.2831855F * i / segments;
            float a1 = rotation + 6.2831855F * (i + 1) / segments;
            Vec3 b0 = new Vec3(Mth.m_14089_(a0) * radius, bottom, Mth.m_14031_(a0) * radius);
            Vec3 b1 = new Vec3(Mth.m_14089_(a1) * radius, bottom, Mth.m_14031_(a1) * radius);
            Vec3 t0 = new Vec3(Mth.m_14089_(a0) * radius, top, Mth.m_14031_(a0) * radius);
            Vec3 t1 = new Vec3(Mth.m_14089_(a1) * radius, top, Mth.m_14031_(a1) * radius);
            quad(consumer, matrix, b0, t0, t1, b1, red, green, blue, alpha);
        }
    }

    /**
     * The radius varies between 84% and 100% in three lobes around the circle, and the top dips by
     * up to 0.25 in two lobes; phase animates both.
     */
    private static void drawWavyCylinder(VertexConsumer consumer, Matrix4f matrix, float bottom,
                                         float top, float radius, int segments, float phase,
                                         int red, int green, int blue, int alpha) {
        for (int i = 0; i < segments; i++) {
            float a0 = 6.2831855F * i / segments;
            float a1 = 6.2831855F * (i + 1) / segments;
            float r0 = radius * (0.92F + 0.08F * Mth.m_14031_(a0 * 3.0F + phase));
            float r1 = radius * (0.92F + 0.08F * Mth.m_14031_(a1 * 3.0F + phase));
            float top0 = top - 0.25F * (0.5F + 0.5F * Mth.m_14031_(a0 * 2.0F - phase));
            float top1 = top - 0.25F * (0.5F + 0.5F * Mth.m_14031_(a1 * 2.0F - phase));
            quad(consumer, matrix,
                    new Vec3(Mth.m_14089_(a0) * r0, bottom, Mth.m_14031_(a0) * r0),
                    new Vec3(Mth.m_14089_(a0) * r0, top0, Mth.m_14031_(a0) * r0),
                    new Vec3(Mth.m_14089_(a1) * r1, top1, Mth.m_14031_(a1) * r1),
                    new Vec3(Mth.m_14089_(a1) * r1, bottom, Mth.m_14031_(a1) * r1),
                    red, green, blue, alpha);
        }
    }

    /**
     * Joins segments + 1 points with ribbons, climbing 1.65 turns from bottom to top. The radius
     * breathes between 84% and 100% along the strand. Nothing is drawn for zero alpha or an empty
     * height range.
     */
    private static void drawHelix(VertexConsumer consumer, Matrix4f matrix, float bottom,
                                  float top, float radius, float phase, int segments,
                                  int red, int green, int blue, int alpha) {
        if (alpha <= 0 || top <= bottom) {
            return;
        }

        Vec3 previous = null;
        for (int i = 0; i <= segments; i++) {
            float progress = i / (float) segments;
            float angle = phase + progress * 6.2831855F * 1.65F;
            float breathingRadius = radius * (0.92F + 0.08F * Mth.m_14031_(progress * 11.0F + phase));
            Vec3 point = new Vec3(
                    Mth.m_14089_(angle) * breathingRadius,
                    Mth.m_14179_(progress, bottom, top),
                    Mth.m_14031_(angle) * breathingRadius);
            if (previous != null) {
                drawBillboardRibbon(consumer, matrix, previous, point, 0.011F,
                        red, green, blue, alpha);
            }
            previous = point;
        }
    }

    /**
     * Two crossed vertical diamonds, 1.85 times as tall as wide, plus a horizontal diamond at 72%
     * of their size and alpha.
     */
    private static void drawSpatialSpark(VertexConsumer consumer, Matrix4f matrix, Vec3 center,
                           float size, int red, int green, int blue, int alpha) {
        Vec3 x = new Vec3(size, 0.0D, 0.0D);
        Vec3 y = new Vec3(0.0D, size * 1.85F, 0.0D);
        Vec3 z = new Vec3(0.0D, 0.0D, size);
        quad(consumer, matrix, center.m_82549_(x), center.m_82549_(y),
                center.m_82546_(x), center.m_82546_(y), red, green, blue, alpha);
        quad(consumer, matrix, center.m_82549_(z), center.m_82549_(y),
                center.m_82546_(z), center.m_82546_(y), red, green, blue, alpha);
        drawHorizontalDiamond(consumer, matrix, center, size * 0.72F, red, green, blue,
                Math.round(alpha * 0.72F));
    }

    /**
     * U runs from 0 to 1 once around the circumference and V spans the band's height, so the
     * texture wraps exactly once.
     */
    private static void drawTexturedCylinderBand(VertexConsumer consumer, Matrix4f matrix,
                                                 float centerY, float radius, float height,
                                                 int segments, float rotation, int red,
                                                 int green, int blue, int alpha) {
        if (alpha <= 0) {
            return;
        }

        float bottom = centerY - height * 0.5F;
        float top = centerY + height * 0.5F;

        for (int i = 0; i < segments; i++) {
            float u0 = i / (float) segments;
            float u1 = (i + 1) / (float) segments;
            float a0 = rotation + 6.2831855F * u0;
            float a1 = rotation + 6.2831855F * u1;
            Vec3 b0 = new Vec3(Mth.m_14089_(a0) * radius, bottom, Mth.m_14031_(a0) * radius);
            Vec3 b1 = new Vec3(Mth.m_14089_(a1) * radius, bottom, Mth.m_14031_(a1) * radius);
            Vec3 t0 = new Vec3(Mth.m_14089_(a0) * radius, top, Mth.m_14031_(a0) * radius);
            Vec3 t1 = new Vec3(Mth.m_14089_(a1) * radius, top, Mth.m_14031_(a1) * radius);
            texturedQuad(consumer, matrix, b0, t0, t1, b1, u0, u1, 0.0F, 1.0F,
                    red, green, blue, alpha);
        }
    }

    /**
     * The texture's V range is split into five stacked frames chosen by phase. Phase 0.5 gives
     * frame 2, V 0.4–0.6, and phase 1.0 gives 5, clamped to frame 4.
     */
    private static void drawTexturedSplashRing(VertexConsumer translucent, VertexConsumer glow,
                                               Matrix4f matrix, float y, float radius,
                                               float phase, float rotation, long seed,
                                               int[] color, int[] dark, int alpha) {
        if (radius <= 0.01F || alpha <= 0) {
            return;
        }

        int frame = Mth.m_14045_((int) (phase * 5.0F), 0, 4);
        float v0 = frame / 5.0F;
        float v1 = (frame + 1) / 5.0F;
        int segments = 96;
        // A seeded start angle keeps successive waves from sharing the same seam.
        float seededRotation = rotation + stableUnit(seed, 7) * 6.2831855F;
        // Height is 0.27 at both ends of the phase and peaks at 0.57 at phase 0.5. The outer edge
        // moves out by 78% of the height, so the ring flares outward.
        float height = 0.27F + Mth.m_14031_(3.1415927F * Mth.m_14036_(phase, 0.0F, 1.0F)) * 0.30F;
        float innerRadius = Math.max(0.01F, radius - 0.10F);
        float outerRadius = radius + height * 0.78F;
        // The outer edge color is 66% of the way from the affinity color toward the dark core
        // color.
        int outerRed = Math.round(Mth.m_14179_(0.66F, color[0], dark[0]));
        int outerGreen = Math.round(Mth.m_14179_(0.66F, color[1], dark[1]));
        int outerBlue = Math.round(Mth.m_14179_(0.66F, color[2], dark[2]));

        for (int i = 0; i < segments; i++) {
            float u0 = i / (float) segments;
            float u1 = (i + 1) / (float) segments;
            float a0 = seededRotation + 6.2831855F * u0;
            float a1 = seededRotation + 6.2831855F * u1;
            Vec3 inner0 = circlePoint(a0, innerRadius, y);
            Vec3 inner1 = circlePoint(a1, innerRadius, y);
            Vec3 outer0 = circlePoint(a0, outerRadius, y + height);
            Vec3 outer1 = circlePoint(a1, outerRadius, y + height);
            // The same strip is drawn twice: translucent at full alpha fading to 78% at the rim,
            // and glow at 24% fading to 10% in the plain affinity color.
            texturedGradientQuad(translucent, matrix, inner0, outer0, outer1, inner1,
                    u0, u1, v0, v1, color, alpha, outerRed, outerGreen, outerBlue,
                    Math.round(alpha * 0.78F));
            texturedGradientQuad(glow, matrix, inner0, outer0, outer1, inner1,
                    u0, u1, v0, v1, color, Math.round(alpha * 0.24F),
                    color[0], color[1], color[2], Math.round(alpha * 0.10F));
        }
    }

    /**
     * A triangle fan from the centre, lying flat in the XZ plane.
     */
    private static void drawHorizontalDisc(VertexConsumer consumer, Matrix4f matrix, Vec3 center,
                                           float radius, int segments, int red, int green,
                                           int blue, int alpha) {
        for (int i = 0; i < segments; i++) {
            float a0 = 6.2831855F * i / segments;
            float a1 = 6.2831855F * (i + 1) / segments;
            triangle(consumer, matrix, center,
                    center.m_82520_(Mth.m_14089_(a0) * radius, 0.0D, Mth.m_14031_(a0) * radius),
                    center.m_82520_(Mth.m_14089_(a1) * radius, 0.0D, Mth.m_14031_(a1) * radius),
                    red, green, blue, alpha);
        }
    }

    private static void drawHorizontalRing(VertexConsumer consumer, Matrix4f matrix, Vec3 center,
                                           float inner, float outer, int segments,
                                           int red, int green, int blue, int alpha) {
        drawBrokenHorizontalRing(consumer, matrix, center, inner, outer, segments, 0.0F,
                1, 1.0F, red, green, blue, alpha);
    }

    /**
     * A segment is skipped when its position within its group exceeds duty. With 64 segments, 4
     * groups and duty 0.82, each 16-segment group drops its last 2, leaving four gaps. One group
     * with duty 1.0 draws a full ring.
     */
    private static void drawBrokenHorizontalRing(VertexConsumer consumer, Matrix4f matrix,
                                                 Vec3 center, float inner, float outer,
                                                 int segments, float rotation, int groups,
                                                 float duty, int red, int green, int blue,
                                                 int alpha) {
        for (int i = 0; i < segments; i++) {
            float cycle = ((i * groups) % segments) / (float) segments;
            if (cycle > duty) {
                continue;
            }
            float a0 = rotation + 6.2831855F * i / segments;
            float a1 = rotation + 6.2831855F * (i + 1) / segments;
            Vec3 i0 = center.m_82520_(Mth.m_14089_(a0) * inner, 0.0D, Mth.m_14031_(a0) * inner);
            Vec3 i1 = center.m_82520_(Mth.m_14089_(a1) * inner, 0.0D, Mth.m_14031_(a1) * inner);
            Vec3 o0 = center.m_82520_(Mth.m_14089_(a0) * outer, 0.0D, Mth.m_14031_(a0) * outer);
            Vec3 o1 = center.m_82520_(Mth.m_14089_(a1) * outer, 0.0D, Mth.m_14031_(a1) * outer);
            quad(consumer, matrix, i0, o0, o1, i1, red, green, blue, alpha);
        }
    }

    /**
     * A flat triangle whose base of width 2 × halfWidth sits at rootRadius across the radial
     * direction, with its tip at tipRadius.
     */
    private static void drawHorizontalSpike(VertexConsumer consumer, Matrix4f matrix, Vec3 center,
                                            float rootRadius, float tipRadius, float angle,
                                            float halfWidth, int red, int green, int blue,
                                            int alpha) {
        Vec3 radial = new Vec3(Mth.m_14089_(angle), 0.0D, Mth.m_14031_(angle));
        Vec3 tangent = new Vec3(-Mth.m_14031_(angle), 0.0D, Mth.m_14089_(angle));
        Vec3 root = center.m_82549_(radial.m_82490_(rootRadius));
        triangle(consumer, matrix, root.m_82549_(tangent.m_82490_(halfWidth)),
                root.m_82546_(tangent.m_82490_(halfWidth)),
                center.m_82549_(radial.m_82490_(tipRadius)), red, green, blue, alpha);
    }

    /**
     * A flat diamond with its four corners on the X and Z axes at distance size.
     */
    private static void drawHorizontalDiamond(VertexConsumer consumer, Matrix4f matrix, Vec3 center,
                                              float size, int red, int green, int blue,
                                              int alpha) {
        Vec3 x = new Vec3(size, 0.0D, 0.0D);
        Vec3 z = new Vec3(0.0D, 0.0D, size);
        quad(consumer, matrix, center.m_82549_(x), center.m_82549_(z),
                center.m_82546_(x), center.m_82546_(z), red, green, blue, alpha);
    }

    // Deterministic hash of (seed, index) mapped to [0, 1).
    private static float stableUnit(long seed, int index) {
        long value = seed + index * -7046029254386353131L;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        value ^= value >>> 31;
        // The top 24 bits of the mixed value divided by 2^24 give a float in [0, 1) with 24-bit
        // resolution.
        return (value >>> 40) / 16_777_216.0F;
    }

    /**
     * A point at height y on a circle of the given radius in the XZ plane.
     */
    private static Vec3 circlePoint(float angle, float radius, float y) {
        return new Vec3(
                Mth.m_14089_(angle) * radius,
                y,
                Mth.m_14031_(angle) * radius);
    }

    /**
     * A flat strip from start to end. Its width runs perpendicular to both the direction and the X
     * axis, or the Z axis when the direction lies along X. A zero-length strip or zero alpha draws
     * nothing.
     */
    private static void drawBillboardRibbon(VertexConsumer consumer, Matrix4f matrix,
                                            Vec3 start, Vec3 end, float halfWidth,
                                            int red, int green, int blue, int alpha) {
        Vec3 direction = end.m_82546_(start);
        if (direction.m_82556_() < 1.0E-8D || alpha <= 0) {
            return;
        }
        Vec3 side = direction.m_82541_().m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        if (side.m_82556_() < 1.0E-8D) {
            side = direction.m_82541_().m_82537_(new Vec3(0.0D, 0.0D, 1.0D));
        }
        side = side.m_82541_().m_82490_(halfWidth);
        quad(consumer, matrix,
                start.m_82546_(side), end.m_82546_(side),
                end.m_82549_(side), start.m_82549_(side),
                red, green, blue, alpha);
    }

    /**
     * Four RGB triples packed into 12 ints, which callers index directly. The switch has no
     * default, so adding an illumination constant will not compile until a case is added here.
     */
    private static int[] illuminationPalette(FirmamentLinkageService.Illumination illumination) {
        return switch (illumination) {
            case STARDUST -> new int[]{
                    144, 239, 255,
                    61, 153, 255,
                    181, 94, 255,
                    235, 92, 207
            };
            case SUNBURN -> new int[]{
                    255, 247, 205,
                    255, 194, 73,
                    255, 105, 38,
                    160, 30, 42
            };
            case MOONSHINE -> new int[]{
                    240, 250, 255,
                    151, 220, 255,
                    91, 131, 230,
                    89, 58, 155
            };
        };
    }

    /**
     * Four aurora colors per illumination, reused cyclically by layer.
     */
    private static int[][] auroraColors(FirmamentLinkageService.Illumination illumination) {
        return switch (illumination) {
            case STARDUST -> new int[][]{
                    {95, 220, 255}, {58, 92, 245}, {244, 105, 216}, {135, 75, 220}
            };
            case SUNBURN -> new int[][]{
                    {255, 226, 133}, {255, 145, 44}, {221, 51, 44}, {105, 26, 41}
            };
            case MOONSHINE -> new int[][]{
                    {205, 244, 255}, {88, 167, 255}, {67, 92, 211}, {116, 76, 184}
            };
        };
    }

    /**
     * Very dark colors for the column core, the eclipse band and the dark rim blend of splash
     * rings.
     */
    private static int[] columnCoreColor(FirmamentLinkageService.Illumination illumination) {
        return switch (illumination) {
            case STARDUST -> new int[]{4, 9, 29};
            case SUNBURN -> new int[]{39, 7, 12};
            case MOONSHINE -> new int[]{8, 12, 34};
        };
    }

    /**
     * ARCANE and any affinity not listed get the final blue.
     */
    private static int[] affinityColor(Affinity affinity) {
        if (affinity == Affinity.WATER) {
            return new int[]{62, 207, 255};
        }
        if (affinity == Affinity.FIRE) {
            return new int[]{255, 81, 36};
        }
        if (affinity == Affinity.WIND) {
            return new int[]{198, 255, 244};
        }
        if (affinity == Affinity.EARTH) {
            return new int[]{218, 174, 61};
        }
        if (affinity == Affinity.ENDER) {
            return new int[]{210, 72, 255};
        }
        return new int[]{94, 121, 255};
    }

    /**
     * Only these six affinities pass update's filter, so affinity lists never contain any other
     * affinity.
     */
    private static boolean isCoreAffinity(Affinity affinity) {
        return affinity == Affinity.EARTH
                || affinity == Affinity.ARCANE
                || affinity == Affinity.FIRE
                || affinity == Affinity.WATER
                || affinity == Affinity.WIND
                || affinity == Affinity.ENDER;
    }

    /**
     * Clamps to [0, 1], then applies 3t² − 2t³. An input of 0.25 gives 0.15625, and 0.5 gives 0.5.
     */
    private static float smoothStep(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Writes six vertices as triangles a-b-c and a-c-d, so a, b, c and d must go round the quad in
     * order.
     */
    private static void quad(VertexConsumer consumer, Matrix4f matrix,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int red, int green, int blue, int alpha) {
        triangle(consumer, matrix, a, b, c, red, green, blue, alpha);
        triangle(consumer, matrix, a, c, d, red, green, blue, alpha);
    }

    /**
     * Writes four vertices, with a at (u0, v1) and going round to d at (u1, v1). It feeds only the
     * textured consumers, while quad feeds the plain ones; mixing them would misalign the vertex
     * stream.
     */
    private static void texturedQuad(VertexConsumer consumer, Matrix4f matrix,
                                     Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                     float u0, float u1, float v0, float v1,
                                     int red, int green, int blue, int alpha) {
        texturedVertex(consumer, matrix, a, u0, v1, red, green, blue, alpha);
        texturedVertex(consumer, matrix, b, u0, v0, red, green, blue, alpha);
        texturedVertex(consumer, matrix, c, u1, v0, red, green, blue, alpha);
        texturedVertex(consumer, matrix, d, u1, v1, red, green, blue, alpha);
    }

    /**
     * Like texturedQuad, but the inner edge and outer edge carry separate colors and alphas.
     */
    private static void texturedGradientQuad(VertexConsumer consumer, Matrix4f matrix,
                                             Vec3 inner0, Vec3 outer0, Vec3 outer1, Vec3 inner1,
                                             float u0, float u1, float v0, float v1,
                                             int[] inner, int innerAlpha, int outerRed,
                                             int outerGreen, int outerBlue, int outerAlpha) {
        texturedVertex(consumer, matrix, inner0, u0, v1, inner[0], inner[1], inner[2], innerAlpha);
        texturedVertex(consumer, matrix, outer0, u0, v0, outerRed, outerGreen, outerBlue, outerAlpha);
        texturedVertex(consumer, matrix, outer1, u1, v0, outerRed, outerGreen, outerBlue, outerAlpha);
        texturedVertex(consumer, matrix, inner1, u1, v1, inner[0], inner[1], inner[2], innerAlpha);
    }

    /**
     * Color channels are clamped to 0–255 here, so callers can pass scaled values without range
     * checks.
     */
    private static void texturedVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 position,
                                       float u, float v, int red, int green, int blue, int alpha) {
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_,
                        (float) position.f_82481_)
                .m_7421_(u, v)
                .m_6122_(Mth.m_14045_(red, 0, 255), Mth.m_14045_(green, 0, 255),
                        Mth.m_14045_(blue, 0, 255), Mth.m_14045_(alpha, 0, 255))
                .m_5752_();
    }

    private static void triangle(VertexConsumer consumer, Matrix4f matrix,
                                 Vec3 a, Vec3 b, Vec3 c,
                                 int red, int green, int blue, int alpha) {
        vertex(consumer, matrix, a, red, green, blue, alpha);
        vertex(consumer, matrix, b, red, green, blue, alpha);
        vertex(consumer, matrix, c, red, green, blue, alpha);
    }

    /**
     * Position and color only, with no texture coordinates, for the plain triangle buffers.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix,
                               Vec3 position, int red, int green, int blue, int alpha) {
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_,
                        (float) position.f_82481_)
                .m_6122_(Mth.m_14045_(red, 0, 255), Mth.m_14045_(green, 0, 255),
                        Mth.m_14045_(blue, 0, 255), Mth.m_14045_(alpha, 0, 255))
                .m_5752_();
    }

    /**
     * Everything is fixed at construction except closeGameTime. The seeded arrays fix each field's
     * star and mote layout for its lifetime.
     */
    private static final class FieldVisual {
        /**
         * Must stay at least 10, because the aperture rays read the first 10 star entries.
         */
        private static final int STAR_COUNT = 22;
        private static final int COLUMN_MOTE_COUNT = 38;

        private final float width;
        private final float height;
        private final FirmamentLinkageService.Illumination illumination;
        private final List<Affinity> affinities;
        private final long visualSeed;
        private final long activationGameTime;
        private final long endGameTime;

        private final float[] starAngles = new float[STAR_COUNT];
        private final float[] starRadii = new float[STAR_COUNT];
        private final float[] starSizes = new float[STAR_COUNT];
        private final float[] starSpeeds = new float[STAR_COUNT];
        private final float[] columnAngles = new float[COLUMN_MOTE_COUNT];
        private final float[] columnRadii = new float[COLUMN_MOTE_COUNT];
        private final float[] columnHeights = new float[COLUMN_MOTE_COUNT];
        private final float[] columnSpeeds = new float[COLUMN_MOTE_COUNT];
        private final float[] columnTurns = new float[COLUMN_MOTE_COUNT];
        private final float[] columnSizes = new float[COLUMN_MOTE_COUNT];
        /**
         * -1 means not closing. It is set by update on an inactive packet, or by onRenderLevel to
         * endGameTime.
         */
        private double closeGameTime = -1.0D;

        private FieldVisual(
                float width, float height,
                FirmamentLinkageService.Illumination illumination,
                List<Affinity> affinities, long visualSeed,
                long activationGameTime, long endGameTime) {
            this.width = width;
            this.height = height;
            this.illumination = illumination;
            this.affinities = affinities;
            this.visualSeed = visualSeed;
            this.activationGameTime = activationGameTime;
            this.endGameTime = endGameTime;

            // The same seed gives the same layout on every client. The draw order below is part of
            // that, so reordering the draws changes every layout.
            RandomSource random = RandomSource.m_216335_(visualSeed);
            for (int i = 0; i < STAR_COUNT; i++) {
                starAngles[i] = random.m_188501_() * 6.2831855F;
                starRadii[i] = 0.18F + random.m_188501_() * 0.78F;
                starSizes[i] = 0.012F + random.m_188501_() * 0.034F;
                // A random sign makes about half the stars orbit each way.
                starSpeeds[i] = (random.m_188499_() ? 1.0F : -1.0F)
                        * (0.002F + random.m_188501_() * 0.004F);
            }
            for (int i = 0; i < COLUMN_MOTE_COUNT; i++) {
                columnAngles[i] = random.m_188501_() * 6.2831855F;
                columnRadii[i] = 0.36F + random.m_188501_() * 0.45F;
                columnHeights[i] = random.m_188501_();
                columnSpeeds[i] = 0.018F + random.m_188501_() * 0.025F;
                columnTurns[i] = (random.m_188499_() ? 1.0F : -1.0F)
                        * (0.004F + random.m_188501_() * 0.008F);
                columnSizes[i] = 0.018F + random.m_188501_() * 0.035F;
            }
        }
    }
}
