// Stand-in for Minecraft's ProfilerFiller (the game can't be had here): only what this mod uses.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
