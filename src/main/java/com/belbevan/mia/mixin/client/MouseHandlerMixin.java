/*
 * Calls CelestialAxisCameraController.afterMouseTurn each time MouseHandler.turnPlayer returns, so
 * the controller acts after the mouse movement has been applied to the player.
 */
package com.belbevan.mia.mixin.client;

import com.belbevan.mia.client.CelestialAxisCameraController;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({MouseHandler.class})
public final class MouseHandlerMixin {
    @Inject(method = "turnPlayer", at = @At("RETURN"))
    private void mia$clampCelestialAxisPitch(CallbackInfo callbackInfo) {
        CelestialAxisCameraController.afterMouseTurn();
    }
}
