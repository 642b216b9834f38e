/*
 * Adds two hooks to canBeginCrafting. The HEAD injection checks the current recipe with
 * SpellCombinationRules, records its message, and returns the rejection result early if there is
 * one. The expression modifier widens the canBeChanneled check, so a non-channelable component
 * still passes when the shape and component registry names form an allowed channel exception.
 * Because HEAD runs first, a rejected combination never reaches the channel check.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.spell.SpellCombinationRules;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mna.api.capabilities.IPlayerProgression;
import com.mna.api.spells.SpellValidityResult;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.blocks.tileentities.wizard_lab.InscriptionTableTile;
import com.mna.spells.crafting.SpellRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(
   value = {InscriptionTableTile.class},
   remap = false
)
public class InscriptionTableTileMixin {
   @ModifyExpressionValue(
      method = {"canBeginCrafting"},
      at = {@At(
   value = "INVOKE",
   target = "Lcom/mna/api/spells/parts/SpellEffect;canBeChanneled()Z"
)}
   )
   private boolean mia$allowFormationChannelComponent(boolean canBeChanneled) {
      // An already channelable component keeps its true result without consulting the exception
      // rules.
      if (canBeChanneled) {
         return true;
      } else {
         InscriptionTableTile table = (InscriptionTableTile)(Object)this;
         // With no component or no part, the original false result stands.
         if (table.getCurrentComponent() != null && table.getCurrentComponent().getPart() != null) {
            SpellEffect component = (SpellEffect)table.getCurrentComponent().getPart();
            // A missing shape or shape part also yields false; otherwise the exception lookup uses
            // both registry names.
            return table.getCurrentShape() == null || table.getCurrentShape().getPart() == null
               ? false
               : SpellCombinationRules.allowsChannelException(
                  ((Shape)table.getCurrentShape().getPart()).getRegistryName(), component.getRegistryName()
               );
         } else {
            return false;
         }
      }
   }

   @Inject(
      method = {"canBeginCrafting"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void mia$blockIncompatibleCombination(IPlayerProgression progression, CallbackInfoReturnable<SpellValidityResult> cir) {
      InscriptionTableTile table = (InscriptionTableTile)(Object)this;
      SpellRecipe recipe = table.getCurrentRecipe();
      SpellCombinationRules.Rejection rejection = SpellCombinationRules.evaluate(recipe);
      // Called on every check, so a passing recipe sets the message to null and clears any earlier
      // rejection text.
      SpellCombinationRules.setLastMessage(rejection != null ? rejection.message() : null);
      if (rejection != null) {
         // Setting a return value on this cancellable callback skips the rest of canBeginCrafting.
         cir.setReturnValue(rejection.result());
      }
   }
}
