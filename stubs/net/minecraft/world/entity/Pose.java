// Stand-in for Minecraft's Pose (the game can't be had here): only what this mod uses.
package net.minecraft.world.entity;

public enum Pose {
    STANDING
}
