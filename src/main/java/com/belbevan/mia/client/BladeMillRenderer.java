/*
 * Keeps a per-caster table of Blade Mill field visuals, filled by update from server state
 * packets, and draws each field as 128 seeded blades orbiting the caster during level rendering.
 * Both update and onRenderLevel compare the client level with activeLevel; on a change they clear
 * every field and drop the local active flag, so visuals never carry across worlds. onRenderLevel
 * acts twice per frame: at AFTER_SKY it copies the view matrices, and at AFTER_LEVEL it rebuilds a
 * pose stack from that copy and emits the blades. Blade positions are computed from the seed,
 * activation time and current game time, so no per-frame blade state is stored.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.network.BladeMillStateS2CPacket;
import com.belbevan.mia.spell.offfield.BladeMillService;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Client-side rendering of the spinning blades of active Blade Mill fields. */
@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BladeMillRenderer {
    private static final ResourceLocation TEXTURE = MnAIntegratedAdventures.id("textures/effect/mill_blade.png");
    private static final RenderType RENDER_TYPE = BladeMillRenderType.create(TEXTURE);
    /**
     * Keyed by caster UUID, so there is at most one visual per caster and a later active packet
     * replaces it; iterating this ConcurrentHashMap in onRenderLevel does not throw if update
     * changes it meanwhile.
     */
    private static final Map<UUID, FieldVisual> FIELDS = new ConcurrentHashMap<>();
    private static final int BLADE_COUNT = 128;
    /**
     * Each blade quad spans 2 × HALF_LENGTH along its direction of travel and 2 × HALF_WIDTH
     * across, so it is 3.74 by 0.935 blocks.
     */
    private static final float HALF_LENGTH = 1.87F;
    private static final float HALF_WIDTH = 0.4675F;
    /**
     * Radians per game tick before each blade's speed factor is applied; a blade's angle grows
     * linearly with field age.
     */
    private static final float BASE_ANGULAR_SPEED = 0.55850536F;
    /**
     * Reused buffers for the view matrices captured at AFTER_SKY; they are overwritten each frame
     * and read only through cleanViewPoseStack.
     */
    private static final Matrix4f CLEAN_VIEW_POSE = new Matrix4f();
    private static final Matrix3f CLEAN_VIEW_NORMAL = new Matrix3f();

    /**
     * Level that the FIELDS table belongs to; null until the first update or render sees a level.
     */
    private static ClientLevel activeLevel;
    /**
     * Together with hasCleanView, says whether CLEAN_VIEW_POSE and CLEAN_VIEW_NORMAL hold matrices
     * for the current level.
     */
    private static ClientLevel cleanViewLevel;
    private static boolean hasCleanView;

    private BladeMillRenderer() {
    }

    /**
     * Applies one server state packet. The level check runs first, so a packet arriving right
     * after a world change starts from an empty table; the local player's flag is then set from
     * the packet before the field is added or removed.
     */
    public static void update(BladeMillStateS2CPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != activeLevel) {
            FIELDS.clear();
            BladeMillService.setClientActive(false);
            activeLevel = minecraft.f_91073_;
        }

        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(packet.casterId())) {
            // Keep the local client's active flag in sync with its own field.
            BladeMillService.setClientActive(packet.active());
        }

        // An inactive packet removes the caster's field; removing a caster that has no entry does
        // nothing.
        if (!packet.active()) {
            FIELDS.remove(packet.casterId());
            return;
        }
        // Negative sizes are clamped to zero, which collapses the orbit radius or the vertical
        // spread; building a new FieldVisual regenerates all blade parameters from the seed.
        FIELDS.put(packet.casterId(), new FieldVisual(Math.max(0.0F, packet.width()),
                Math.max(0.0F, packet.height()), packet.visualSeed(), packet.activationGameTime()));
    }

    /**
     * Reacts only to AFTER_SKY and AFTER_LEVEL; every other stage returns without work.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;

        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            captureCleanView(level, event.getPoseStack());
            return;
        }

        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;

        // Reset all field state when the client level changes.
        if (level != activeLevel) {
            FIELDS.clear();
            BladeMillService.setClientActive(false);
            activeLevel = level;
        }
        // Nothing is drawn without a level or any fields. It is also skipped when the AFTER_SKY
        // capture belongs to another level, for example on a frame right after a world change.
        if (level == null || FIELDS.isEmpty()) return;

        // Render with the view pose captured at AFTER_SKY for this level.
        if (!hasCleanView || cleanViewLevel != level) return;
        Camera camera = event.getCamera();

        Vec3 cameraPosition = camera.m_90583_();
        PoseStack poseStack = cleanViewPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer consumer = buffers.m_6299_(RENDER_TYPE);
        float partialTick = event.getPartialTick();
        boolean firstPerson = minecraft.f_91066_.m_92176_().m_90612_();

        for (Map.Entry<UUID, FieldVisual> entry : FIELDS.entrySet()) {
            Player caster = level.m_46003_(entry.getKey());
            // Casters not found in this level, failing the m_6084_ check, or farther than 64
            // blocks are skipped; the squared distance is compared with 4096, which avoids a
            // square root.
            if (caster == null || !caster.m_6084_() || caster.m_20182_().m_82557_(cameraPosition) > 64.0D * 64.0D) continue;
            // The local player's own field is drawn at alpha 72 of 255 in first-person view and at
            // 220 otherwise, including for other casters.
            int alpha = firstPerson && caster == minecraft.f_91074_ ? 72 : 220;
            // Time is the level's m_46467_ value plus partialTick, so blade angles advance
            // smoothly between ticks.
            renderField(caster, entry.getValue(), level.m_46467_() + partialTick, partialTick,
                    cameraPosition, poseStack, consumer, alpha);
        }
        // Called once after the loop, so the quads of every caster's field are submitted together
        // under RENDER_TYPE.
        buffers.m_109912_(RENDER_TYPE);
    }

    /**
     * Copies the pose and normal matrices at AFTER_SKY; a null level invalidates the capture so
     * that AFTER_LEVEL draws nothing.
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
     * Builds a fresh stack whose top pose holds a copy of the captured matrices, so the
     * translation done in renderField never alters the capture itself.
     */
    private static PoseStack cleanViewPoseStack() {
        PoseStack poseStack = new PoseStack();
        poseStack.m_85850_().m_252922_().set(CLEAN_VIEW_POSE);
        poseStack.m_85850_().m_252943_().set(CLEAN_VIEW_NORMAL);
        return poseStack;
    }

    /**
     * Places the field at the caster's position, interpolated between the previous and current
     * tick and made relative to the camera, and raises it by half of the m_20206_ value; each
     * blade is then drawn as two crossed planes.
     */
    private static void renderField(Player caster, FieldVisual field, double now, float partialTick,
            Vec3 cameraPosition, PoseStack poseStack, VertexConsumer consumer, int alpha) {
        double x = Mth.m_14139_(partialTick, caster.f_19790_, caster.m_20185_()) - cameraPosition.f_82479_;
        double y = Mth.m_14139_(partialTick, caster.f_19791_, caster.m_20186_()) - cameraPosition.f_82480_ + caster.m_20206_() * 0.5D;
        double z = Mth.m_14139_(partialTick, caster.f_19792_, caster.m_20189_()) - cameraPosition.f_82481_;
        // Clamped at zero so that a field whose activation time is ahead of the client clock shows
        // its blades at their initial angles.
        double age = Math.max(0.0D, now - field.activationGameTime);
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        PoseStack.Pose pose = poseStack.m_85850_();
        // Each blade's orbit is derived from the field's seed.
        for (int blade = 0; blade < BLADE_COUNT; blade++) {
            // Example: initial angle 1.0, direction -1, speed factor 1.2 and age 10 give 1.0 − 12
            // × BASE_ANGULAR_SPEED, so that blade turns backwards at 1.2 times the base speed.
            double angle = field.initialAngles[blade] + field.directions[blade]
                    * BASE_ANGULAR_SPEED * field.speedFactors[blade] * age;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            double radius = field.width * field.radiusFactors[blade];
            Vec3 center = new Vec3(radius * cos, field.height * field.heightFactors[blade], radius * sin);
            // Derivative of the circle point, multiplied by the blade's direction, so the long
            // axis points along the blade's travel whichever way it spins.
            Vec3 tangent = new Vec3(-sin * field.directions[blade], 0.0D, cos * field.directions[blade]);
            Vec3 radial = new Vec3(cos, 0.0D, sin);
            // The first plane stands upright (tangent and vertical axis) and the second lies flat
            // (tangent and radial axis), so each blade shows as a cross from any viewing angle.
            renderBladePlane(consumer, pose, center, tangent, new Vec3(0.0D, 1.0D, 0.0D), alpha);
            renderBladePlane(consumer, pose, center, tangent, radial, alpha);
        }
        poseStack.m_85849_();
    }

    /**
     * Builds a rectangle around center with corners at ±length ±width and takes its normal from
     * the cross product of the two axes. It then emits the rectangle a second time with the corner
     * order reversed and the normal flipped, so both faces show.
     */
    private static void renderBladePlane(VertexConsumer consumer, PoseStack.Pose pose,
            Vec3 center, Vec3 longAxis, Vec3 wideAxis, int alpha) {
        Vec3 length = longAxis.m_82490_(HALF_LENGTH);
        Vec3 width = wideAxis.m_82490_(HALF_WIDTH);
        Vec3 a = center.m_82546_(length).m_82546_(width);
        Vec3 b = center.m_82549_(length).m_82546_(width);
        Vec3 c = center.m_82549_(length).m_82549_(width);
        Vec3 d = center.m_82546_(length).m_82549_(width);
        Vec3 normal = longAxis.m_82537_(wideAxis).m_82541_();
        texturedQuad(consumer, pose, a, b, c, d, normal, alpha);
        texturedQuad(consumer, pose, d, c, b, a, normal.m_82490_(-1.0D), alpha);
    }

    /**
     * Maps corners a, b, c, d to UVs (0,1), (1,1), (1,0), (0,0), so u runs along the long axis
     * from a to b.
     */
    private static void texturedQuad(VertexConsumer consumer, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            Vec3 normal, int alpha) {
        texturedVertex(consumer, pose, a, 0.0F, 1.0F, normal, alpha);
        texturedVertex(consumer, pose, b, 1.0F, 1.0F, normal, alpha);
        texturedVertex(consumer, pose, c, 1.0F, 0.0F, normal, alpha);
        texturedVertex(consumer, pose, d, 0.0F, 0.0F, normal, alpha);
    }

    /**
     * Writes one vertex: the position is transformed by the pose matrix, the colour is white with
     * the given alpha, the overlay is the default one and the light value is fixed, and the normal
     * is transformed by the normal matrix.
     */
    private static void texturedVertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 position,
            float u, float v, Vec3 normal, int alpha) {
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
     * Per-blade parameters drawn once from the seed when the field is created; they stay fixed for
     * the field's lifetime, and only time moves the blades.
     */
    private static final class FieldVisual {
        private final float width;
        private final float height;
        private final long activationGameTime;
        private final float[] radiusFactors = new float[BLADE_COUNT];
        private final float[] heightFactors = new float[BLADE_COUNT];
        private final float[] initialAngles = new float[BLADE_COUNT];
        private final float[] speedFactors = new float[BLADE_COUNT];
        private final int[] directions = new int[BLADE_COUNT];

        private FieldVisual(float width, float height, long seed, long activationGameTime) {
            this.width = width;
            this.height = height;
            this.activationGameTime = activationGameTime;
            RandomSource random = RandomSource.m_216335_(seed);
            for (int i = 0; i < BLADE_COUNT; i++) {
                // With each float draw in [0, 1): radius factor is 0.5 to 1.5, so a width of 4
                // puts blades 2 to 6 blocks from the axis. Height factor is −0.5 to 0.5 of the
                // field height around the caster's middle. Initial angle is anywhere on the
                // circle, and speed factor is 0.7 to 1.3.
                radiusFactors[i] = 0.5F + random.m_188501_();
                heightFactors[i] = random.m_188501_() - 0.5F;
                initialAngles[i] = random.m_188501_() * (float) (Math.PI * 2.0D);
                speedFactors[i] = 0.7F + random.m_188501_() * 0.6F;
                directions[i] = random.m_188499_() ? 1 : -1;
            }
        }
    }
}
