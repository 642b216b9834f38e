// Stand-in for the magic mod's GeneralConfig (that mod can't be had here): only what this mod uses.
package com.mna.config;

/** The magic mod's general config: the values keep their defaults here. */
public final class GeneralConfig {
    private static double damageMultiplier = 1.0D;

    private GeneralConfig() {}

    public static double getDamageMultiplier() { return damageMultiplier; }

    public static void setDamageMultiplier(double value) { damageMultiplier = value; }
}
