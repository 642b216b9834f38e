/*
 * Extends the sublimation recipe serializer so that the alchemy object's NBT, set in JSON, reaches
 * clients, and so that optional input-NBT preservation is validated when recipes load. fromJson
 * applies the JSON NBT to the output. If a preservation source item is named, it then requires
 * that item to appear exactly once across all stages and the output count to be one before
 * recording it. toNetwork keeps the recipe in a thread-local from head to return, so the writeNbt
 * wrapper can add the output tag and preservation data to the written tag. fromNetwork clears its
 * thread-local at the head, captures the tag read by readNbt, and copies its parts onto the
 * rebuilt recipe at return.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.recipe.SublimationRecipe;
import com.belbevan.mia.compat.MagiChemRecipeNbtSupport;
import com.belbevan.mia.compat.RecipeNbtPreservation;
import com.google.gson.JsonObject;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SublimationRecipe.Serializer.class, remap = false)
public class MagiChemSublimationRecipeSerializerMixin {
	/**
	 * Holds the recipe being sent by this thread's current toNetwork call.
	 */
	@Unique private static final ThreadLocal<SublimationRecipe> MIA$NETWORK_OUTPUT = new ThreadLocal<>();
	@Unique private static final ThreadLocal<CompoundTag> MIA$NETWORK_INPUT = new ThreadLocal<>();

	@Inject(method = "fromJson", at = @At("RETURN"))
	private void mia$applyOutputNbt(final ResourceLocation recipeId, final JsonObject serializedRecipe,
									final CallbackInfoReturnable<SublimationRecipe> cir) {
		final JsonObject object = serializedRecipe.has("object")
				  ? serializedRecipe.getAsJsonObject("object") : null;
		MagiChemRecipeNbtSupport.applyJsonNbt(cir.getReturnValue().getAlchemyObject(), object);

		final Item source = RecipeNbtPreservation.readOptionalSource(serializedRecipe, recipeId);
		if (source == null) return;
		// Counts are summed, not just matches. Components [source x1] and [other x2] give 1 and
		// pass. Source x2 in one stage, or x1 in two stages, gives 2 and fails, and so does a
		// source absent from every stage.
		final int occurrences = cir.getReturnValue().getStages(false).stream()
				  .flatMap(stage -> stage.componentItems.stream())
				  .mapToInt(stack -> stack.m_41720_() == source ? stack.m_41613_() : 0)
				  .sum();
		if (occurrences != 1) {
			throw RecipeNbtPreservation.error(recipeId,
						 "preserve_nbt.item must occur exactly once among all stage components");
		}
		// Preservation moves one input's data onto one output, so any other output count is
		// rejected.
		if (cir.getReturnValue().getAlchemyObject().m_41613_() != 1) {
			throw RecipeNbtPreservation.error(recipeId,
						 "the output count must be exactly one when preserve_nbt is used");
		}
		RecipeNbtPreservation.setSource(cir.getReturnValue(), source);
	}

	@Inject(method = "toNetwork", at = @At("HEAD"))
	private void mia$prepareOutputNbt(final FriendlyByteBuf buffer, final SublimationRecipe recipe,
									  final CallbackInfo ci) {
		MIA$NETWORK_OUTPUT.set(recipe);
	}

	@WrapOperation(method = "toNetwork", at = @At(value = "INVOKE", remap = true,
			target = "Lnet/minecraft/network/FriendlyByteBuf;writeNbt(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/network/FriendlyByteBuf;"))
	private FriendlyByteBuf mia$writeOutputNbt(final FriendlyByteBuf buffer, final CompoundTag recipeNbt,
											   final Operation<FriendlyByteBuf> original) {
		final SublimationRecipe recipe = MIA$NETWORK_OUTPUT.get();
		final ItemStack output = recipe == null ? null : recipe.getAlchemyObject();
		// The output's tag is written under the key tag inside the alchemyObject entry, which is
		// where mia$applyNetworkOutputNbt reads it back. An output with no NBT adds nothing here.
		if (output != null && output.m_41782_()) {
			recipeNbt.m_128469_("alchemyObject").m_128365_("tag", output.m_41783_().m_6426_());
		}

		RecipeNbtPreservation.writeNetworkTag(recipe, recipeNbt);
		return original.call(buffer, recipeNbt);
	}

	@Inject(method = "toNetwork", at = @At("RETURN"))
	private void mia$clearOutputNbt(final FriendlyByteBuf buffer, final SublimationRecipe recipe,
									final CallbackInfo ci) {
		MIA$NETWORK_OUTPUT.remove();
	}

	@Inject(method = "fromNetwork", at = @At("HEAD"))
	private void mia$prepareInputNbt(final ResourceLocation recipeId, final FriendlyByteBuf buffer,
									 final CallbackInfoReturnable<SublimationRecipe> cir) {
		// Clearing at the head stops a tag left over from an earlier fromNetwork on this thread
		// from being applied when this call never reaches readNbt.
		MIA$NETWORK_INPUT.remove();
	}

	@WrapOperation(method = "fromNetwork", at = @At(value = "INVOKE", remap = true,
			target = "Lnet/minecraft/network/FriendlyByteBuf;readNbt()Lnet/minecraft/nbt/CompoundTag;"))
	private CompoundTag mia$readOutputNbt(final FriendlyByteBuf buffer, final Operation<CompoundTag> original) {
		final CompoundTag recipeNbt = original.call(buffer);
		MIA$NETWORK_INPUT.set(recipeNbt);
		return recipeNbt;
	}

	@Inject(method = "fromNetwork", at = @At("RETURN"))
	private void mia$applyNetworkOutputNbt(final ResourceLocation recipeId, final FriendlyByteBuf buffer,
										   final CallbackInfoReturnable<SublimationRecipe> cir) {
		final CompoundTag recipeNbt = MIA$NETWORK_INPUT.get();
		if (recipeNbt != null) {
			final CompoundTag outputTag = recipeNbt.m_128469_("alchemyObject").m_128469_("tag");
			// The output tag is applied only when present. Otherwise the stack built by the
			// original method keeps whatever it read.
			if (!outputTag.m_128456_()) {
				cir.getReturnValue().getAlchemyObject().m_41751_(outputTag.m_6426_());
			}

			// Preservation data is read from the same captured tag that mia$writeOutputNbt filled
			// on the sending side.
			RecipeNbtPreservation.readNetworkTag(cir.getReturnValue(), recipeNbt);
		}

		MIA$NETWORK_INPUT.remove();
	}
}
