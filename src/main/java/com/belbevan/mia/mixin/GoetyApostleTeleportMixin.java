/*
 * Keeps an Apostle from teleporting while EntitySuppressionService.isTeleportSuppressed reports it
 * suppressed. Each of the three teleport methods is cancelled at its head, and the pending target
 * in toTeleportPos and toTeleportTime is wiped at the same time. The tick hook also wipes those
 * fields on every tick of suppression, so no queued teleport survives it.
 */
package com.belbevan.mia.mixin;

import com.Polarice3.Goety.common.entities.boss.Apostle;
import com.belbevan.mia.combat.EntitySuppressionService;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Apostle.class)
public abstract class GoetyApostleTeleportMixin {

    @Inject(method = "teleport", at = @At("HEAD"), cancellable = true, remap = false)
    private void mia$cancelTeleport(CallbackInfo callback) {
        if (mia$isSuppressed()) {
            mia$clearPendingTeleport();
            callback.cancel();
        }
    }

    @Inject(method = "teleportTowards", at = @At("HEAD"), cancellable = true, remap = false)
    private void mia$cancelTeleportTowards(Entity target, CallbackInfo callback) {
        if (mia$isSuppressed()) {
            mia$clearPendingTeleport();
            callback.cancel();
        }
    }

    @Inject(method = "escapeTeleport", at = @At("HEAD"), cancellable = true, remap = false)
    private void mia$cancelEscapeTeleport(CallbackInfo callback) {
        if (mia$isSuppressed()) {
            mia$clearPendingTeleport();
            callback.cancel();
        }
    }

    /**
     * Never cancels tick; it only clears the pending teleport each tick while suppressed.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void mia$clearSuppressedPendingTeleport(CallbackInfo callback) {
        if (mia$isSuppressed()) {
            mia$clearPendingTeleport();
        }
    }

    private boolean mia$isSuppressed() {
        return EntitySuppressionService.isTeleportSuppressed((Apostle) (Object) this);
    }

    /**
     * Resets the queued target to null and its timer to 0.
     */
    private void mia$clearPendingTeleport() {
        Apostle apostle = (Apostle) (Object) this;
        apostle.toTeleportPos = null;
        apostle.toTeleportTime = 0;
    }
}
