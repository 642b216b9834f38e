/*
 * Wraps the first ForgeConfigSpec.BooleanValue.get() call in the Cloud Golem's m_6469_. When the
 * source matches MIADamageTypes.TRUE, the value read there is replaced with Boolean.FALSE, so the
 * branch guarded by that config reads as off. The class target is a string and the mixin is
 * @Pseudo, and the config plugin applies it only when legendary_monsters is loaded.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.registry.MIADamageTypes;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.common.ForgeConfigSpec;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(
   targets = {"net.miauczel.legendary_monsters.entity.AnimatedMonster.IAnimatedBoss.CloudGolem.Cloud_GolemEntity"},
   priority = 1100,
   remap = false
)
@Pseudo
public abstract class LegendaryMonstersCloudGolemTrueDamageMixin {
   @WrapOperation(
      method = {"m_6469_"},
      at = {@At(
   value = "INVOKE",
   target = "Lnet/minecraftforge/common/ForgeConfigSpec$BooleanValue;get()Ljava/lang/Object;",
   ordinal = 0,
   remap = false
)},
      remap = false
   )
   private Object mia$ignoreTimerConfig(ForgeConfigSpec.BooleanValue value, Operation<Object> operation, DamageSource source, float amount) {
      // The original get() still runs first, so any other wrapper on this call keeps working even
      // when its result is discarded.
      Object result = operation.call(new Object[]{value});
      return source.m_276093_(MIADamageTypes.TRUE) ? Boolean.FALSE : result;
   }
}
