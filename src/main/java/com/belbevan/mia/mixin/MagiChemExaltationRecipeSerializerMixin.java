/*
 * Extends exaltation recipe loading and network transfer so a recipe can mark its input item as
 * the source for its product's data. fromJson applies result NBT from the JSON and, when the
 * optional preservation flag is set, requires an input and output count of exactly one before
 * recording the item type as the source. toNetwork keeps the recipe in a thread-local from its
 * start to its return, so the writeNbt wrap can add preservation data to the tag being written.
 * fromNetwork mirrors this by keeping the tag returned by readNbt and applying it to the recipe it
 * returns.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.recipe.ExaltationRecipe;
import com.belbevan.mia.compat.MagiChemRecipeNbtSupport;
import com.belbevan.mia.compat.RecipeNbtPreservation;
import com.google.gson.JsonObject;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds exact-one input enforcement and the product NBT update process to MagiChem Exaltation.
 */
@Mixin(value = ExaltationRecipe.Serializer.class, remap = false)
public class MagiChemExaltationRecipeSerializerMixin {

    /**
     * Each thread gets its own copy, so serializing on different threads cannot mix recipes; the
     * value is meaningful only between the head and return of toNetwork.
     */
    @Unique private static final ThreadLocal<ExaltationRecipe> MIA$NETWORK_RECIPE =
            new ThreadLocal<>();
    /**
     * Holds the tag read during fromNetwork until the recipe is returned, then is cleared.
     */
    @Unique private static final ThreadLocal<CompoundTag> MIA$NETWORK_INPUT =
            new ThreadLocal<>();

    @Inject(method = "fromJson", at = @At("RETURN"))
    private void mia$applyOutputNbt(ResourceLocation recipeId, JsonObject serialized,
            CallbackInfoReturnable<ExaltationRecipe> cir) {
        // A missing result object is passed on as null.
        JsonObject result = serialized.has("result")
                ? serialized.getAsJsonObject("result")
                : null;
        MagiChemRecipeNbtSupport.applyJsonNbt(cir.getReturnValue().getResult(), result);
        // Without the optional flag, only the JSON NBT is applied and no count checks or source
        // are set.
        if (!RecipeNbtPreservation.readOptionalBoolean(serialized, recipeId)) return;
        ExaltationRecipe recipe = cir.getReturnValue();
        // A failed check aborts loading this recipe with its id; e.g. a getItemsRequired of 2 with
        // the flag set throws here.
        if (recipe.getItemsRequired() != 1) throw RecipeNbtPreservation.error(
                recipeId, "the exaltation item input count must be exactly one");
        if (recipe.getResultItem().m_41613_() != 1) throw RecipeNbtPreservation.error(
                recipeId, "the output count must be exactly one");
        // The source is the recipe's item type, the same item whose input count was just required
        // to be one.
        RecipeNbtPreservation.setSource(recipe, recipe.getItemType());
    }

    @Inject(method = "toNetwork", at = @At("HEAD"))
    private void mia$prepareNetworkOutput(FriendlyByteBuf buffer, ExaltationRecipe recipe,
            CallbackInfo ci) {
        MIA$NETWORK_RECIPE.set(recipe);
    }

    @WrapOperation(
            method = "toNetwork",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/FriendlyByteBuf;writeNbt(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/network/FriendlyByteBuf;",
                    remap = true))
    private FriendlyByteBuf mia$writePreserveSource(
            FriendlyByteBuf buffer, CompoundTag nbt, Operation<FriendlyByteBuf> original) {
        // The data is added to the tag before the original write, so it travels inside the same
        // NBT that fromNetwork reads.
        RecipeNbtPreservation.writeNetworkTag(MIA$NETWORK_RECIPE.get(), nbt);
        return original.call(buffer, nbt);
    }

    @Inject(method = "toNetwork", at = @At("RETURN"))
    private void mia$clearNetworkOutput(FriendlyByteBuf buffer, ExaltationRecipe recipe,
            CallbackInfo ci) {
        // Removed on return, so a later call on the same thread starts with no recipe.
        MIA$NETWORK_RECIPE.remove();
    }

    @WrapOperation(
            method = "fromNetwork",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/FriendlyByteBuf;readNbt()Lnet/minecraft/nbt/CompoundTag;",
                    remap = true))
    private CompoundTag mia$readPreserveSource(
            FriendlyByteBuf buffer, Operation<CompoundTag> original) {
        // The tag is passed through unchanged; only a reference is kept for the return injection.
        CompoundTag nbt = original.call(buffer);
        MIA$NETWORK_INPUT.set(nbt);
        return nbt;
    }

    @Inject(method = "fromNetwork", at = @At("RETURN"))
    private void mia$applyNetworkPreserveSource(ResourceLocation recipeId,
            FriendlyByteBuf buffer, CallbackInfoReturnable<ExaltationRecipe> cir) {
        // If readNbt was never reached or returned null, this is null and nothing is applied.
        CompoundTag nbt = MIA$NETWORK_INPUT.get();
        if (nbt != null) {
            RecipeNbtPreservation.readNetworkTag(cir.getReturnValue(), nbt);
        }
        // Cleared whether or not a tag was found, so the next fromNetwork on this thread starts
        // empty.
        MIA$NETWORK_INPUT.remove();
    }
}
