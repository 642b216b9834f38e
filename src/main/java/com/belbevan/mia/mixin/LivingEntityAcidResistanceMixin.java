/*
 * Wraps the Math.max(FF) call in getDamageAfterMagicAbsorb. When AcidAreaService reports a
 * RESISTANCE selection for this entity and source, the damage before resistance is rebuilt by
 * dividing out the normal reduction. The acid-weakened reduction is then applied and the result is
 * passed into max. Otherwise max runs with its original arguments.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.combat.AcidAreaService;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin({LivingEntity.class})
public abstract class LivingEntityAcidResistanceMixin {
   @WrapOperation(
      method = {"getDamageAfterMagicAbsorb"},
      at = {@At(
   value = "INVOKE",
   target = "Ljava/lang/Math;max(FF)F"
)}
   )
   private float mia$halveResistanceContribution(float zero, float afterArmor, Operation<Float> original, DamageSource source, float damage) {
      LivingEntity target = (LivingEntity)(Object)this;
      // Only the first selection whose slot is RESISTANCE is used; selections for other slots are
      // ignored here.
      AcidAreaService.Selection selection = AcidAreaService.select(target, source).stream().filter(candidate -> candidate.slot() == AcidAreaService.Slot.RESISTANCE).findFirst().orElse(null);
      if (selection == null) {
         return original.call(new Object[]{zero, afterArmor});
      } else {
         // Undo the normal resistance reduction, then apply the acid-weakened one instead.
         double normalReduction = AcidAreaService.normalContribution(selection);
         double acidReduction = AcidAreaService.acidContribution(selection);
         // Example: normal 0.4, acid 0.2, afterArmor 6 gives 6 / 0.6 = 10 before resistance, then
         // 10 × 0.8 = 8. A normal reduction of 1 or more falls back to the method's damage
         // argument, and the 1.0E-6 floor keeps the divisor positive.
         double beforeResistance = normalReduction >= 1.0 ? damage : afterArmor / Math.max(1.0E-6, 1.0 - normalReduction);
         float acidResult = (float)(beforeResistance * (1.0 - acidReduction));
         // The first max argument is passed through unchanged, so the result keeps the original
         // lower bound.
         return original.call(new Object[]{zero, acidResult});
      }
   }
}
