/*
 * Hooks the fulmination recipe serializer so that extra NBT from recipe JSON is attached to each
 * recipe and sent to clients. Every hook runs after the original method and delegates to
 * MagiChemFulminationNbtSupport, keeping the extra data behind the serializer's own fields.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.recipe.FulminationRecipe;
import com.belbevan.mia.compat.MagiChemFulminationNbtSupport;
import com.google.gson.JsonObject;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serializes and synchronizes recipe-defined NBT for fulmination recipes.
 */
@Mixin(value = FulminationRecipe.Serializer.class, remap = false)
public class MagiChemFulminationRecipeSerializerMixin {

    @Inject(method = "fromJson", at = @At("RETURN"))
    private void mia$readJson(
            ResourceLocation id,
            JsonObject json,
            CallbackInfoReturnable<FulminationRecipe> cir
    ) {
        // At RETURN the recipe is already built; readJson adds the extra NBT to it from the same
        // JSON and id.
        MagiChemFulminationNbtSupport.readJson(cir.getReturnValue(), json, id);
    }

    @Inject(method = "toNetwork", at = @At("TAIL"))
    private void mia$writeNetwork(
            FriendlyByteBuf buffer,
            FulminationRecipe recipe,
            CallbackInfo callbackInfo
    ) {
        // TAIL writes the extra bytes after all of toNetwork's output, where mia$readNetwork
        // expects them.
        MagiChemFulminationNbtSupport.writeNetwork(buffer, recipe);
    }

    @Inject(method = "fromNetwork", at = @At("RETURN"))
    private void mia$readNetwork(
            ResourceLocation id,
            FriendlyByteBuf buffer,
            CallbackInfoReturnable<FulminationRecipe> cir
    ) {
        // Reads only after fromNetwork has consumed its own fields, so write and read order must
        // match.
        MagiChemFulminationNbtSupport.readNetwork(buffer, cir.getReturnValue());
    }
}
