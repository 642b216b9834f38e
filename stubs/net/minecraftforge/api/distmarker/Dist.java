// Stand-in for Forge's Dist (the game can't be had here): only what this mod uses.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

}
