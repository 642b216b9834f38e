/*
 * Adds NBT support to MnA runeforging recipes through RuneforgingNbtSupport. Before MnA parses the
 * JSON, the argument passed to parseJSON is replaced with a normalised object that MnA's parser
 * can read. After the recipe is built, the JSON that readExtra received is read again for the
 * extra data. The network writer appends after MnA's fields and the network reader reads after MnA
 * has read its own, so both must handle the same data in the same order.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.compat.RuneforgingNbtSupport;
import com.google.gson.JsonObject;
import com.mna.recipes.runeforging.RuneforgingRecipe;
import com.mna.recipes.runeforging.RuneforgingRecipeSerializer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RuneforgingRecipeSerializer.class, remap = false)
public class RuneforgingRecipeSerializerMixin {

    /**
     * Only the argument passed to parseJSON is replaced. The json parameter of readExtra itself is
     * unchanged, and that parameter is what the RETURN hook below receives.
     */
    @ModifyArg(method = "readExtra(Lnet/minecraft/resources/ResourceLocation;Lcom/google/gson/JsonObject;)Lcom/mna/recipes/runeforging/RuneforgingRecipe;",
            at = @At(value = "INVOKE", target = "Lcom/mna/recipes/runeforging/RuneforgingRecipe;parseJSON(Lcom/google/gson/JsonObject;)V"))
    private JsonObject mia$normalizeOutputObject(JsonObject json) {
        return RuneforgingNbtSupport.normalizeForMnA(json);
    }

    @Inject(method = "readExtra(Lnet/minecraft/resources/ResourceLocation;Lcom/google/gson/JsonObject;)Lcom/mna/recipes/runeforging/RuneforgingRecipe;",
            at = @At("RETURN"))
    private void mia$readJson(ResourceLocation id, JsonObject json,
            CallbackInfoReturnable<RuneforgingRecipe> callback) {
        RuneforgingNbtSupport.readJson(callback.getReturnValue(), json, id);
    }

    /**
     * Matched by name alone, with no descriptor. TAIL puts the extra bytes after everything MnA
     * writes.
     */
    @Inject(method = "writeExtra", at = @At("TAIL"))
    private void mia$writeNetwork(FriendlyByteBuf buffer, RuneforgingRecipe recipe, CallbackInfo callback) {
        RuneforgingNbtSupport.writeNetwork(buffer, recipe);
    }

    /**
     * Runs at RETURN, after MnA has consumed its own fields, which matches the position where
     * writeNetwork appended its data.
     */
    @Inject(method = "readExtra(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/network/FriendlyByteBuf;)Lcom/mna/recipes/runeforging/RuneforgingRecipe;",
            at = @At("RETURN"))
    private void mia$readNetwork(ResourceLocation id, FriendlyByteBuf buffer,
            CallbackInfoReturnable<RuneforgingRecipe> callback) {
        RuneforgingNbtSupport.readNetwork(buffer, callback.getReturnValue());
    }
}
