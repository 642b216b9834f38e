// Stand-in for Minecraft's EntityModelSet (the game can't be had here): only what this mod uses.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
