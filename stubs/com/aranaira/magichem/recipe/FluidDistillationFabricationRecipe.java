// Stand-in for MagiChem's FluidDistillationFabricationRecipe (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.recipe;

public class FluidDistillationFabricationRecipe {
}
