/*
 * Extends fulmination recipe parsing and syncing with an optional result tag and an optional
 * NBT-preservation flag, delegating flag storage and result transformation to
 * RecipeNbtPreservation. readJson runs on the already-parsed recipe, writeNetwork and readNetwork
 * mirror each other with one compound per recipe, and createResult passes the base result and
 * source stack to the shared transform.
 */
package com.belbevan.mia.compat;

import com.aranaira.magichem.recipe.FulminationRecipe;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MagiChemFulminationNbtSupport {
	public static final String RESULT_NBT_KEY = "result_nbt";

	private MagiChemFulminationNbtSupport() {
	}

	public static void readJson(FulminationRecipe recipe, JsonObject json, ResourceLocation recipeId) {
		// The input item that the message names as reserved is refused before any other field is
		// read.
		if (recipe.getInput().m_150930_(Items.f_42690_)) {
			throw new JsonSyntaxException(
					"Invalid fulmination recipe '" + recipeId + "': minecraft:enchanted_book is reserved for the Skywrath Altar's hard-coded scorched theorem conversion");
		}
		if (json.has(RESULT_NBT_KEY)) {
			JsonElement element = json.get(RESULT_NBT_KEY);
			if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
				throw RecipeNbtPreservation.error(recipeId, RESULT_NBT_KEY + " must be an SNBT string");
			}
			try {
				// result_nbt replaces the tag on the recipe's own result stack.
				recipe.getResult().m_41751_(TagParser.m_129359_(element.getAsString()));
			} catch (CommandSyntaxException exception) {
				throw RecipeNbtPreservation.error(recipeId,
						"invalid " + RESULT_NBT_KEY + ": " + exception.getMessage());
			}
		}
		// When readOptionalBoolean returns false, parsing stops here and no preservation source is
		// recorded.
		if (!RecipeNbtPreservation.readOptionalBoolean(json, recipeId)) {
			return;
		}
		// Preservation needs exactly one input to one output; a two-to-one recipe with the flag
		// fails parsing.
		if (recipe.getInput().m_41613_() != 1 || recipe.getResult().m_41613_() != 1) {
			throw RecipeNbtPreservation.error(recipeId,
					"fulmination input and output counts must both be exactly one");
		}
		RecipeNbtPreservation.setSource(recipe, recipe.getInput().m_41720_());
	}

	public static void writeNetwork(FriendlyByteBuf buffer, FulminationRecipe recipe) {
		CompoundTag metadata = new CompoundTag();
		RecipeNbtPreservation.writeNetworkTag(recipe, metadata);
		if (recipe.getResult().m_41783_() != null) {
			// The result tag travels under resultNbt so that the client's recipe gets it back.
			metadata.m_128365_("resultNbt", recipe.getResult().m_41783_().m_6426_());
		}
		buffer.m_130079_(metadata);
	}

	public static void readNetwork(FriendlyByteBuf buffer, FulminationRecipe recipe) {
		CompoundTag metadata = buffer.m_130260_();
		// A null tag leaves the client recipe as it was.
		if (metadata == null) {
			return;
		}
		RecipeNbtPreservation.readNetworkTag(recipe, metadata);
		// 10 is the compound tag type id
		if (metadata.m_128425_("resultNbt", 10)) {
			recipe.getResult().m_41751_(metadata.m_128469_("resultNbt").m_6426_());
		}
	}

	public static ItemStack createResult(FulminationRecipe recipe, ItemStack baseResult, ItemStack source) {
		return RecipeNbtPreservation.transform(recipe, baseResult, source);
	}
}
