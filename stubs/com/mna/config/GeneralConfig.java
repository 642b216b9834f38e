// Stand-in for the magic mod's GeneralConfig (that mod can't be had here): only what this mod uses.
package com.mna.config;

/** The magic mod's general config: the values keep their defaults here. */
public final class GeneralConfig {
    private static float damageMultiplier = 1.0F;

    private GeneralConfig() {}

    public static float getDamageMultiplier() { return damageMultiplier; }

}
