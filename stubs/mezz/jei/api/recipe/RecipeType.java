// Stand-in for JEI's RecipeType (the library can't be had here): only what this mod uses.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

/** A recipe category's id and the class of its recipes. */
public final class RecipeType<T> {
    private final ResourceLocation uid;
    private final Class<? extends T> recipeClass;

    private RecipeType(ResourceLocation uid, Class<? extends T> recipeClass) {
        this.uid = uid;
        this.recipeClass = recipeClass;
    }

    public static <T> RecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(new ResourceLocation(namespace, path), recipeClass);
    }

    @Override
    public String toString() {
        return uid.toString();
    }
}
