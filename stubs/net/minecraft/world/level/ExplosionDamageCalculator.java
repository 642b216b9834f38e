// Stand-in for Minecraft's ExplosionDamageCalculator (the game can't be had here): only what this mod uses.
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
}
