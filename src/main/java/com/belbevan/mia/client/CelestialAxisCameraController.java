/*
 * Drives a client-side camera effect while the local player is the caster of a
 * CelestialAxisController entity. At the start of each client tick it looks for such a controller
 * in the level and moves a shared strength value toward 1 over ENTRY_TICKS or toward 0 over
 * EXIT_TICKS. While strength is rising it forces the third-person-back camera and clamps the
 * player's pitch, and it saves the prior camera type so it can restore it once strength reaches
 * zero. At render time, cameraTransform and the FOV handler blend the vanilla camera toward a
 * shoulder orbit aimed at the spell's aim point, using strength interpolated by partial tick.
 * Logging out, unloading a client level or changing level resets all static state at once.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.spell.council.CelestialAxisController;
import com.belbevan.mia.spell.council.CelestialAxisGeometry;
import com.mna.api.spells.attributes.Attribute;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge bus for the client only, so every handler below is static.
 */
@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialAxisCameraController {

    /**
     * Each active tick adds 1/8 = 0.125, so strength climbs from 0 to 1 in eight ticks.
     */
    private static final float ENTRY_TICKS = 8.0F;

    /**
     * Each inactive tick subtracts 1/6 (about 0.167), so full strength fades out in about six
     * ticks.
     */
    private static final float EXIT_TICKS = 6.0F;

    /**
     * At full eased strength, the horizontal camera offset swings this many degrees toward the
     * camera's right.
     */
    private static final float SHOULDER_ORBIT_DEGREES = 32.0F;

    /**
     * Added to the camera's current elevation angle at full strength; the sum is then clamped to
     * between -55 and 68 degrees.
     */
    private static final float VERTICAL_ORBIT_DEGREES = 25.0F;

    /**
     * Extra sideways offset in blocks along the horizontal right vector, scaled by the eased
     * strength.
     */
    private static final double SHOULDER_NUDGE = 0.16D;

    /**
     * Extra upward offset in blocks, scaled by the eased strength.
     */
    private static final double CAMERA_LIFT = 0.30D;

    /**
     * Gap in blocks that is kept between the camera and a block hit by the clip ray.
     */
    private static final double CAMERA_WALL_MARGIN = 0.08D;

    /**
     * Level in which the current state was gathered; when a different level appears, everything is
     * reset.
     */
    private static ClientLevel activeLevel;

    /**
     * Controller found on the latest tick, or null once none is found; afterMouseTurn and
     * cameraTransform read it.
     */
    private static CelestialAxisController activeController;

    /**
     * Non-null exactly while this class has taken over the camera type; it also acts as the switch
     * that enables the FOV and camera overrides.
     */
    private static CameraType savedCameraType;

    private static float previousStrength;

    private static float strength;

    private CelestialAxisCameraController() {
    }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        // Only the START phase is handled, so strength advances once per tick.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }

        final Minecraft minecraft = Minecraft.m_91087_();
        final ClientLevel level = minecraft.f_91073_;
        final LocalPlayer player = minecraft.f_91074_;

        if (level == null || player == null) {
            restoreImmediately(minecraft);
            return;
        }

        // On a level switch, the old camera type is restored and strength is zeroed before the new
        // level is tracked.
        if (activeLevel != level) {
            restoreImmediately(minecraft);
            activeLevel = level;
        }

        final CelestialAxisController controller = findController(level, player);
        // Captured before the update so interpolatedStrength can blend across this tick's step.
        previousStrength = strength;

        if (controller != null && player.m_6084_()) {
            // The camera type is saved only on the first active tick; otherwise the forced
            // THIRD_PERSON_BACK would overwrite the player's original choice.
            if (savedCameraType == null) {
                savedCameraType = minecraft.f_91066_.m_92176_();
            }

            activeController = controller;
            strength = Math.min(1.0F, strength + (1.0F / ENTRY_TICKS));
            minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            // The pitch is clamped every tick here, and afterMouseTurn clamps it again between
            // ticks.
            enforcePitch(player, controller);
        } else {
            activeController = null;
            // Math.max keeps float rounding from pushing strength below zero.
            strength = Math.max(0.0F, strength - (1.0F / EXIT_TICKS));

            // Stay in third person until the exit transition has fully faded out
            if (savedCameraType != null && strength > 0.0F) {
                minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            } else if (savedCameraType != null) {
                // Strength has reached zero, so the saved camera type is put back and cleared.
                restoreCameraType(minecraft);
            }
        }
    }

    /**
     * Lowest priority makes this run after other handlers, so it blends whatever modifier they
     * left. For example, an eased factor of 1 replaces it with 1.0, and 0.5 lands halfway.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onComputeFovModifier(final ComputeFovModifierEvent event) {
        final Minecraft minecraft = Minecraft.m_91087_();

        if (event.getPlayer() != minecraft.f_91074_ || savedCameraType == null) {
            return;
        }

        final float factor = smoothStep(interpolatedStrength(minecraft.m_91296_()));
        event.setNewFovModifier(Mth.m_14179_(factor, event.getNewFovModifier(), 1.0F));
    }

    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        restoreImmediately(Minecraft.m_91087_());
    }

    @SubscribeEvent
    public static void onLevelUnload(final LevelEvent.Unload event) {
        // Only client-level unloads reset the state; server-level unloads are ignored.
        if (event.getLevel() instanceof ClientLevel) {
            restoreImmediately(Minecraft.m_91087_());
        }
    }

    /**
     * Reapplies the pitch constraint outside the tick. It does nothing when no controller was
     * found on the last tick.
     */
    public static void afterMouseTurn() {
        final Minecraft minecraft = Minecraft.m_91087_();

        if (activeController != null && minecraft.f_91074_ != null) {
            enforcePitch(minecraft.f_91074_, activeController);
        }
    }

    public static boolean isLocalCaster(final CelestialAxisController controller) {
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        final Entity caster = controller == null ? null : controller.getCaster();

        // Caster and player are matched by their m_19879_ values, not by reference; the result is
        // false when the controller, caster or player is null.
        return player != null && caster != null && caster.m_19879_() == player.m_19879_();
    }

    public static Vec3 localAimDirection(final CelestialAxisController controller,
                                         final float partialTick) {
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;

        // For anyone other than the local caster, the controller's stored aim direction is used as
        // is.
        if (player == null || !isLocalCaster(controller)) {
            return controller.getAimDirection();
        }

        // Yaw and pitch are blended between their previous and current tick values, so the beam
        // follows the mouse smoothly between ticks.
        final float yaw = Mth.m_14189_(partialTick, player.f_19859_, player.m_146908_());
        final float pitch = Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
        // f_19797_ plus partialTick gives the constraint a fractional tick time.
        final float live = controller.f_19797_ + partialTick;

        return CelestialAxisGeometry.constrainedDirection(
                yaw,
                pitch,
                live,
                controller.getCastStartPitch()
        );
    }

    public static CelestialAxisGeometry.AimGeometry localAimGeometry(final CelestialAxisController controller,
                                                                    final float partialTick) {
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;

        // Null tells the caller that no locally predicted aim exists for this controller.
        if (player == null || !isLocalCaster(controller)) {
            return null;
        }

        // The aim is solved from the predicted direction and the controller's RANGE shape
        // attribute.
        return CelestialAxisGeometry.solveAim(
                player,
                localAimDirection(controller, partialTick),
                controller.getShapeAttribute(Attribute.RANGE),
                partialTick
        );
    }

    public static CameraTransform cameraTransform(final Camera camera,
                                                  final float partialTick) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final LocalPlayer player = minecraft.f_91074_;

        // Null means no override applies: there is no player, the camera is not attached to the
        // player, or this class does not hold the camera type.
        if (player == null || camera.m_90592_() != player || savedCameraType == null) {
            return null;
        }

        final float factor = smoothStep(interpolatedStrength(partialTick));

        // A near-zero eased strength leaves the vanilla camera untouched.
        if (factor <= 0.0001F) {
            return null;
        }

        final Vec3 cameraPos = camera.m_90583_();
        final Vec3 eye = player.m_20299_(partialTick);
        // The vector from m_252775_, negated, serves as the right direction.
        final Vec3 right = new Vec3(camera.m_252775_()).m_82490_(-1.0D);
        Vec3 horizontalRight = new Vec3(right.f_82479_, 0.0D, right.f_82481_);

        // Normalising is skipped for a near-zero vector, so it stays zero and adds no sideways
        // shift.
        if (horizontalRight.m_82556_() > 1.0E-8D) {
            horizontalRight = horizontalRight.m_82541_();
        }

        // The vanilla camera's offset from the eye; its horizontal part gives the direction behind
        // the player.
        final Vec3 fromEye = cameraPos.m_82546_(eye);
        Vec3 horizontalBack = new Vec3(fromEye.f_82479_, 0.0D, fromEye.f_82481_);
        final double horizontalDistance = horizontalBack.m_82553_();

        if (horizontalDistance > 1.0E-6D) {
            horizontalBack = horizontalBack.m_82541_();
        }

        // Orbit the vanilla third-person camera upward and toward the shoulder, keeping its distance
        final double distance = Math.max(1.0E-6D, fromEye.m_82553_());
        // The clamp keeps rounding from pushing the asin argument past ±1.
        final double currentPitch = Math.asin(Mth.m_14008_(fromEye.f_82480_ / distance, -1.0D, 1.0D));
        final double add = Math.toRadians(VERTICAL_ORBIT_DEGREES * factor);
        // For example, a current elevation of 10° at factor 1 becomes 35°, which lies inside the
        // clamp range.
        final double pitch = Mth.m_14008_(
                currentPitch + add,
                Math.toRadians(-55.0D),
                Math.toRadians(68.0D)
        );
        final double orbit = Math.toRadians(SHOULDER_ORBIT_DEGREES * factor);
        // Splitting the radius into cos and sin parts keeps the camera at the same distance from
        // the eye after the orbit.
        final double flatDistance = distance * Math.cos(pitch);

        // The direction behind the player is rotated toward the right by the orbit angle; at 32°
        // that is 0.848 of flatDistance back and 0.530 to the side.
        Vec3 target = horizontalBack
                .m_82490_(flatDistance * Math.cos(orbit))
                .m_82549_(horizontalRight.m_82490_(flatDistance * Math.sin(orbit)));

        // With distance 4 and elevation 35° at full strength, the camera rises 4·sin35° ≈ 2.29
        // blocks, plus 0.30 of lift.
        target = eye.m_82549_(target)
                .m_82549_(horizontalRight.m_82490_(SHOULDER_NUDGE * factor))
                .m_82520_(0.0D, distance * Math.sin(pitch) + CAMERA_LIFT * factor, 0.0D);

        target = clipCameraShift(player, eye, target);

        final CelestialAxisController controller = activeController;
        final Vec3 aim;

        // Uses the solved aim point when geometry exists; otherwise it uses a point 16 blocks
        // along the m_20252_ direction.
        if (controller != null && !controller.m_213877_()) {
            final CelestialAxisGeometry.AimGeometry geometry =
                    localAimGeometry(controller, partialTick);

            aim = geometry == null
                    ? eye.m_82549_(player.m_20252_(partialTick).m_82490_(16.0D))
                    : geometry.aimPoint();
        } else {
            aim = eye.m_82549_(player.m_20252_(partialTick).m_82490_(16.0D));
        }

        final Vec3 toAim = aim.m_82546_(target);

        // If the camera sits on the aim point, there is no direction to face, so the current
        // rotation is kept.
        if (toAim.m_82556_() < 1.0E-8D) {
            return new CameraTransform(target, camera.m_90590_(), camera.m_90589_());
        }

        // Turn the camera toward the aim point, blended by the transition strength
        final Vec3 direction = toAim.m_82541_();
        // Yaw 0 faces +Z: a direction of (0,0,1) gives 0°, and (-1,0,0) gives atan2(1,0) = 90°.
        // Looking upward gives a negative pitch.
        final float aimYaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        final float aimPitch = (float) Math.toDegrees(-Math.asin(direction.f_82480_));
        final float yaw = Mth.m_14189_(factor, camera.m_90590_(), aimYaw);
        final float cameraPitch = Mth.m_14179_(factor, camera.m_90589_(), aimPitch);

        return new CameraTransform(target, yaw, cameraPitch);
    }

    /**
     * Linear scan that returns the first controller not flagged by m_213877_ whose caster's
     * m_19879_ matches the player, or null if none does.
     */
    private static CelestialAxisController findController(final ClientLevel level,
                                                         final LocalPlayer player) {
        for (final Entity entity : level.m_104735_()) {
            if (entity instanceof CelestialAxisController controller && !controller.m_213877_()) {
                final Entity caster = controller.getCaster();

                if (caster != null && caster.m_19879_() == player.m_19879_()) {
                    return controller;
                }
            }
        }

        return null;
    }

    /**
     * Writes the clamped pitch into both f_19860_ and the current pitch, so interpolation from the
     * previous value cannot swing back past the limit. The tolerance skips writes when nothing
     * changed.
     */
    private static void enforcePitch(final LocalPlayer player,
                                     final CelestialAxisController controller) {
        final float pitch = CelestialAxisGeometry.constrainedPitch(
                player.m_146909_(),
                controller.f_19797_,
                controller.getCastStartPitch()
        );

        if (Math.abs(pitch - player.m_146909_()) > 0.0001F) {
            player.f_19860_ = pitch;
            player.m_146926_(pitch);
        }
    }

    // Pulls the camera back toward the eye so it stays just in front of any blocking wall
    private static Vec3 clipCameraShift(final LocalPlayer player,
                                        final Vec3 eye,
                                        final Vec3 target) {
        final Vec3 shift = target.m_82546_(eye);
        final double distance = shift.m_82553_();

        // A zero-length shift has nothing to clip, and skipping it avoids dividing by zero below.
        if (distance < 1.0E-6D) {
            return target;
        }

        // The ray runs from the eye to the target against block colliders and ignores fluids.
        final HitResult hit = player.m_9236_().m_45547_(new ClipContext(
                eye,
                target,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));

        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return target;
        }

        // For example, a hit 2.5 blocks away allows 2.42; with a shift of 4 the vector is scaled
        // by 0.605. A hit beyond the target leaves the target unchanged.
        final double allowed = Math.max(0.0D, eye.m_82554_(hit.m_82450_()) - CAMERA_WALL_MARGIN);

        return eye.m_82549_(shift.m_82490_(Math.min(distance, allowed) / distance));
    }

    /**
     * Linear blend of the last two tick values; with previous 0.25, current 0.375 and partialTick
     * 0.5, it gives 0.3125.
     */
    private static float interpolatedStrength(final float partialTick) {
        final float alpha = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        return Mth.m_14036_(Mth.m_14179_(alpha, previousStrength, strength), 0.0F, 1.0F);
    }

    /**
     * Eases with 3a² − 2a³: 0.5 maps to 0.5 and 0.25 maps to 0.15625, so the motion starts and
     * ends gently.
     */
    private static float smoothStep(final float alpha) {
        final float clamped = Mth.m_14036_(alpha, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * The camera type is restored first, while savedCameraType is still set, and then all strength
     * and tracking state is zeroed.
     */
    private static void restoreImmediately(final Minecraft minecraft) {
        restoreCameraType(minecraft);
        activeController = null;
        activeLevel = null;
        previousStrength = 0.0F;
        strength = 0.0F;
    }

    private static void restoreCameraType(final Minecraft minecraft) {
        if (savedCameraType != null) {
            minecraft.f_91066_.m_92157_(savedCameraType);
            savedCameraType = null;
        }
    }

    /**
     * Camera position and rotation in degrees for the caller to apply.
     */
    public record CameraTransform(Vec3 position, float yaw, float pitch) {
    }
}
