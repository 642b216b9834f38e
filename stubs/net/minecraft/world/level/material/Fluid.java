// Stand-in for Minecraft's Fluid (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;

    Fluid(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
