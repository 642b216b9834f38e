/*
 * Gives the Manaweaving altar per-recipe NBT preservation. The broad copy-NBT flag is switched off
 * in recipe matching for any recipe that has preservation enabled. Just before the crafting event
 * is dispatched in Tick, the cached output is rebuilt from the one input stack whose item matches
 * the recipe's recorded source. That step depends on the source having been registered for the
 * cached recipe beforehand; without a source, the cached output is left alone.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.compat.NbtPreservingManaweavingAltar;
import com.belbevan.mia.compat.RecipeNbtPreservation;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mna.blocks.tileentities.ManaweavingAltarTile;
import com.mna.recipes.manaweaving.ManaweavingRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Provides the explicit, per-result capability, disables MNA's broad copy
 * path, and prepares the deferred output from the preserved input.
 */
@Mixin(value = ManaweavingAltarTile.class, priority = 1100, remap = false)
public abstract class ManaweavingAltarNbtPreservationMixin
        implements NbtPreservingManaweavingAltar {
    @Shadow private ManaweavingRecipe __cachedRecipe;
    @Shadow private ItemStack __cachedRecipeOutput;

    @Override
    public void mia$preparePreservedOutput() {
        // A null source means this recipe has no preservation, so the cached output stays as MNA
        // built it.
        Item expected = RecipeNbtPreservation.getSource(__cachedRecipe);
        if (expected == null) return;

        ManaweavingAltarTile altar = (ManaweavingAltarTile) (Object) this;
        ItemStack source = ItemStack.f_41583_;
        int occurrences = 0;
        // Scans every slot for stacks of the expected item. The last match is kept, and the count
        // records how many there were.
        for (int slot = 0; slot < altar.m_6643_(); slot++) {
            ItemStack stack = altar.m_8020_(slot);
            if (!stack.m_41619_() && stack.m_41720_() == expected) {
                source = stack;
                occurrences++;
            }
        }
        // The output is transformed only when exactly one stack matches. With zero or with two
        // matching stacks, the output is untouched, so an ambiguous source is never chosen.
        if (occurrences == 1) {
            __cachedRecipeOutput = RecipeNbtPreservation.transform(
                    __cachedRecipe, __cachedRecipeOutput, source);
        }
    }

    @WrapOperation(method = "MatchesRecipe", at = @At(value = "INVOKE",
            target = "Lcom/mna/recipes/manaweaving/ManaweavingRecipe;getCopyNBT()Z"))
    private boolean mia$disableBroadCopyNbt(ManaweavingRecipe recipe,
                                            Operation<Boolean> original) {
        // The original flag is still read, then forced false for preservation-enabled recipes.
        // Other recipes keep their own value.
        boolean copyNbt = original.call(recipe);
        return !RecipeNbtPreservation.isEnabled(recipe) && copyNbt;
    }

    /**
     * Runs immediately before the crafting event dispatch, so the cached output has already been
     * transformed when the event fires.
     */
    @Inject(method = "Tick", at = @At(value = "INVOKE",
            target = "Lcom/mna/events/EventDispatcher;DispatchManaweaveCrafting(Lcom/mna/api/recipes/IManaweavingRecipe;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/player/Player;)Z",
            shift = At.Shift.BEFORE))
    private static void mia$prepareOutputBeforeEvent(Level level, BlockPos pos,
                                                     BlockState state,
                                                     ManaweavingAltarTile altar,
                                                     CallbackInfo ci) {
        ((NbtPreservingManaweavingAltar) altar).mia$preparePreservedOutput();
    }
}
