/*
 * Halves the float from getReductionAmount(I)F inside OakskinEffect.reduceDamage when
 * AcidAreaService.selected reports the OAKSKIN slot for the hurt entity and its damage source.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.combat.AcidAreaService;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(
   targets = {"io.redspace.ironsspellbooks.effect.OakskinEffect"},
   remap = false
)
public abstract class ISSOakskinAcidMixin {
   @ModifyExpressionValue(
      method = {"reduceDamage"},
      at = {@At(
   value = "INVOKE",
   target = "Lio/redspace/ironsspellbooks/effect/OakskinEffect;getReductionAmount(I)F"
)},
      remap = false
   )
   private static float mia$halveOakskinReduction(float reduction, LivingHurtEvent event) {
      // Example: a reduction of 0.4 becomes 0.2 for a selected entity; otherwise the value passes
      // through unchanged.
      return AcidAreaService.selected(event.getEntity(), event.getSource(), AcidAreaService.Slot.OAKSKIN) ? reduction * 0.5F : reduction;
   }
}
