// Stand-in for Mojang's blaze3d Uniform (the game can't be had here): only what this mod uses.
package com.mojang.blaze3d.shaders;

/** A named shader uniform; values set on it are dropped (no GL here). */
public class Uniform extends AbstractUniform {
}
