// Stand-in for Forge's FluidType (the game can't be had here): only what this mod uses.
package net.minecraftforge.fluids;

public class FluidType {
}
