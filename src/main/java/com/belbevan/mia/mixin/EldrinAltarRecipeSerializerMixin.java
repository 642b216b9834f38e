/*
 * Extends the Eldrin altar recipe serializer with an optional NBT-preservation mode. JSON loading
 * validates the recipe and records its source item, and the network write and read append and
 * restore RecipeNbtPreservation's extra data. The write at the tail of writeExtra and the read at
 * the return of the buffer readExtra must stay paired, because the receiver reads the appended
 * data right after the base fields the sender wrote.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.compat.RecipeNbtPreservation;
import com.google.gson.JsonObject;
import com.mna.recipes.eldrin.EldrinAltarRecipe;
import com.mna.recipes.eldrin.EldrinAltarRecipeSerializer;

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

@Mixin(value = EldrinAltarRecipeSerializer.class, remap = false)
public class EldrinAltarRecipeSerializerMixin {
    @Inject(method = "readExtra(Lnet/minecraft/resources/ResourceLocation;Lcom/google/gson/JsonObject;)Lcom/mna/recipes/eldrin/EldrinAltarRecipe;", at = @At("RETURN"))
    private void miaReadJson(ResourceLocation id, JsonObject json, CallbackInfoReturnable<EldrinAltarRecipe> cir) {
        // Recipes without the optional flag load as before; each check below throws through
        // RecipeNbtPreservation.error, which fails loading of that recipe.
        if (!RecipeNbtPreservation.readOptionalBoolean(json, id)) {
            return;
        }

        EldrinAltarRecipe recipe = cir.getReturnValue();
        ResourceLocation[] requiredItems = recipe.getRequiredItems();
        if (requiredItems.length == 0) {
            throw RecipeNbtPreservation.error(id, "the first items entry is required as the preserved source");
        }
        Item source = ForgeRegistries.ITEMS.getValue(requiredItems[0]);
        // The lookup alone is not enough, so containsKey confirms that the first entry names a
        // registered item and not a registry fallback.
        if (source == null || !ForgeRegistries.ITEMS.containsKey(requiredItems[0])) {
            throw RecipeNbtPreservation.error(id, "the first items entry must be a concrete item, not a tag");
        }
        // For example, items [a, b, a] give two matches for a and are rejected, which keeps the
        // preserved source unambiguous.
        if (Arrays.stream(requiredItems).filter(requiredItems[0]::equals).count() != 1L) {
            throw RecipeNbtPreservation.error(id, "the first items entry must occur exactly once");
        }
        if (recipe.getOutputQuantity() != 1) {
            throw RecipeNbtPreservation.error(id, "the output quantity must be exactly one");
        }
        // The source is recorded on the recipe only after all four checks pass.
        RecipeNbtPreservation.setSource(recipe, source);
    }

    @Inject(method = "writeExtra(Lnet/minecraft/network/FriendlyByteBuf;Lcom/mna/recipes/eldrin/EldrinAltarRecipe;)V", at = @At("TAIL"))
    private void miaWriteNetwork(FriendlyByteBuf buffer, EldrinAltarRecipe recipe, CallbackInfo ci) {
        RecipeNbtPreservation.writeNetworkBuffer(buffer, recipe);
    }

    @Inject(method = "readExtra(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/network/FriendlyByteBuf;)Lcom/mna/recipes/eldrin/EldrinAltarRecipe;", at = @At("RETURN"))
    private void miaReadNetwork(ResourceLocation id, FriendlyByteBuf buffer, CallbackInfoReturnable<EldrinAltarRecipe> cir) {
        RecipeNbtPreservation.readNetworkBuffer(buffer, cir.getReturnValue());
    }
}
