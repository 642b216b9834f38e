// Stand-in for Minecraft's DyeColor (the game can't be had here): only what this mod uses.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN,
    RED, BLACK;

    public String m_41065_() { return name().toLowerCase(Locale.ROOT); }

    public static DyeColor m_41057_(String name, DyeColor fallback) {
        for (DyeColor color : values()) if (color.m_41065_().equals(name)) return color;
        return fallback;
    }
}
