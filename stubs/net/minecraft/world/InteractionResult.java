// Stand-in for Minecraft's InteractionResult (the game can't be had here): only what this mod uses.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL
}
