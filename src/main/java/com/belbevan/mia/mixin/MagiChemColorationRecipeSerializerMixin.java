/*
 * Hooks the coloration recipe serializer so that extra NBT declared in recipe JSON is attached to
 * each recipe and carried to clients. Each hook runs after the original method and hands the
 * recipe to MagiChemColorationNbtSupport, so the extra data sits after the serializer's own
 * fields.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.recipe.ColorationRecipe;
import com.belbevan.mia.compat.MagiChemColorationNbtSupport;
import com.google.gson.JsonObject;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reads and synchronizes recipe-defined NBT for coloration recipes.
 */
@Mixin(value = ColorationRecipe.Serializer.class, remap = false)
public class MagiChemColorationRecipeSerializerMixin {

    @Inject(method = "fromJson", at = @At("RETURN"))
    private void mia$readJson(
            ResourceLocation recipeId,
            JsonObject serializedRecipe,
            CallbackInfoReturnable<ColorationRecipe> cir
    ) {
        // At RETURN the recipe is fully built, so getReturnValue() is the finished recipe that
        // readJson amends from the same JSON and id.
        MagiChemColorationNbtSupport.readJson(cir.getReturnValue(), serializedRecipe, recipeId);
    }

    @Inject(method = "toNetwork", at = @At("TAIL"))
    private void mia$writeNetwork(
            FriendlyByteBuf buffer,
            ColorationRecipe recipe,
            CallbackInfo callbackInfo
    ) {
        // TAIL appends the extra bytes after everything toNetwork wrote, which is the position
        // mia$readNetwork reads from.
        MagiChemColorationNbtSupport.writeNetwork(buffer, recipe);
    }

    @Inject(method = "fromNetwork", at = @At("RETURN"))
    private void mia$readNetwork(
            ResourceLocation recipeId,
            FriendlyByteBuf buffer,
            CallbackInfoReturnable<ColorationRecipe> cir
    ) {
        // Runs once fromNetwork has consumed its own fields, so the buffer is positioned at the
        // bytes mia$writeNetwork appended; the two must stay in step.
        MagiChemColorationNbtSupport.readNetwork(buffer, cir.getReturnValue());
    }
}
