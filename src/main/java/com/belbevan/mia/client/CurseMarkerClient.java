/*
 * Draws a small textured marker above each living entity whose id was last passed to accept with
 * active true. accept adds or removes ids in a shared set. At AFTER_SKY, captureView copies the
 * view pose; at AFTER_LEVEL, render rebuilds a stack from that copy, places one quad per active
 * entity in range, rotated by the camera's m_253121_(), and then draws the marker buffer. The set
 * and the captured pose are tied to one level: losing the level or switching to another empties
 * the set and waits for a fresh capture.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CurseMarkerClient {
    private static final ResourceLocation CURSE_MARKER_TEXTURE = MnAIntegratedAdventures.id("textures/effect/bestow_curse_marker.png");
    private static final RenderType CURSE_MARKER_RENDER_TYPE = RenderType.m_110473_(CURSE_MARKER_TEXTURE);
    /**
     * A buffer source owned by this class, with a builder of size 2048 for the marker type and a
     * fallback of size 256, so marker drawing stays apart from other render buffers.
     */
    private static final MultiBufferSource.BufferSource CURSE_MARKER_BUFFERS = MultiBufferSource.m_109900_(
            Map.of(CURSE_MARKER_RENDER_TYPE, new BufferBuilder(2048)),
            new BufferBuilder(256));
    /**
     * Ids of entities to mark. A repeated accept(id, true) adds nothing, and removing an absent id
     * does nothing.
     */
    private static final Set<UUID> ACTIVE = new HashSet<>();
    private static final Matrix4f CLEAN_VIEW_POSE = new Matrix4f();
    private static final Matrix3f CLEAN_VIEW_NORMAL = new Matrix3f();
    private static ClientLevel cleanViewLevel;
    /**
     * True only after a capture made in a loaded level; render checks it together with
     * cleanViewLevel.
     */
    private static boolean hasCleanView;
    /**
     * The level the ACTIVE set belongs to; a mismatch during render empties the set.
     */
    private static ClientLevel lastLevel;

    private CurseMarkerClient() {
    }

    public static void accept(UUID targetId, boolean active) {
        if (active) {
            ACTIVE.add(targetId);
        } else {
            ACTIVE.remove(targetId);
        }
    }

    /**
     * HIGHEST priority at AFTER_SKY copies the pose before other listeners at that stage run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureView(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        captureCleanView(minecraft.f_91073_, event.getPoseStack());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // With no level loaded, all ids and the capture are dropped.
        if (level == null) {
            ACTIVE.clear();
            hasCleanView = false;
            cleanViewLevel = null;
            lastLevel = null;
            return;
        }
        if (!hasCleanView || cleanViewLevel != level) {
            return;
        }
        // The first render in a new level empties ACTIVE, including ids accepted after the switch
        // but before this pass.
        if (lastLevel != level) {
            ACTIVE.clear();
            lastLevel = level;
        }
        if (ACTIVE.isEmpty()) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        MultiBufferSource.BufferSource buffers = CURSE_MARKER_BUFFERS;
        PoseStack poseStack = cleanViewPoseStack();
        // Iterates a copy of the set, so the loop works from a fixed snapshot.
        for (UUID targetId : Set.copyOf(ACTIVE)) {
            Entity entity = findEntity(level, targetId);
            // Skips missing or non-living entities, entities for which m_6084_() is false, and any
            // whose m_20238_ value from the camera exceeds 64.0 * 64.0 = 4096.
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()
                    || living.m_20238_(cameraPosition) > 64.0 * 64.0) {
                continue;
            }

            // Each axis passes the partial tick, a stored field and the current coordinate through
            // m_14139_. The result is raised by 1.2 times m_20206_() and made relative to the
            // camera position before translating.
            float partial = event.getPartialTick();
            Vec3 position = new Vec3(
                    Mth.m_14139_(partial, living.f_19790_, living.m_20185_()),
                    Mth.m_14139_(partial, living.f_19791_, living.m_20186_()),
                    Mth.m_14139_(partial, living.f_19792_, living.m_20189_()))
                    .m_82520_(0.0D, living.m_20206_() * 1.2D, 0.0D)
                    .m_82546_(cameraPosition);

            // Push and pop bracket each marker, so one entity's translation and rotation never
            // carry over into the next.
            poseStack.m_85836_();
            poseStack.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
            poseStack.m_252781_(camera.m_253121_());
            renderBillboard(buffers.m_6299_(CURSE_MARKER_RENDER_TYPE),
                    poseStack.m_85850_(), 0.25F, 255);
            poseStack.m_85849_();
        }
        // Draws the batched markers for this render type once, after every entity has been added.
        buffers.m_109912_(CURSE_MARKER_RENDER_TYPE);
    }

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

    private static PoseStack cleanViewPoseStack() {
        PoseStack poseStack = new PoseStack();
        poseStack.m_85850_().m_252922_().set(CLEAN_VIEW_POSE);
        poseStack.m_85850_().m_252943_().set(CLEAN_VIEW_NORMAL);
        return poseStack;
    }

    /**
     * Linear scan over m_104735_(). It returns null when no entity has the id, and the caller then
     * skips that id.
     */
    private static Entity findEntity(ClientLevel level, UUID targetId) {
        for (Entity entity : level.m_104735_()) {
            if (targetId.equals(entity.m_20148_())) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Builds a square quad, size units wide, centred on the pose origin in its XY plane; with size
     * 0.25 the corners sit at plus or minus 0.125. The top corners take v = 0 and the bottom
     * corners v = 1.
     */
    private static void renderBillboard(VertexConsumer consumer, PoseStack.Pose pose, float size, int alpha) {
        float half = size * 0.5F;
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();

        vertex(consumer, matrix, normal, -half, -half, 0.0F, 1.0F, alpha);
        vertex(consumer, matrix, normal, half, -half, 1.0F, 1.0F, alpha);
        vertex(consumer, matrix, normal, half, half, 1.0F, 0.0F, alpha);
        vertex(consumer, matrix, normal, -half, half, 0.0F, 0.0F, alpha);
    }

    /**
     * Each vertex is white with the given alpha, and carries the OverlayTexture f_118083_ value,
     * the fixed light value 15728880, and the normal (0, 0, 1) passed with the pose normal matrix.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                               float x, float y, float u, float v, int alpha) {
        consumer.m_252986_(matrix, x, y, 0.0F)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }
}
