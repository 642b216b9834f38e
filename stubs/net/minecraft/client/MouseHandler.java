// Stand-in for Minecraft's MouseHandler (the game can't be had here): only what this mod uses.
package net.minecraft.client;

/** Named as a mixin target only. */
public class MouseHandler {
}
