/*
 * For a damage source that m_276093_ matches against MIADamageTypes.TRUE, the Vizier's m_6469_ is
 * entered with moddedInvul and f_19802_ set to zero, and any positive value each held is saved
 * first. If m_6469_ then returns false, those saved values are put back. The three unique fields
 * carry state from the HEAD injection to the RETURN injection of the same call, and every return
 * resets them.
 */
package com.belbevan.mia.mixin;

import com.Polarice3.Goety.common.entities.boss.Vizier;
import com.belbevan.mia.registry.MIADamageTypes;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Vizier.class)
public abstract class GoetyVizierTrueDamageMixin {
   /**
    * Shadowed from Vizier with remap off, so the name is used exactly as written here.
    */
   @Shadow(
      remap = false
   )
   public int moddedInvul;
   /**
    * Saved moddedInvul value, where 0 means nothing was saved; only a positive value is ever
    * restored.
    */
   @Unique
   private int mia$previousModdedInvul;
   @Unique
   private int mia$previousInvulnerableTime;
   /**
    * Set when either counter was cleared at HEAD; the RETURN hook restores only when this is true.
    */
   @Unique
   private boolean mia$openedInvulnerability;

   @Inject(
      method = {"m_6469_"},
      at = {@At("HEAD")},
      remap = false
   )
   private void mia$openInvulnerability(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
      if (source.m_276093_(MIADamageTypes.TRUE)) {
         // Only positive values are saved, which keeps 0 free to mean "not cleared" in the restore
         // step.
         if (this.moddedInvul > 0) {
            this.mia$previousModdedInvul = this.moddedInvul;
            this.moddedInvul = 0;
            this.mia$openedInvulnerability = true;
         }

         // The cast through Object lets this mixin class reach LivingEntity members of the target
         // instance.
         LivingEntity self = (LivingEntity)(Object)this;
         if (self.f_19802_ > 0) {
            this.mia$previousInvulnerableTime = self.f_19802_;
            self.f_19802_ = 0;
            this.mia$openedInvulnerability = true;
         }
      }
   }

   @Inject(
      method = {"m_6469_"},
      at = {@At("RETURN")},
      remap = false
   )
   private void mia$restoreRejectedInvulnerability(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
      // Example: moddedInvul 10 is cleared to 0, and the hit returns false, so moddedInvul goes
      // back to 10. If the hit returns true, it stays 0.
      if (this.mia$openedInvulnerability && !cir.getReturnValue()) {
         if (this.mia$previousModdedInvul > 0) {
            this.moddedInvul = this.mia$previousModdedInvul;
         }

         if (this.mia$previousInvulnerableTime > 0) {
            ((LivingEntity)(Object)this).f_19802_ = this.mia$previousInvulnerableTime;
         }
      }

      // Reset on every return, including non-TRUE calls, so the next call starts with nothing
      // saved.
      this.mia$openedInvulnerability = false;
      this.mia$previousModdedInvul = 0;
      this.mia$previousInvulnerableTime = 0;
   }
}
