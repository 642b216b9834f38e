// Stand-in for Minecraft's FastColor (the game can't be had here): only what this mod uses.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {}

    public static final class ARGB32 {
        private ARGB32() {}

        public static int m_13665_(int argb) { return argb >> 16 & 0xFF; }
        public static int m_13667_(int argb) { return argb >> 8 & 0xFF; }
        public static int m_13669_(int argb) { return argb & 0xFF; }
    }
}
