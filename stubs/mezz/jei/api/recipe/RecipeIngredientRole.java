// Stand-in for JEI's RecipeIngredientRole (the library can't be had here): only what this mod uses.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT, OUTPUT
}
