/*
 * Replaces the variegator's recipe lookup and crafting with NBT-aware versions from
 * MagiChemColorationNbtSupport. getActiveRecipe is intercepted whenever hasEnhancedRecipes is true
 * for the device's m_58904_ value. It then looks up the recipe again from the current processing
 * stack, stores the result through the currentRecipe accessor and returns it. canCraftItem and
 * craftItem are taken over only for recipes that isEnhanced accepts; other recipes fall through to
 * the original code. Both build the same result from the input and the selected colour, and reject
 * a null result or one that isNoOp reports as unchanged.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.VariegatorBlockEntity;
import com.aranaira.magichem.recipe.ColorationRecipe;
import com.belbevan.mia.compat.ColorationRecipeCacheAccess;
import com.belbevan.mia.compat.MagiChemColorationNbtSupport;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VariegatorBlockEntity.class, remap = false)
public abstract class MagiChemVariegatorNbtPreservationMixin implements ColorationRecipeCacheAccess {
    @Override
    @Accessor("currentRecipe")
    public abstract void mia$setCurrentColorationRecipe(ColorationRecipe recipe);

    @Inject(method = "getActiveRecipe", at = @At("HEAD"), cancellable = true)
    private static void mia$refreshNbtAwareRecipe(VariegatorBlockEntity device,
            CallbackInfoReturnable<ColorationRecipe> cir) {
        // Returning without a value lets the original lookup run.
        if (device.m_58904_() == null || !MagiChemColorationNbtSupport.hasEnhancedRecipes(device.m_58904_())) return;
        ItemStack input = VariegatorBlockEntity.getCurrentProcessingStack(device);
        // An empty input yields a null recipe, which also clears the cached currentRecipe.
        ColorationRecipe recipe = input.m_41619_() ? null
                : MagiChemColorationNbtSupport.findRecipe(device.m_58904_(), input, true);
        ((ColorationRecipeCacheAccess)device).mia$setCurrentColorationRecipe(recipe);
        cir.setReturnValue(recipe);
    }

    @Inject(method = "canCraftItem", at = @At("HEAD"), cancellable = true)
    private static void mia$canCraftNbtAware(VariegatorBlockEntity device, ColorationRecipe recipe,
            CallbackInfoReturnable<Boolean> cir) {
        if (!MagiChemColorationNbtSupport.isEnhanced(recipe)) return;
        // A selectedColor of -1 means no colour, so the result is built without one and no dye is
        // needed.
        DyeColor color = device.selectedColor == -1 ? null : VariegatorBlockEntity.COLOR_GUI_ORDER[device.selectedColor];
        ItemStack input = VariegatorBlockEntity.getCurrentProcessingStack(device);
        ItemStack result = MagiChemColorationNbtSupport.createResult(recipe, input, color);
        // Craftable only if the result changes the input, dye is available (admixture, no colour,
        // or fill of the chosen colour) and the output slots can take the result.
        cir.setReturnValue(result != null && !MagiChemColorationNbtSupport.isNoOp(input, result)
                && (device.dyeAdmixture > 0 || color == null || device.getDyeFillByColor(color) > 0)
                && device.getContentsOfOutputSlots().m_19183_(result));
    }

    @Inject(method = "craftItem", at = @At("HEAD"), cancellable = true)
    private static void mia$craftNbtAware(VariegatorBlockEntity device, ColorationRecipe recipe, CallbackInfo ci) {
        if (!MagiChemColorationNbtSupport.isEnhanced(recipe)) return;
        DyeColor color = device.selectedColor == -1 ? null : VariegatorBlockEntity.COLOR_GUI_ORDER[device.selectedColor];
        ItemStack input = VariegatorBlockEntity.getCurrentProcessingStack(device);
        ItemStack result = MagiChemColorationNbtSupport.createResult(recipe, input, color);
        // Cancelling here stops the original craftItem from crafting an unchanged or missing
        // result.
        if (result == null || MagiChemColorationNbtSupport.isNoOp(input, result)) { ci.cancel(); return; }

        SimpleContainer stacks = device.getContentsOfOutputSlots();
        stacks.m_19173_(result);
        device.setContentsOfOutputSlots(stacks);
        input.m_41774_(1);
        // Admixture charge is spent first; otherwise one unit of the selected dye.
        if (device.dyeAdmixture > 0) device.dyeAdmixture -= recipe.getChargeUsage();
        else if (color != null) device.setDyeFillByColor(color, Math.max(0, device.getDyeFillByColor(color) - 1));
        // Progress restarts at zero for the next operation.
        device.progress = 0;
        device.syncAndSave();
        // Skips the original craftItem so the input is not consumed a second time.
        ci.cancel();
    }
}
