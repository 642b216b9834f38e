/*
 * Extends the illumination recipe serializer so that NBT on a recipe's result, set in JSON,
 * survives both loading and the network sync, and lets a recipe opt in to input-NBT preservation.
 * fromJson applies the result's JSON NBT first. If the recipe opts in, it then checks counts and
 * records the input item as the preservation source. On the sending side, a thread-local holds the
 * recipe from the start to the end of toNetwork, so the writeNbt wrapper can add extra data to the
 * tag being written. On the receiving side, the tag read by readNbt is kept until fromNetwork
 * returns and is then copied back onto the rebuilt recipe.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.recipe.IlluminationRecipe;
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

@Mixin(value = IlluminationRecipe.Serializer.class, remap = false)
public class MagiChemIlluminationRecipeSerializerMixin {
    /**
     * Set at the head of toNetwork and cleared at its return. It is thread-local so that
     * serializations running on different threads never see each other's recipe.
     */
    @Unique
    private static final ThreadLocal<IlluminationRecipe> MIA$NETWORK_RECIPE = new ThreadLocal<>();
    /**
     * Holds the tag read inside fromNetwork until the method returns. mia$applyNetwork removes it
     * whether or not a tag was captured.
     */
    @Unique
    private static final ThreadLocal<CompoundTag> MIA$NETWORK_INPUT = new ThreadLocal<>();

    @Inject(method = "fromJson", at = @At("RETURN"))
    private void mia$readRecipeNbt(ResourceLocation recipeId, JsonObject json,
                                   CallbackInfoReturnable<IlluminationRecipe> cir) {
        JsonObject resultDefinition = json.has("result") ? json.getAsJsonObject("result") : null;
        MagiChemRecipeNbtSupport.applyJsonNbt(cir.getReturnValue().getResultItem(), resultDefinition);

        // Recipes that don't opt in keep only the JSON result NBT applied above.
        if (!RecipeNbtPreservation.readOptionalBoolean(json, recipeId)) {
            return;
        }

        IlluminationRecipe recipe = cir.getReturnValue();
        // Preservation copies one input onto one output, so a count other than 1 on either side
        // makes the recipe fail to load with this error.
        if (recipe.getInputItem().m_41613_() != 1 || recipe.getResultItem().m_41613_() != 1) {
            throw RecipeNbtPreservation.error(recipeId,
                    "illumination input and output counts must both be exactly one");
        }
        RecipeNbtPreservation.setSource(recipe, recipe.getInputItem().m_41720_());
    }

    @Inject(method = "toNetwork", at = @At("HEAD"))
    private void mia$prepareNetwork(FriendlyByteBuf buffer, IlluminationRecipe recipe, CallbackInfo ci) {
        MIA$NETWORK_RECIPE.set(recipe);
    }

    @WrapOperation(method = "toNetwork", at = @At(value = "INVOKE", remap = true,
            target = "Lnet/minecraft/network/FriendlyByteBuf;writeNbt(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/network/FriendlyByteBuf;"))
    private FriendlyByteBuf mia$writeNetwork(FriendlyByteBuf buffer, CompoundTag tag,
                                             Operation<FriendlyByteBuf> original) {
        // Relies on mia$prepareNetwork having run earlier in the same toNetwork call. Both helpers
        // add their data to the same tag before the original write, so the receiver gets
        // everything back in that one tag.
        IlluminationRecipe recipe = MIA$NETWORK_RECIPE.get();
        RecipeNbtPreservation.writeNetworkTag(recipe, tag);
        MagiChemRecipeNbtSupport.writeNetworkOutputNbt(tag, recipe.getResultItem());
        return original.call(buffer, tag);
    }

    @Inject(method = "toNetwork", at = @At("RETURN"))
    private void mia$clearNetwork(FriendlyByteBuf buffer, IlluminationRecipe recipe, CallbackInfo ci) {
        MIA$NETWORK_RECIPE.remove();
    }

    @WrapOperation(method = "fromNetwork", at = @At(value = "INVOKE", remap = true,
            target = "Lnet/minecraft/network/FriendlyByteBuf;readNbt()Lnet/minecraft/nbt/CompoundTag;"))
    private CompoundTag mia$captureNetwork(FriendlyByteBuf buffer, Operation<CompoundTag> original) {
        CompoundTag tag = original.call(buffer);
        MIA$NETWORK_INPUT.set(tag);
        return tag;
    }

    @Inject(method = "fromNetwork", at = @At("RETURN"))
    private void mia$applyNetwork(ResourceLocation id, FriendlyByteBuf buffer,
                                  CallbackInfoReturnable<IlluminationRecipe> cir) {
        CompoundTag tag = MIA$NETWORK_INPUT.get();
        if (tag != null) {
            IlluminationRecipe recipe = cir.getReturnValue();
            RecipeNbtPreservation.readNetworkTag(recipe, tag);
            MagiChemRecipeNbtSupport.readNetworkOutputNbt(tag, recipe.getResultItem());
        }

        MIA$NETWORK_INPUT.remove();
    }
}
