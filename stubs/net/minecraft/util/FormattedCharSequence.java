// Stand-in for Minecraft's FormattedCharSequence (the game can't be had here): only what this mod uses.
package net.minecraft.util;

public interface FormattedCharSequence {
}
