/*
 * Opens an MIAEffectProtection scope for this entity at the head of curePotionEffects and closes
 * it at each return. A unique field holds the scope between the two injections.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.util.MIAEffectProtection;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({LivingEntity.class})
public abstract class LivingEntityMobEffectRemovalMixin {
   // Holds the scope opened for the current curePotionEffects call on this entity; null outside
   // such a call.
   @Unique
   private MIAEffectProtection.Scope mia$curePotionEffectsScope;

   @Inject(
      method = {"curePotionEffects"},
      remap = false,
      at = {@At("HEAD")}
   )
   private void mia$openCurePotionEffectsScope(ItemStack curativeItem, CallbackInfoReturnable<Boolean> cir) {
      this.mia$curePotionEffectsScope = MIAEffectProtection.openCurePotionEffectsScope((LivingEntity)(Object)this);
   }

   @Inject(
      method = {"curePotionEffects"},
      remap = false,
      at = {@At("RETURN")}
   )
   private void mia$closeCurePotionEffectsScope(ItemStack curativeItem, CallbackInfoReturnable<Boolean> cir) {
      // If the field is null, nothing is closed and the method just returns.
      if (this.mia$curePotionEffectsScope != null) {
         this.mia$curePotionEffectsScope.close();
         // Cleared after closing so a later return cannot close the same scope twice.
         this.mia$curePotionEffectsScope = null;
      }
   }
}
