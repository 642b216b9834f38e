/*
 * Registers two recipe types and their serializers under the mia namespace, one pair per recipe
 * kind, with the same path for type and serializer. Both deferred registers must be registered on
 * the mod event bus. After that, a recipe JSON whose type is mia:summon_entry or
 * mia:resonant_heart is decoded by the matching serializer.
 */
package com.belbevan.mia.registry;

import com.belbevan.mia.recipe.ResonantHeartRecipe;
import com.belbevan.mia.recipe.ResonantHeartSerializer;
import com.belbevan.mia.recipe.SummonEntryRecipe;
import com.belbevan.mia.recipe.SummonEntrySerializer;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * MIA crafting recipes. Two data-driven recipe loops:
 * <ul>
 *   <li><b>summon_entry</b></li>
 *   <li><b>resonant_heart</b></li>
 * </ul>
 * To add a new loop: add a {@link RecipeType} + a {@link RecipeSerializer} pair here.
 */
public final class RecipeRegistry {

	public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES = DeferredRegister.create(
			ForgeRegistries.RECIPE_TYPES, "mia");
	/**
	 * Forge keeps recipe types and serializers in different registries, so each needs its own
	 * DeferredRegister.
	 */
	public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS = DeferredRegister.create(
			ForgeRegistries.RECIPE_SERIALIZERS, "mia");

	// ─── Summon-entry recipe ─────────────────────────────────────────────────
	public static final RegistryObject<RecipeType<SummonEntryRecipe>> SUMMON_ENTRY_TYPE =
			RECIPE_TYPES.register("summon_entry", SummonEntryRecipe.Type::new);

	/**
	 * The recipe JSON type field names this serializer id. Renaming it changes which data files
	 * load, even though SUMMON_ENTRY_TYPE keeps its path.
	 */
	public static final RegistryObject<RecipeSerializer<SummonEntryRecipe>> SUMMON_ENTRY_SERIALIZER =
			RECIPE_SERIALIZERS.register("summon_entry", SummonEntrySerializer::new);

	// ─── Resonant-heart recipe ──────────────────────────────────────
	public static final RegistryObject<RecipeType<ResonantHeartRecipe>> RESONANT_HEART_TYPE =
			RECIPE_TYPES.register("resonant_heart", ResonantHeartRecipe.Type::new);

	/**
	 * Like the summon-entry pair, this id is what resonant_heart data files must name in their
	 * type field.
	 */
	public static final RegistryObject<RecipeSerializer<ResonantHeartRecipe>> RESONANT_HEART_SERIALIZER =
			RECIPE_SERIALIZERS.register("resonant_heart", ResonantHeartSerializer::new);

	private RecipeRegistry() {}
}
