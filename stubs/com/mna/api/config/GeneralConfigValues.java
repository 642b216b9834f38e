// Stand-in for the magic mod's GeneralConfigValues (that mod can't be had here): only what this mod uses.
package com.mna.api.config;

public final class GeneralConfigValues {
    public static int TotalManaRegenTicks = 1200;

    private GeneralConfigValues() {}
}
