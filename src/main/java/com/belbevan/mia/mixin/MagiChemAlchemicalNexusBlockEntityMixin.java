/*
 * Makes the alchemical nexus build each output from the input stack a sublimation actually
 * consumed, and keeps the chosen recipe tied to its full output stack across saves and syncs. When
 * tick shrinks an input, a copy taken before the shrink is stored if it matches the recipe's
 * source item. The capacity check in tick and the copy in craftItem both build the output through
 * mia$createPreservedOutput, and the stored input is cleared at the end of craftItem. The recipe's
 * alchemy object and the preserved input go into save, update and craft-data tags, and reading
 * them back reselects the recipe through MagiChemRecipeNbtSupport.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.AlchemicalNexusBlockEntity;
import com.aranaira.magichem.recipe.SublimationRecipe;
import com.belbevan.mia.compat.MagiChemRecipeNbtSupport;
import com.belbevan.mia.compat.PreservedInputDevice;
import com.belbevan.mia.compat.RecipeNbtPreservation;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AlchemicalNexusBlockEntity.class, remap = false)
public abstract class MagiChemAlchemicalNexusBlockEntityMixin implements PreservedInputDevice {

    /**
     * Key for the current recipe's alchemy object; when restoring, the stack stored here is what
     * the recipe is looked up by.
     */
    @Unique private static final String MIA_RECIPE_OUTPUT = "mia:recipe_output";

    /**
     * Input captured at consumption time; it holds ItemStack.f_41583_ until a capture, and goes
     * back to it after each craft and whenever a restored tag lacks its key.
     */
    @Unique private ItemStack mia$preservedInput = ItemStack.f_41583_;

    @Shadow @Nullable protected SublimationRecipe currentRecipe;
    @Shadow protected boolean doDeferredRecipeCheck;
    @Shadow protected int animStage;

    @Shadow protected abstract void cacheAnimSpec(boolean updateAnim);

    @Unique
    private void mia$saveTaggedRecipeOutput(CompoundTag tag) {
        // With no recipe set, nothing is written under the recipe key, so a later restore leaves
        // the recipe as it is.
        if (currentRecipe != null) {
            tag.m_128365_(MIA_RECIPE_OUTPUT,
                    currentRecipe.getAlchemyObject().m_41739_(new CompoundTag()));
        }
        if (!mia$preservedInput.m_41619_()) {
            tag.m_128365_("mia:preserved_input", mia$preservedInput.m_41739_(new CompoundTag()));
        }
    }

    @Unique
    private void mia$restoreTaggedRecipeOutput(CompoundTag tag) {
        // Read before any early return, so a tag without this key also clears a stale input; only
        // an entry of type 10 under the key is read.
        mia$preservedInput = tag.m_128425_("mia:preserved_input", 10)
                ? ItemStack.m_41712_(tag.m_128469_("mia:preserved_input"))
                : ItemStack.f_41583_;
        if (!tag.m_128441_(MIA_RECIPE_OUTPUT)) return;
        AlchemicalNexusBlockEntity nexus = (AlchemicalNexusBlockEntity) (Object) this;
        Level level = nexus.m_58904_();
        // The recipe lookup needs the level, so without one the recipe is left unchanged.
        if (level == null) return;
        ItemStack output = ItemStack.m_41712_(tag.m_128469_(MIA_RECIPE_OUTPUT));
        SublimationRecipe recipe = MagiChemRecipeNbtSupport.findMatchingSublimationRecipe(level, output);
        // No match for the stored stack also leaves the current recipe and the deferred flag
        // untouched.
        if (recipe == null) return;
        // The recipe found from the full stored stack replaces currentRecipe, and the deferred
        // check flag is cleared together with it.
        doDeferredRecipeCheck = false;
        currentRecipe = recipe;
        // Animation data is recached only while animStage is nonzero, passing the negation of
        // m_5776_ for the level.
        if (animStage != 0) cacheAnimSpec(!level.m_5776_());
    }

    @Override
    public void mia$capturePreservedInput(ItemStack inputBeforeShrink) {
        // Capture needs a recipe with preservation enabled, and the consumed stack's item must be
        // that recipe's source; any other shrink leaves the stored input unchanged.
        if (currentRecipe != null && RecipeNbtPreservation.isEnabled(currentRecipe)
                && inputBeforeShrink.m_41720_() == RecipeNbtPreservation.getSource(currentRecipe)) {
            mia$preservedInput = RecipeNbtPreservation.copyOne(inputBeforeShrink);
        }
    }

    @Override
    public ItemStack mia$createPreservedOutput(ItemStack recipeOutput) {
        ItemStack input = mia$preservedInput;
        // With nothing captured yet, it falls back to the first input slot holding the recipe's
        // source item, or to f_41583_ if none does.
        if (input.m_41619_() && currentRecipe != null) {
            Item sourceItem = RecipeNbtPreservation.getSource(currentRecipe);
            if (sourceItem != null) {
                AlchemicalNexusBlockEntity nexus = (AlchemicalNexusBlockEntity) (Object) this;
                input = nexus.getInputItems().stream()
                        .filter(stack -> !stack.m_41619_() && stack.m_41720_() == sourceItem)
                        .findFirst()
                        .orElse(ItemStack.f_41583_);
            }
        }
        // currentRecipe may be null here and is passed to transform as is.
        return RecipeNbtPreservation.transform(currentRecipe, recipeOutput, input);
    }

    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;shrink(I)V",
                    remap = true))
    private static <E extends BlockEntity> void mia$captureBeforeConsumption(
            ItemStack input, int amount, Operation<Void> original,
            Level level, BlockPos pos, BlockState state, E blockEntity) {
        // The copy is taken before the shrink so the captured stack still carries the consumed
        // item's data.
        ItemStack before = input.m_41777_();
        int countBefore = input.m_41613_();
        original.call(input, amount);
        // Capture happens only if the shrink really lowered the count; a shrink by zero leaves the
        // stored input alone.
        if (input.m_41613_() < countBefore) {
            ((PreservedInputDevice) blockEntity).mia$capturePreservedInput(before);
        }
    }

    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/SimpleContainer;canAddItem(Lnet/minecraft/world/item/ItemStack;)Z",
                    remap = true))
    private static <E extends BlockEntity> boolean mia$checkPreservedOutputCapacity(
            SimpleContainer output, ItemStack recipeOutput, Operation<Boolean> original,
            Level level, BlockPos pos, BlockState state, E blockEntity) {
        // canAddItem tests the transformed output instead of the plain recipe output, so the space
        // check matches the stack that craftItem will produce.
        return original.call(output,
                ((PreservedInputDevice) blockEntity).mia$createPreservedOutput(recipeOutput));
    }

    @WrapOperation(
            method = "craftItem",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;copy()Lnet/minecraft/world/item/ItemStack;",
                    remap = true))
    private ItemStack mia$redirectPreservedOutput(ItemStack recipeOutput, Operation<ItemStack> original) {
        // craftItem goes through the same method as the tick capacity check, so both see the same
        // transformed stack for the same state.
        return mia$createPreservedOutput(original.call(recipeOutput));
    }

    @Inject(method = "craftItem", at = @At("TAIL"))
    private void mia$clearPreservedInputAfterCraft(CallbackInfo ci) {
        // Clearing at the tail means the next craft needs a fresh capture, or falls back to
        // scanning the inputs.
        mia$preservedInput = ItemStack.f_41583_;
    }

    /**
     * The save, update-tag and craft-data writers all append the same keys through one helper.
     */
    @Inject(method = "saveAdditional", at = @At("TAIL"), remap = true)
    private void mia$saveRecipeOutput(CompoundTag tag, CallbackInfo ci) {
        mia$saveTaggedRecipeOutput(tag);
    }

    @Inject(method = "getUpdateTag", at = @At("RETURN"), remap = true)
    private void mia$saveUpdateRecipeOutput(CallbackInfoReturnable<CompoundTag> cir) {
        mia$saveTaggedRecipeOutput(cir.getReturnValue());
    }

    @Inject(method = "load", at = @At("TAIL"), remap = true)
    private void mia$restoreRecipeOutput(CompoundTag tag, CallbackInfo ci) {
        mia$restoreTaggedRecipeOutput(tag);
    }

    @Inject(method = "packCraftDataToTag", at = @At("RETURN"))
    private void mia$saveCraftDataRecipeOutput(CallbackInfoReturnable<CompoundTag> cir) {
        mia$saveTaggedRecipeOutput(cir.getReturnValue());
    }

    @Inject(method = "unpackCraftDataFromTag", at = @At("TAIL"))
    private void mia$restoreCraftDataRecipeOutput(CompoundTag tag, CallbackInfo ci) {
        // The recipe is remembered before restoring so that a change can be detected afterwards.
        SublimationRecipe previousRecipe = currentRecipe;
        mia$restoreTaggedRecipeOutput(tag);
        AlchemicalNexusBlockEntity nexus = (AlchemicalNexusBlockEntity) (Object) this;
        // Syncs and saves only where m_5776_ is false for the level, and only when the restore
        // switched to a different, non-null recipe.
        if (previousRecipe != currentRecipe && currentRecipe != null && nexus.m_58904_() != null
                && !nexus.m_58904_().m_5776_()) nexus.syncAndSave();
    }

    @Inject(method = "setRecipeFromOutput", at = @At("HEAD"))
    private void mia$disableDeferredItemOnlyLookup(Level level, ItemStack output, CallbackInfo ci) {
        // When the full output stack already matches a sublimation recipe, the deferred flag is
        // cleared before the original method runs.
        if (level != null && MagiChemRecipeNbtSupport.findMatchingSublimationRecipe(level, output) != null) {
            doDeferredRecipeCheck = false;
        }
    }
}
