package com.belbevan.mia.compat;

import com.aranaira.magichem.recipe.ColorationRecipe;

/**
 * Accessor for setting the cached coloration recipe.
 */
public interface ColorationRecipeCacheAccess {
    void mia$setCurrentColorationRecipe(ColorationRecipe recipe);
}
