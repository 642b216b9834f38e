/*
 * Makes DamageCapManager.applyDamageCap return the incoming damage unchanged for
 * MIADamageTypes.TRUE sources. @Pseudo and require = 0 let the mixin apply without failing when
 * the target class or method is absent.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.registry.MIADamageTypes;

import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
        targets = "com.k1sak1.goetyawaken.common.entities.hostile.undead.necromancer.damagecap.DamageCapManager",
        remap = false
)
public abstract class GoetyAwakenNamelessOneDamageCapMixin {

    @Inject(method = "applyDamageCap", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void mia$bypassTrueDamageCap(DamageSource source, float damage, CallbackInfoReturnable<Float> callback) {
        if (source.m_276093_(MIADamageTypes.TRUE)) {
            // Setting the return value cancels the cap at its head, so 500 in gives 500 out. Other
            // sources fall through to the native cap.
            callback.setReturnValue(damage);
        }
    }
}
