// Stand-in for MagiChem's RecipeRegistry (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.registry;

import com.aranaira.magichem.recipe.ColorationRecipe;
import com.aranaira.magichem.recipe.ExaltationRecipe;
import com.aranaira.magichem.recipe.FulminationRecipe;
import com.aranaira.magichem.recipe.IlluminationRecipe;
import com.aranaira.magichem.recipe.SublimationRecipe;
import com.aranaira.magichem.recipe.VitriolationRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

// Recipe JSON of type "magichem:<name>" is read by these serializers.
public class RecipeRegistry {
    /**
     * This stub registers only six recipe types. MagiChem itself registers more, so recipe JSON
     * naming any other "magichem:" type finds no serializer here, and the recipe manager skips it.
     */
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS = DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "magichem");
    public static final DeferredRegister<RecipeType<?>> TYPES = DeferredRegister.create(ForgeRegistries.RECIPE_TYPES, "magichem");

    static {
        SERIALIZERS.register("coloration", () -> ColorationRecipe.Serializer.INSTANCE);
        SERIALIZERS.register("exaltation", () -> ExaltationRecipe.Serializer.INSTANCE);
        SERIALIZERS.register("fulmination", () -> FulminationRecipe.Serializer.INSTANCE);
        SERIALIZERS.register("illumination", () -> IlluminationRecipe.Serializer.INSTANCE);
        SERIALIZERS.register("sublimation", () -> SublimationRecipe.Serializer.INSTANCE);
        SERIALIZERS.register("vitriolation", () -> VitriolationRecipe.Serializer.INSTANCE);
        TYPES.register("coloration", () -> ColorationRecipe.Type.INSTANCE);
        TYPES.register("exaltation", () -> ExaltationRecipe.Type.INSTANCE);
        TYPES.register("fulmination", () -> FulminationRecipe.Type.INSTANCE);
        TYPES.register("illumination", () -> IlluminationRecipe.Type.INSTANCE);
        TYPES.register("sublimation", () -> SublimationRecipe.Type.INSTANCE);
        TYPES.register("vitriolation", () -> VitriolationRecipe.Type.INSTANCE);
    }
}
