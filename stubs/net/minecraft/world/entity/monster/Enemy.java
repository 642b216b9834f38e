// Stand-in for Minecraft's Enemy (the game can't be had here): only what this mod uses.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
