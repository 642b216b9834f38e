/*
 * Adds two hooks to ItemSpell. At the head of consumeChanneledMana, a stack that
 * StarOfCalvariaService.isStarRecipe accepts gets true back without running the method body. In
 * castSpellOnUse, each setCooldown call is wrapped and skipped when
 * OffFieldCancellation.consumeCancelled returns true.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.combat.StarOfCalvariaService;
import com.belbevan.mia.spell.offfield.OffFieldCancellation;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mna.items.sorcery.ItemSpell;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(
   value = {ItemSpell.class},
   remap = false
)
public abstract class ItemSpellMixin {
   @Inject(
      method = {"consumeChanneledMana"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void mia$allowManaFreeStarChannel(Player player, ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
      // For other stacks the callback is left alone and the normal mana logic runs.
      if (StarOfCalvariaService.isStarRecipe(stack, player)) {
         cir.setReturnValue(true);
      }
   }

   // require = 2 makes the injection fail unless both setCooldown call sites in castSpellOnUse are
   // matched.
   @WrapOperation(
      method = {"castSpellOnUse"},
      at = {@At(
   value = "INVOKE",
   target = "Lcom/mna/items/sorcery/ItemSpell;setCooldown(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)V"
)},
      require = 2
   )
   private static void mia$skipOffFieldCancellationCooldown(Player player, ItemStack stack, Operation<Void> original) {
      // consumeCancelled is called once for each setCooldown call reached, and original.call runs
      // only when it returns false.
      if (!OffFieldCancellation.consumeCancelled()) {
         original.call(new Object[]{player, stack});
      }
   }
}
