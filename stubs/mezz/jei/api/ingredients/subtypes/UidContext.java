// Stand-in for JEI's UidContext (the library can't be had here): only what this mod uses.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient, Recipe
}
