// Stand-in for Minecraft's MoverType (the game can't be had here): only what this mod uses.
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
