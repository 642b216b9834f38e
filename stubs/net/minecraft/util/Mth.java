// Stand-in for Minecraft's Mth (the game can't be had here): only what this mod uses.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /**
     * Sine and cosine here are exact through Math, while the game reads them from a lookup table,
     * so results can differ slightly.
     */
    public static float m_14031_(float a) { return (float) Math.sin(a); }
    public static float m_14089_(float a) { return (float) Math.cos(a); }
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static int m_14143_(float v) { return (int) Math.floor(v); }
    public static int m_14165_(double v) { return (int) Math.ceil(v); }
    public static int m_14167_(float v) { return (int) Math.ceil(v); }
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    public static float m_14187_(float v) { return v - (float) Math.floor(v); }
    public static float m_14091_(float v, float m) { return ((v % m) + m) % m; }

    /** Wraps degrees into [-180, 180). */
    public static float m_14177_(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static float m_14189_(float t, float from, float to) { return from + t * m_14177_(to - from); }

    /**
     * With min at or above max this returns min; the game's version has no such check and scales
     * by the negative span.
     */
    public static float m_216267_(RandomSource random, float min, float max) {
        return min >= max ? min : random.m_188501_() * (max - min) + min;
    }

    /** Hue, saturation and value in [0, 1] to packed RGB. */
    public static int m_14169_(float h, float s, float v) {
        int sector = (int) (h * 6.0F) % 6;
        float f = h * 6.0F - (float) Math.floor(h * 6.0F);
        float p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s);
        float r, g, b;
        switch (sector) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return m_14045_((int) (r * 255), 0, 255) << 16 | m_14045_((int) (g * 255), 0, 255) << 8 | m_14045_((int) (b * 255), 0, 255);
    }
}
