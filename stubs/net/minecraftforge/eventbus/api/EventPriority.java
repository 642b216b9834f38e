// Stand-in for Forge's EventPriority (the game can't be had here): only what this mod uses.
package net.minecraftforge.eventbus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
