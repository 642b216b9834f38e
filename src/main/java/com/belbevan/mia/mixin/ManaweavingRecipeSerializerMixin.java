/*
 * Extends MnA's manaweaving recipe serializer so a recipe can name one ingredient whose NBT is
 * carried to the output. The hook on the JSON reader runs after MnA has built the recipe. It
 * rejects invalid setups by throwing the error built by RecipeNbtPreservation, and otherwise
 * stores the source item on the recipe. The network hooks must stay symmetric: the writer appends
 * after MnA's own fields and the reader consumes the data after MnA has read its fields.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.compat.RecipeNbtPreservation;
import com.google.gson.JsonObject;
import com.mna.recipes.manaweaving.ManaweavingRecipe;
import com.mna.recipes.manaweaving.ManaweavingRecipeSerializer;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManaweavingRecipeSerializer.class, remap = false)
public class ManaweavingRecipeSerializerMixin {

    @Inject(method = "readExtra(Lnet/minecraft/resources/ResourceLocation;Lcom/google/gson/JsonObject;)Lcom/mna/recipes/manaweaving/ManaweavingRecipe;",
            at = @At("RETURN"))
    private void mia$readJson(ResourceLocation id, JsonObject json, CallbackInfoReturnable<ManaweavingRecipe> callback) {
        // A null source ends the hook, leaving the recipe exactly as MnA built it.
        Item source = RecipeNbtPreservation.readOptionalSource(json, id);
        if (source == null) {
            return;
        }

        ManaweavingRecipe recipe = callback.getReturnValue();
        // The two NBT options are mutually exclusive, so a recipe that already has copy_nbt fails
        // loading here.
        if (recipe.getCopyNBT()) {
            throw RecipeNbtPreservation.error(id, "preserve_nbt cannot be combined with MnA's copy_nbt");
        }

        ResourceLocation sourceId = ForgeRegistries.ITEMS.getKey(source);
        // Registry ids are compared, so with items [a, b, a] and source a the count is 2 and the
        // recipe is rejected. A count of 0 is rejected too.
        long occurrences = Arrays.stream(recipe.getRequiredItems())
                .filter(sourceId::equals)
                .count();
        if (occurrences != 1) {
            throw RecipeNbtPreservation.error(id, "preserve_nbt.item must occur exactly once in items");
        }

        if (recipe.getOutputQuantity() != 1) {
            throw RecipeNbtPreservation.error(id, "the output quantity must be exactly one");
        }

        // Reached only after every check has passed, so an invalid recipe never has a source
        // stored.
        RecipeNbtPreservation.setSource(recipe, source);
    }

    /**
     * TAIL places the extra data after MnA's own fields, which is the position where the network
     * read hook below expects to find it.
     */
    @Inject(method = "writeExtra(Lnet/minecraft/network/FriendlyByteBuf;Lcom/mna/recipes/manaweaving/ManaweavingRecipe;)V",
            at = @At("TAIL"))
    private void mia$writeNetwork(FriendlyByteBuf buffer, ManaweavingRecipe recipe, CallbackInfo callback) {
        RecipeNbtPreservation.writeNetworkBuffer(buffer, recipe);
    }

    @Inject(method = "readExtra(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/network/FriendlyByteBuf;)Lcom/mna/recipes/manaweaving/ManaweavingRecipe;",
            at = @At("RETURN"))
    private void mia$readNetwork(ResourceLocation id, FriendlyByteBuf buffer,
            CallbackInfoReturnable<ManaweavingRecipe> callback) {
        RecipeNbtPreservation.readNetworkBuffer(buffer, callback.getReturnValue());
    }
}
