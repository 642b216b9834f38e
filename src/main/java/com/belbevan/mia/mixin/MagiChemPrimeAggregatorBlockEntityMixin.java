/*
 * Lets the prime aggregator carry an input's NBT through an exaltation craft, and choose its
 * recipe by an output stack's NBT. While ticking, the wrapped shrink records a one-item copy of
 * the consumed input when it is the current recipe's preservation source. canCraftItem then checks
 * that the transformed output fits, craftItem swaps the copied output for the transformed one, and
 * the end of the craft forgets the captured input. setRecipe and setRecipeByOutput are
 * short-circuited so that they look recipes up by tagged output. The chosen recipe's output and
 * the preserved input go into the save, update and craft-data tags under mia keys, and are read
 * back on load and unpack.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.PrimeAggregatorBlockEntity;
import com.aranaira.magichem.recipe.ExaltationRecipe;
import com.belbevan.mia.compat.MagiChemRecipeNbtSupport;
import com.belbevan.mia.compat.PreservedInputDevice;
import com.belbevan.mia.compat.RecipeNbtPreservation;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PrimeAggregatorBlockEntity.class, remap = false)
public abstract class MagiChemPrimeAggregatorBlockEntityMixin implements PreservedInputDevice {
	/**
	 * Tag key for the current recipe's result stack. On load it is matched back to a recipe, so a
	 * recipe chosen by output NBT survives a reload.
	 */
	@Unique private static final String MIA_RECIPE_OUTPUT = "mia:recipe_output";
	/**
	 * Starts as ItemStack.f_41583_ and is reset to it after every craft. Only
	 * mia$capturePreservedInput and the restore from tags set any other value.
	 */
	@Unique private ItemStack mia$preservedInput = ItemStack.f_41583_;
	@Shadow @Nullable private ExaltationRecipe currentRecipe;
	@Shadow private boolean doDeferredRecipeCheck;
	@Shadow private int animStage;

	@Shadow protected abstract void clearDeliveries();

	@Unique
	private void mia$saveTaggedRecipeOutput(final CompoundTag nbt) {
		if (currentRecipe != null) nbt.m_128365_(MIA_RECIPE_OUTPUT, currentRecipe.getResultItem().m_41739_(new CompoundTag()));
		if (!mia$preservedInput.m_41619_())
			nbt.m_128365_("mia:preserved_input", mia$preservedInput.m_41739_(new CompoundTag()));
	}

	@Unique
	private void mia$restoreTaggedRecipeOutput(final CompoundTag nbt) {
		// The preserved input is read before the early returns below, so it is restored even when
		// the tag has no recipe output or the level is not yet available.
		mia$preservedInput = nbt.m_128425_("mia:preserved_input", 10)
				? ItemStack.m_41712_(nbt.m_128469_("mia:preserved_input")) : ItemStack.f_41583_;
		if (!nbt.m_128441_(MIA_RECIPE_OUTPUT)) return;
		final PrimeAggregatorBlockEntity aggregator = (PrimeAggregatorBlockEntity) (Object) this;
		final Level level = aggregator.m_58904_();
		// Without a level no recipe lookup is possible, so currentRecipe stays as the original
		// load left it.
		if (level == null) return;
		final ItemStack output = ItemStack.m_41712_(nbt.m_128469_(MIA_RECIPE_OUTPUT));
		final ExaltationRecipe recipe = MagiChemRecipeNbtSupport.findMatchingExaltationRecipe(level, output);
		if (recipe == null) return;
		// The recipe is now fixed from the tagged output, so the deferred check is turned off.
		// Unlike the setter paths, this leaves deliveries and the animation stage as they were
		// loaded.
		doDeferredRecipeCheck = false;
		if (recipe != currentRecipe) {
			currentRecipe = recipe;
		}
	}

	@Override
	public void mia$capturePreservedInput(final ItemStack stack) {
		// Only a stack whose item is the current recipe's preservation source is kept, so
		// consuming other ingredients never overwrites the capture. copyOne keeps a single item.
		if (currentRecipe != null && RecipeNbtPreservation.isEnabled(currentRecipe)
				  && stack.m_41720_() == RecipeNbtPreservation.getSource(currentRecipe)) {
			mia$preservedInput = RecipeNbtPreservation.copyOne(stack);
		}
	}

	@Override
	public ItemStack mia$createPreservedOutput(final ItemStack recipeOutput) {
		// transform receives the recipe, the already-copied output and the captured input. When
		// nothing was captured, the input passed is the default stack.
		return RecipeNbtPreservation.transform(currentRecipe, recipeOutput, mia$preservedInput);
	}

	@WrapOperation(method = "tick", at = @At(value = "INVOKE", remap = true,
			target = "Lnet/minecraft/world/item/ItemStack;shrink(I)V"))
	private static void mia$captureBeforeConsumption(final ItemStack stack, final int amount,
													 final Operation<Void> original, final Level level,
													 final BlockPos pos, final BlockState state,
													 final PrimeAggregatorBlockEntity blockEntity) {
		// The copy is taken before shrink because shrink changes this very stack. Capture happens
		// only if the count actually fell, for example from 3 to 2, and not for a shrink of 0.
		final ItemStack before = stack.m_41777_();
		final int countBefore = stack.m_41613_();
		original.call(stack, amount);
		if (stack.m_41613_() < countBefore) ((PreservedInputDevice) blockEntity).mia$capturePreservedInput(before);
	}

	@WrapOperation(method = "craftItem", at = @At(value = "INVOKE", remap = true,
			target = "Lnet/minecraft/world/item/ItemStack;copy()Lnet/minecraft/world/item/ItemStack;"))
	private ItemStack mia$redirectPreservedOutput(final ItemStack recipeOutput,
												  final Operation<ItemStack> original) {
		return mia$createPreservedOutput(original.call(recipeOutput));
	}

	@Inject(method = "craftItem", at = @At("TAIL"))
	private void mia$clearPreservedInputAfterCraft(final CallbackInfo ci) {
		// Clearing at the tail means each craft needs a fresh capture from tick. Without this, a
		// later craft would reuse the last input's NBT.
		mia$preservedInput = ItemStack.f_41583_;
	}

	@Inject(method = "canCraftItem", at = @At("RETURN"), cancellable = true)
	private void mia$requireCompatiblePreservedOutput(final CallbackInfoReturnable<Boolean> cir) {
		// The original answer is rechecked only when it passed, preservation is on and an input
		// was captured; otherwise it stands.
		if (!cir.getReturnValue() || currentRecipe == null || !RecipeNbtPreservation.isEnabled(currentRecipe)
				  || mia$preservedInput.m_41619_()) return;
		final ItemStack result = RecipeNbtPreservation.transform(currentRecipe, currentRecipe.getResultItem(),
				  mia$preservedInput);
		var hasSpace = false;
		final PrimeAggregatorBlockEntity aggregator = (PrimeAggregatorBlockEntity) (Object) this;
		final SimpleContainer output = aggregator.getContentsOfOutputSlots();
		for (int i = 0; i < output.m_6643_(); ++i) {
			final ItemStack existing = output.m_8020_(i);
			// A slot fits if it is empty, or if m_150942_ matches it with the transformed result
			// and the combined count stays within m_41741_ of the existing stack. For example, 63
			// plus 1 against 64 fits, while 64 plus 1 does not. The transformed result is checked
			// because that, not the plain recipe output, is what craftItem produces.
			if (existing.m_41619_() || ItemStack.m_150942_(existing, result)
					  && existing.m_41613_() + result.m_41613_() <= existing.m_41741_()) {
				hasSpace = true;
				break;
			}
		}
		if (!hasSpace) cir.setReturnValue(false);
	}

	@Inject(method = "setRecipeByOutput", at = @At("HEAD"), cancellable = true)
	private void mia$selectRecipeByOutputNbt(final ItemStack output, final CallbackInfo ci) {
		final PrimeAggregatorBlockEntity aggregator = (PrimeAggregatorBlockEntity) (Object) this;
		final Level level = aggregator.m_58904_();
		// A missing level and null or empty outputs fall through to the original method.
		if (level == null || output == null || output.m_41619_()) return;
		final ExaltationRecipe recipe = MagiChemRecipeNbtSupport.findMatchingExaltationRecipe(level, output);
		// An untagged output that matches no recipe also falls through. A tagged output always
		// cancels the original, even when nothing matches, in which case the current recipe is
		// kept.
		if (recipe == null && !output.m_41782_()) return;
		if (recipe != null) {
			doDeferredRecipeCheck = false;
			if (recipe != currentRecipe) {
				// Switching recipes drops pending deliveries and restarts the animation before
				// syncing, the same steps mia$setRecipeByOutputNbt takes.
				currentRecipe = recipe;
				clearDeliveries();
				animStage = 0;
				aggregator.syncAndSave();
			}
		}

		ci.cancel();
	}

	@Inject(method = "setRecipe(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/player/Player;)B",
			at = @At("HEAD"), cancellable = true)
	private void mia$setRecipeByOutputNbt(final ItemStack output, final Player player,
										  final CallbackInfoReturnable<Byte> cir) {
		final PrimeAggregatorBlockEntity aggregator = (PrimeAggregatorBlockEntity) (Object) this;
		final Level level = aggregator.m_58904_();
		if (level == null || output == null || output.m_41619_()) return;
		final ExaltationRecipe recipe = MagiChemRecipeNbtSupport.findMatchingExaltationRecipe(level, output);
		if (recipe == null && !output.m_41782_()) return;
		// Returns 4 when a tagged output matches no recipe, leaving the recipe unchanged. A match
		// returns 0, and only a switch to a different recipe resets deliveries and the animation
		// and then syncs.
		if (recipe == null) {
			cir.setReturnValue((byte) 4);
		} else if (recipe == currentRecipe) {
			doDeferredRecipeCheck = false;
			cir.setReturnValue((byte) 0);
		} else {
			currentRecipe = recipe;
			doDeferredRecipeCheck = false;
			clearDeliveries();
			animStage = 0;
			aggregator.syncAndSave();
			cir.setReturnValue((byte) 0);
		}

		cir.cancel();
	}

	@Inject(method = "saveAdditional", at = @At("TAIL"), remap = true)
	private void mia$saveRecipeOutput(final CompoundTag nbt, final CallbackInfo ci) {
		mia$saveTaggedRecipeOutput(nbt);
	}

	/**
	 * The same keys go into the update and craft-data tags, so the receiving side and
	 * unpackCraftDataFromTag can restore the recipe from output NBT.
	 */
	@Inject(method = "getUpdateTag", at = @At("RETURN"), remap = true)
	private void mia$saveUpdateRecipeOutput(final CallbackInfoReturnable<CompoundTag> cir) {
		mia$saveTaggedRecipeOutput(cir.getReturnValue());
	}

	@Inject(method = "load", at = @At("TAIL"), remap = true)
	private void mia$restoreRecipeOutput(final CompoundTag nbt, final CallbackInfo ci) {
		mia$restoreTaggedRecipeOutput(nbt);
	}

	@Inject(method = "packCraftDataToTag", at = @At("RETURN"))
	private void mia$saveCraftDataRecipeOutput(final CallbackInfoReturnable<CompoundTag> cir) {
		mia$saveTaggedRecipeOutput(cir.getReturnValue());
	}

	@Inject(method = "unpackCraftDataFromTag", at = @At("TAIL"))
	private void mia$restoreCraftDataRecipeOutput(final CompoundTag nbt, final CallbackInfo ci) {
		final ExaltationRecipe previousRecipe = currentRecipe;
		mia$restoreTaggedRecipeOutput(nbt);
		final PrimeAggregatorBlockEntity aggregator = (PrimeAggregatorBlockEntity) (Object) this;
		// Syncs only when unpacking switched to a different non-null recipe and m_5776_ on the
		// level is false.
		if (previousRecipe != currentRecipe && currentRecipe != null
				  && aggregator.m_58904_() != null && !aggregator.m_58904_().m_5776_())
			aggregator.syncAndSave();
	}
}
