/*
 * Replaces the first 0.05F constant in Goety's PotionEvents.DamageEvents with a rate from
 * AcidAreaService when a GOETY_SHIELD selection applies to the damaged entity and damage source.
 * In every other case the native rate is kept.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.combat.AcidAreaService;

import net.minecraftforge.event.entity.living.LivingDamageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Pseudo
@Mixin(targets = "com.Polarice3.Goety.common.events.PotionEvents", remap = false)
public abstract class GoetyShieldingDamageMixin {

    @ModifyConstant(
            method = "DamageEvents",
            constant = @Constant(floatValue = 0.05F, ordinal = 0),
            remap = false
    )
    private static float mia$replaceShieldingRate(float nativeRate, LivingDamageEvent event) {
        // Takes the first selection in the GOETY_SHIELD slot from those AcidAreaService.select
        // returns for this entity and source.
        AcidAreaService.Selection selection = AcidAreaService.select(event.getEntity(), event.getSource()).stream()
                .filter(candidate -> candidate.slot() == AcidAreaService.Slot.GOETY_SHIELD)
                .findFirst()
                .orElse(null);
        if (selection == null) {
            return nativeRate;
        }
        // A level of 0 or less would make the division meaningless, so the native 0.05 stays.
        if (selection.level() <= 0) {
            return nativeRate;
        }
        // The native formula multiplies the rate by the level, so divide it back out.
        double acidReduction = AcidAreaService.acidContribution(selection);
        // For example, a contribution of 0.3 at level 3 returns 0.1, which becomes 0.3 again after
        // the native multiply.
        return (float) (acidReduction / selection.level());
    }
}
