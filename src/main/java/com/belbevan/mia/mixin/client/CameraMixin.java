/*
 * Overrides the camera after Camera.setup finishes. It asks CelestialAxisCameraController for a
 * transform for this camera and partial tick. When one is returned, it passes the position to
 * m_90581_ and the yaw and pitch to m_90572_. A null transform leaves the vanilla result
 * untouched.
 */
package com.belbevan.mia.mixin.client;

import com.belbevan.mia.client.CelestialAxisCameraController;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Camera.class, priority = 1100)
public abstract class CameraMixin {
    @Shadow
    protected abstract void m_90581_(Vec3 position);

    @Shadow
    protected abstract void m_90572_(float yaw, float pitch);

    /**
     * Injecting at RETURN applies the override after vanilla placement, so the rest of setup
     * cannot overwrite it.
     */
    @Inject(method = "setup", at = @At("RETURN"))
    private void mia$applyCelestialAxisCamera(BlockGetter level, Entity entity, boolean thirdPerson, boolean inverseView, float partialTicks, CallbackInfo callbackInfo) {
        CelestialAxisCameraController.CameraTransform transform = CelestialAxisCameraController.cameraTransform((Camera) (Object) this, partialTicks);
        if (transform == null) {
            return;
        }

        this.m_90581_(transform.position());
        this.m_90572_(transform.yaw(), transform.pitch());
    }
}
