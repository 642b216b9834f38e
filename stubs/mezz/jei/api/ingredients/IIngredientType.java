// Stand-in for JEI's IIngredientType (the library can't be had here): only what this mod uses.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
