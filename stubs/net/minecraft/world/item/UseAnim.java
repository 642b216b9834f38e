// Stand-in for Minecraft's UseAnim (the game can't be had here): only what this mod uses.
package net.minecraft.world.item;

public enum UseAnim {
    NONE, DRINK, BOW
}
