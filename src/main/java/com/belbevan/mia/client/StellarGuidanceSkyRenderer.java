/*
 * Each frame, after the cutout-block stage, scans the client level's entities for the strongest
 * sky-affecting influence, turns it into shader uniforms and draws a cube around the camera with
 * the sky shader. Static fields hold state for one level. The last influenced frame's parameters
 * are kept so that, once no influence is found, an exit animation can keep running from them. The
 * sky-mode value is also interpolated across frames. findInfluence picks the candidate,
 * influenceStrength fades it by horizontal distance, projectToScreen places the reveal centre, and
 * reset clears all state when the level changes or goes away.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.mixin.client.GameRendererAccessor;
import com.belbevan.mia.spell.council.CelestialAxisController;
import com.belbevan.mia.spell.council.CelestialAxisGeometry;
import com.belbevan.mia.spell.council.StellarGuidanceController;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/*
 * 在视野中绘制星导法术的天景，并负责进入、退场和天景模式切换的过渡动画。
 * 退场动画只依赖渲染侧保留的最后一帧参数。
 */
@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StellarGuidanceSkyRenderer {
    /**
     * Durations in ticks, compared against game time plus partial tick; the three ENTRY values
     * drive only StellarGuidanceController candidates, while axis candidates use their own offsets
     * in findInfluence.
     */
    private static final float ENTRY_WIPE_TICKS = 2.0F;
    private static final float ENTRY_COLOR_TICKS = 12.0F;
    private static final float ENTRY_STAR_TICKS = 15.0F;
    private static final float EXIT_TICKS = 4.0F;
    /**
     * Half edge length of the cube: vertices sit at plus or minus 16 around the pose origin passed
     * in by the event.
     */
    private static final float SKY_CUBE_RADIUS = 16.0F;
    /**
     * One buffer shared by every frame; it is begun, filled and finished within a single
     * onRenderLevel call.
     */
    private static final BufferBuilder SKY_BUFFER = new BufferBuilder(StellarGuidanceRenderType.SKY.m_110507_());
    /**
     * Level the state below belongs to; when the current level differs from this one, everything
     * is reset first.
     */
    private static ClientLevel activeLevel;
    private static boolean wasInfluenced;
    private static boolean exiting;
    private static double exitStartTime;
    /**
     * Copies of the last influenced frame's uniforms, replayed during the exit animation; the
     * reveal defaults 0.5/0.65 match the fixed centre used by StellarGuidanceController
     * candidates.
     */
    private static long retainedSeed;
    private static float retainedStrength;
    private static float retainedNightProgress;
    private static float retainedStarProgress;
    private static float retainedSkyMode;
    private static float retainedRevealX = 0.5F;
    private static float retainedRevealY = 0.65F;
    /**
     * Sky-mode interpolation state: false until the first influenced frame snaps the mode, and
     * cleared by reset.
     */
    private static boolean hasSkyMode;
    private static float modeFrom;
    private static float modeTo;
    private static double modeTransitionStart;

    private StellarGuidanceSkyRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        // Resetting to null ensures any later non-null level differs from activeLevel and starts
        // from clean state.
        if (level == null || player == null) {
            reset(null);
            return;
        }
        if (level != activeLevel) {
            reset(level);
        }

        float partialTick = event.getPartialTick();
        // Time in fractional ticks, e.g. game time 1000 with partial tick 0.25 gives 1000.25.
        double now = level.m_46467_() + partialTick;
        Influence influence = findInfluence(level, player, event.getCamera(), partialTick);
        float wipeProgress;
        float nightProgress;
        float starProgress;
        float exitProgress;
        float mode;
        float strength;
        long seed;
        float skyMode;
        float revealX;
        float revealY;
        if (influence != null) {
            // If an exit began at 100 and it is now 101, inherited is 1 - 0.25 = 0.75, so all
            // three progresses start no lower than 0.75.
            float inherited = exiting ? 1.0F - Mth.m_14036_((float) ((now - exitStartTime) / EXIT_TICKS), 0.0F, 1.0F) : 0.0F;
            // 退场途中被新的影响源打断时，从当前退场进度接续，避免进入动画完全重播。
            wipeProgress = Math.max(inherited, influence.wipeProgress());
            nightProgress = Math.max(inherited, influence.nightProgress());
            starProgress = Math.max(inherited, influence.starProgress());
            exitProgress = 0.0F;
            mode = 0.0F;
            strength = influence.strength();
            seed = influence.seed();
            skyMode = updateSkyMode(now, influence.skyMode());
            revealX = influence.revealX();
            revealY = influence.revealY();
            // Kept every influenced frame so an exit can start from exactly what was last shown.
            retainedSeed = seed;
            retainedStrength = strength;
            retainedNightProgress = nightProgress;
            retainedStarProgress = starProgress;
            retainedSkyMode = skyMode;
            retainedRevealX = revealX;
            retainedRevealY = revealY;
            wasInfluenced = true;
            exiting = false;
        } else {
            // Only the first frame without influence starts the exit clock; later frames reuse
            // exitStartTime.
            if (wasInfluenced) {
                wasInfluenced = false;
                exiting = true;
                exitStartTime = now;
            }
            if (!exiting) {
                return;
            }

            // With EXIT_TICKS 4, two ticks after the exit started this is 0.5; at 1 the effect
            // stops drawing and stays off until influence returns.
            exitProgress = Mth.m_14036_((float) ((now - exitStartTime) / EXIT_TICKS), 0.0F, 1.0F);
            if (exitProgress >= 1.0F) {
                exiting = false;
                return;
            }
            // Wipe is held full and TransitionMode 1 marks the exit, so the shader fades using
            // ExitProgress instead.
            wipeProgress = 1.0F;
            nightProgress = retainedNightProgress;
            // 退场时星芒随退场进度平滑衰减到 0。
            starProgress = retainedStarProgress * (1.0F - smoothStep(exitProgress));
            mode = 1.0F;
            strength = retainedStrength;
            seed = retainedSeed;
            skyMode = retainedSkyMode;
            revealX = retainedRevealX;
            revealY = retainedRevealY;
        }

        // Returns without drawing when no shader is available, but the state updates above have
        // already happened.
        ShaderInstance shader = StellarGuidanceShaders.sky();
        if (shader == null) {
            return;
        }

        setUniform(shader, "ScreenSize", minecraft.m_91268_().m_85441_(), minecraft.m_91268_().m_85442_());
        setUniform(shader, "WipeProgress", wipeProgress);
        setUniform(shader, "NightProgress", nightProgress);
        setUniform(shader, "StarProgress", starProgress);
        setUniform(shader, "ExitProgress", exitProgress);
        setUniform(shader, "TransitionMode", mode);
        setUniform(shader, "EffectStrength", strength);
        // Only the seed's low 16 bits reach the shader, scaled into 0 to 1, e.g. 0x8000 gives
        // about 0.5.
        setUniform(shader, "VisualSeed", (seed & 0xFFFFL) / 65535.0F);
        setUniform(shader, "SkyMode", skyMode);
        setUniform(shader, "RevealCenter", revealX, revealY);

        // 每帧重建天空立方体并立即绘制。
        SKY_BUFFER.m_166779_(StellarGuidanceRenderType.SKY.m_173186_(), StellarGuidanceRenderType.SKY.m_110508_());
        // Uses the event's pose stack, so the cube is centred where that stack's origin is.
        drawSkyCube(SKY_BUFFER, event.getPoseStack(), SKY_CUBE_RADIUS);
        drawSkyImmediately(SKY_BUFFER.m_231175_());
    }

    private static void drawSkyImmediately(BufferBuilder.RenderedBuffer renderedBuffer) {
        // Depth testing and depth writes are off so the cube neither is hidden by nor overwrites
        // world depth; the finally block clears the render type state and restores both even if
        // the upload throws.
        StellarGuidanceRenderType.SKY.m_110185_();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            BufferUploader.m_231202_(renderedBuffer);
        } finally {
            StellarGuidanceRenderType.SKY.m_110188_();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    private static Influence findInfluence(ClientLevel level, LocalPlayer player, Camera camera, float partialTick) {
        Influence best = null;
        // Entities for which the first check is true are skipped.
        for (Entity entity : level.m_104735_()) {
            if (entity.m_213877_()) {
                continue;
            }

            Influence candidate = null;
            if (entity instanceof CelestialAxisController axis) {
                Entity caster = axis.getCaster();
                // The caster is matched by entity id, not by reference.
                boolean isCaster = caster != null && caster.m_19879_() == player.m_19879_();
                float strength = influenceStrength(player, axis, 4.0F, isCaster);
                if (strength > 0.0F) {
                    // Age in fractional ticks since the entity was created.
                    float age = axis.f_19797_ + partialTick;
                    Vec3 revealOrigin = axis.m_20182_();
                    if (isCaster) {
                        // For the caster the reveal follows the locally computed aim origin,
                        // falling back to the entity position when that is null.
                        CelestialAxisGeometry.AimGeometry local = CelestialAxisCameraController.localAimGeometry(axis, partialTick);
                        if (local != null) {
                            revealOrigin = local.origin();
                        }
                    }
                    float[] reveal = projectToScreen(camera, revealOrigin, partialTick);
                    // Axis timings start late: at age 10, wipe is 0.5, night 5/12 ≈ 0.42 and star
                    // 4/15 ≈ 0.27. Sky mode 1, priority 2, or 3 for the caster.
                    candidate = new Influence(
                            Mth.m_14036_((age - 5.0F) / 10.0F, 0.0F, 1.0F),
                            Mth.m_14036_((age - 5.0F) / 12.0F, 0.0F, 1.0F),
                            Mth.m_14036_((age - 6.0F) / 15.0F, 0.0F, 1.0F),
                            strength,
                            axis.getVisualSeed(),
                            1.0F,
                            reveal[0],
                            reveal[1],
                            2 + (isCaster ? 1 : 0));
                }
            } else if (entity instanceof StellarGuidanceController controller) {
                Entity caster = controller.getCaster();
                boolean isCaster = caster != null && caster.m_19879_() == player.m_19879_();
                float strength = influenceStrength(player, controller, controller.getFieldRadius(), isCaster);
                if (strength > 0.0F) {
                    float age = controller.f_19797_ + partialTick;
                    // At age 6 wipe is 1, night 0.5 and star 0.4. Sky mode 0, fixed reveal centre,
                    // priority 1 for the caster, else 0.
                    candidate = new Influence(
                            Mth.m_14036_(age / ENTRY_WIPE_TICKS, 0.0F, 1.0F),
                            Mth.m_14036_(age / ENTRY_COLOR_TICKS, 0.0F, 1.0F),
                            Mth.m_14036_(age / ENTRY_STAR_TICKS, 0.0F, 1.0F),
                            strength,
                            controller.getVisualSeed(),
                            0.0F,
                            0.5F,
                            0.65F,
                            isCaster ? 1 : 0);
                }
            }

            // Higher priority always wins, so any axis candidate beats any controller one; on
            // equal priority the stronger wins, and an exact tie keeps the earlier entity.
            if (candidate != null && (best == null
                    || candidate.priority() > best.priority()
                    || candidate.priority() == best.priority() && candidate.strength() > best.strength())) {
                best = candidate;
            }
        }
        return best;
    }

    private static float influenceStrength(LocalPlayer player, Entity center, float radius, boolean isCaster) {
        // The caster gets full strength at any distance.
        if (isCaster) {
            return 1.0F;
        }
        // Only horizontal distance counts; height is ignored.
        double dx = player.m_20185_() - center.m_20185_();
        double dz = player.m_20189_() - center.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Strength falls from 1 to 0 between radius - 1 and radius + 1. With radius 4 it is 1 up
        // to 3 blocks, smoothStep(0.5) gives 0.5 at 4, and 0 from 5 on.
        float edgeStart = Math.max(0.0F, radius - 1.0F);
        return 1.0F - smoothStep(Mth.m_14036_((float) ((distance - edgeStart) / 2.0), 0.0F, 1.0F));
    }

    /**
     * The first call snaps to the target. Later, a changed target restarts a 4-tick smoothed blend
     * from the current value, so a reversal mid-blend does not jump. Example: going 0 to 1, after
     * 2 ticks the value is 0.5; if the target flips back to 0 there, the blend runs from 0.5 to 0.
     */
    private static float updateSkyMode(double now, float target) {
        if (!hasSkyMode) {
            hasSkyMode = true;
            modeFrom = target;
            modeTo = target;
            modeTransitionStart = now;
            return target;
        }

        float current = Mth.m_14179_(smoothStep(Mth.m_14036_((float) ((now - modeTransitionStart) / 4.0), 0.0F, 1.0F)), modeFrom, modeTo);
        // Differences of 0.001 or less count as the same target, so the blend is not restarted.
        if (Math.abs(target - modeTo) > 0.001F) {
            modeFrom = current;
            modeTo = target;
            modeTransitionStart = now;
        }
        return Mth.m_14179_(smoothStep(Mth.m_14036_((float) ((now - modeTransitionStart) / 4.0), 0.0F, 1.0F)), modeFrom, modeTo);
    }

    /**
     * Builds look, right and up vectors from the camera's yaw and pitch and projects the offset to
     * normalised screen coordinates from 0 to 1.
     */
    private static float[] projectToScreen(Camera camera, Vec3 worldPosition, float partialTick) {
        Vec3 delta = worldPosition.m_82546_(camera.m_90583_());
        float yaw = camera.m_90590_() * ((float) Math.PI / 180.0F);
        float pitch = camera.m_90589_() * ((float) Math.PI / 180.0F);
        Vec3 look = new Vec3(-Mth.m_14031_(yaw) * Mth.m_14089_(pitch), -Mth.m_14031_(pitch), Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
        Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0.0D, -Mth.m_14031_(yaw));
        Vec3 up = right.m_82537_(look).m_82541_();
        double forward = delta.m_82526_(look);
        double horizontal = delta.m_82526_(right);
        double vertical = delta.m_82526_(up);
        // Points behind or almost at the camera are pushed to the screen edge on the side they
        // lie, e.g. right and above gives (1, 1).
        if (forward <= 0.05D) {
            return new float[]{horizontal >= 0.0D ? 1.0F : 0.0F, vertical >= 0.0D ? 1.0F : 0.0F};
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Each window size is floored at 1 so a zero size cannot divide by zero.
        double aspect = Math.max(1.0D, minecraft.m_91268_().m_85441_()) / Math.max(1.0D, minecraft.m_91268_().m_85442_());
        double fov = ((GameRendererAccessor) Minecraft.m_91087_().f_91063_).mia$getFov(camera, partialTick, true);
        double tanHalfFov = Math.tan(Math.toRadians(Mth.m_14008_(fov, 1.0D, 179.0D) * 0.5D));
        // Example: offset 1 right and 2 forward at fov 70 with a 16:9 window gives 0.5 + 1 / (4 ·
        // 0.700 · 1.778) ≈ 0.70; results are then clamped into the screen.
        float x = (float) (0.5D + horizontal / (2.0D * forward * tanHalfFov * aspect));
        float y = (float) (0.5D + vertical / (2.0D * forward * tanHalfFov));
        return new float[]{Mth.m_14036_(x, 0.0F, 1.0F), Mth.m_14036_(y, 0.0F, 1.0F)};
    }

    /**
     * Draws six quads of four vertices each, one per cube face, all through the pose's matrix.
     */
    private static void drawSkyCube(VertexConsumer consumer, PoseStack poseStack, float radius) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float near = -radius;
        float far = radius;
        face(consumer, matrix, near, near, near, near, far, near, far, far, near, far, near, near);
        face(consumer, matrix, far, near, far, far, far, far, near, far, far, near, near, far);
        face(consumer, matrix, near, near, far, near, far, far, near, far, near, near, near, near);
        face(consumer, matrix, far, near, near, far, far, near, far, far, far, far, near, far);
        face(consumer, matrix, near, far, near, near, far, far, far, far, far, far, far, near);
        face(consumer, matrix, near, near, far, near, near, near, far, near, near, far, near, far);
    }

    private static void face(
            VertexConsumer consumer,
            Matrix4f matrix,
            float ax, float ay, float az,
            float bx, float by, float bz,
            float cx, float cy, float cz,
            float dx, float dy, float dz) {
        skyVertex(consumer, matrix, ax, ay, az);
        skyVertex(consumer, matrix, bx, by, bz);
        skyVertex(consumer, matrix, cx, cy, cz);
        skyVertex(consumer, matrix, dx, dy, dz);
    }

    /**
     * Every vertex is opaque white, so any colour on screen comes from the shader.
     */
    private static void skyVertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z) {
        consumer.m_252986_(matrix, x, y, z).m_6122_(255, 255, 255, 255).m_5752_();
    }

    /**
     * Uniforms the shader does not declare are skipped, so the shader may leave any of them out.
     */
    private static void setUniform(ShaderInstance shader, String name, float value) {
        if (shader.m_173348_(name) != null) {
            shader.m_173348_(name).m_5985_(value);
        }
    }

    private static void setUniform(ShaderInstance shader, String name, float x, float y) {
        if (shader.m_173348_(name) != null) {
            shader.m_173348_(name).m_7971_(x, y);
        }
    }

    /**
     * Cubic ease 3x² - 2x³ for inputs already clamped to 0 to 1, e.g. 0.25 gives 0.15625 and 0.5
     * gives 0.5.
     */
    private static float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Clears every static field back to its initial value and binds the state to the given level,
     * which may be null.
     */
    private static void reset(ClientLevel level) {
        activeLevel = level;
        wasInfluenced = false;
        exiting = false;
        exitStartTime = 0.0D;
        retainedSeed = 0L;
        retainedStrength = 0.0F;
        retainedNightProgress = 0.0F;
        retainedStarProgress = 0.0F;
        retainedSkyMode = 0.0F;
        retainedRevealX = 0.5F;
        retainedRevealY = 0.65F;
        hasSkyMode = false;
        modeFrom = 0.0F;
        modeTo = 0.0F;
        modeTransitionStart = 0.0D;
    }

    /**
     * One candidate's entry progresses, fade strength, seed, target sky mode, reveal centre in
     * screen units, and the priority findInfluence ranks candidates by.
     */
    private record Influence(
            float wipeProgress,
            float nightProgress,
            float starProgress,
            float strength,
            long seed,
            float skyMode,
            float revealX,
            float revealY,
            int priority) {
    }
}
