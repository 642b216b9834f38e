/*
 * Lets MIADamageTypes.TRUE damage get through an EnderKeeper's moddedInvul window in m_6469_. At
 * the head, a positive moddedInvul is saved, set to 0, and flagged. At return it is restored only
 * when m_6469_ returned false, and the flag is reset on every return so the next call starts
 * clean.
 */
package com.belbevan.mia.mixin;

import com.Polarice3.Goety.common.entities.boss.EnderKeeper;
import com.belbevan.mia.registry.MIADamageTypes;

import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnderKeeper.class)
public abstract class GoetyEnderKeeperTrueDamageMixin {

    @Shadow(remap = false)
    public int moddedInvul;

    /**
     * Holds moddedInvul as it was before the head hook zeroed it; it is meaningful only while
     * mia$openedModdedInvul is true.
     */
    @Unique
    private int mia$previousModdedInvul;

    @Unique
    private boolean mia$openedModdedInvul;

    @Inject(method = "m_6469_", at = @At("HEAD"), remap = false)
    private void mia$openModdedInvulnerability(DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        // Non-true damage, or a window already at 0 or below, changes nothing. For example,
        // moddedInvul 20 is saved, zeroed, and back to 20 only if the hit returns false.
        if (source.m_276093_(MIADamageTypes.TRUE) && this.moddedInvul > 0) {
            mia$previousModdedInvul = this.moddedInvul;
            this.moddedInvul = 0;
            mia$openedModdedInvul = true;
        }
    }

    // Restore the invulnerability window only if the hit was rejected anyway.
    @Inject(method = "m_6469_", at = @At("RETURN"), remap = false)
    private void mia$restoreRejectedModdedInvulnerability(DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        if (mia$openedModdedInvul && !callback.getReturnValue()) {
            this.moddedInvul = mia$previousModdedInvul;
        }
        // Cleared even when nothing was opened, so a value saved in an earlier call is never
        // restored by a later one.
        mia$openedModdedInvul = false;
    }
}
