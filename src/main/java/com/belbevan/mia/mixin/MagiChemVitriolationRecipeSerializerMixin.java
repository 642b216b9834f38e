/*
 * Adds optional NBT preservation to Vitriolation recipes, both when they are loaded from JSON and
 * when they are synced over the network. On JSON load, any output NBT is applied to the result
 * item first. The preservation flag is then checked against the recipe's shape, and the input's
 * item is recorded as the source. On the sending side, the recipe is stashed per thread from the
 * head to the return of toNetwork, so that the wrapped NBT write can add preservation and output
 * data to the tag. On the receiving side, the tag just read is stashed and applied to the finished
 * recipe at return.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.recipe.VitriolationRecipe;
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
 * Reads NBT preservation settings for Vitriolation recipes and carries them,
 * along with output NBT, through network sync.
 */
@Mixin(value = VitriolationRecipe.Serializer.class, remap = false)
public class MagiChemVitriolationRecipeSerializerMixin {
    /**
     * Set at the head of toNetwork and removed at its return, so the wrapped NBT write in between
     * can see which recipe is being sent.
     */
    @Unique
    private static final ThreadLocal<VitriolationRecipe> MIA$NETWORK_RECIPE =
            new ThreadLocal<>();
    /**
     * Holds the tag captured from the NBT read inside fromNetwork until the return injection
     * applies it and clears it.
     */
    @Unique
    private static final ThreadLocal<CompoundTag> MIA$NETWORK_INPUT =
            new ThreadLocal<>();

    @Inject(method = "fromJson", at = @At("RETURN"))
    private void mia$readRecipeNbt(ResourceLocation recipeId, JsonObject json,
                                   CallbackInfoReturnable<VitriolationRecipe> cir) {
        // When there is no resultItem object, null is passed, leaving it to applyJsonNbt to handle
        // the absent case.
        JsonObject result = json.has("resultItem")
                ? json.getAsJsonObject("resultItem") : null;
        // Output NBT is applied before the preservation flag is checked, so recipes without
        // preservation still get their JSON NBT.
        MagiChemRecipeNbtSupport.applyJsonNbt(
                cir.getReturnValue().getResultItem(), result);
        // When the optional flag reads false, the recipe loads unchanged apart from the output NBT
        // above.
        if (!RecipeNbtPreservation.readOptionalBoolean(json, recipeId)) return;

        VitriolationRecipe recipe = cir.getReturnValue();
        // Preservation has to copy onto an item stack, so a recipe with a fluid-only result fails
        // to load instead of being accepted.
        if (!recipe.hasResultItem()) {
            throw RecipeNbtPreservation.error(recipeId,
                    "preserve_nbt requires an item output, not a fluid-only output");
        }
        // Both counts must equal one, so there is a single input stack to copy from. For example,
        // an input count of 2 with an output count of 1 throws.
        if (recipe.getInputItem().m_41613_() != 1
                || recipe.getResultItem().m_41613_() != 1) {
            throw RecipeNbtPreservation.error(recipeId,
                    "vitriolation input and output counts must both be exactly one");
        }
        // The input's item is recorded as the source, so later lookups know which input stack to
        // copy from.
        RecipeNbtPreservation.setSource(recipe, recipe.getInputItem().m_41720_());
    }

    @Inject(method = "toNetwork", at = @At("HEAD"))
    private void mia$prepareNetwork(FriendlyByteBuf buffer,
                                    VitriolationRecipe recipe, CallbackInfo ci) {
        MIA$NETWORK_RECIPE.set(recipe);
    }

    /**
     * Adds the preservation fields to the tag before it is written, which relies on the head
     * injection having already stored the recipe for this thread.
     */
    @WrapOperation(method = "toNetwork", at = @At(value = "INVOKE",
            remap = true,
            target = "Lnet/minecraft/network/FriendlyByteBuf;writeNbt(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/network/FriendlyByteBuf;"))
    private FriendlyByteBuf mia$writeNetwork(FriendlyByteBuf buffer,
                                             CompoundTag tag,
                                             Operation<FriendlyByteBuf> original) {
        VitriolationRecipe recipe = MIA$NETWORK_RECIPE.get();
        RecipeNbtPreservation.writeNetworkTag(recipe, tag);
        // Output NBT is only written for recipes with an item result; fluid-only recipes send only
        // the preservation fields.
        if (recipe.hasResultItem()) {
            MagiChemRecipeNbtSupport.writeNetworkOutputNbt(tag, recipe.getResultItem());
        }
        return original.call(buffer, tag);
    }

    @Inject(method = "toNetwork", at = @At("RETURN"))
    private void mia$clearNetwork(FriendlyByteBuf buffer, VitriolationRecipe recipe,
                                  CallbackInfo ci) {
        MIA$NETWORK_RECIPE.remove();
    }

    /**
     * Passes the tag through unchanged and only records it for the return injection.
     */
    @WrapOperation(method = "fromNetwork", at = @At(value = "INVOKE",
            remap = true,
            target = "Lnet/minecraft/network/FriendlyByteBuf;readNbt()Lnet/minecraft/nbt/CompoundTag;"))
    private CompoundTag mia$captureNetwork(FriendlyByteBuf buffer,
                                           Operation<CompoundTag> original) {
        CompoundTag tag = original.call(buffer);
        MIA$NETWORK_INPUT.set(tag);
        return tag;
    }

    @Inject(method = "fromNetwork", at = @At("RETURN"))
    private void mia$applyNetwork(ResourceLocation id, FriendlyByteBuf buffer,
                                  CallbackInfoReturnable<VitriolationRecipe> cir) {
        CompoundTag tag = MIA$NETWORK_INPUT.get();
        // With no captured tag, the recipe keeps whatever fromNetwork built.
        if (tag != null) {
            VitriolationRecipe recipe = cir.getReturnValue();
            RecipeNbtPreservation.readNetworkTag(recipe, tag);
            if (recipe.hasResultItem()) {
                MagiChemRecipeNbtSupport.readNetworkOutputNbt(
                        tag, recipe.getResultItem());
            }
        }
        // Removed in every case, so a tag cannot leak into the next recipe read on this thread.
        MIA$NETWORK_INPUT.remove();
    }
}
