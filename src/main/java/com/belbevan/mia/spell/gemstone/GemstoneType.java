/*
 * Four gemstone kinds, each with an RGB text colour, convertible to and from lowercase names that
 * round-trip through serializedName and parse.
 */
package com.belbevan.mia.spell.gemstone;

import java.util.Locale;

public enum GemstoneType {
    BUSTER(0xD4290D),
    ARTS(0x1D72D4),
    QUICK(0x35C519),
    EXTRA(0xFFFFFF);

    private final int textColor;

    GemstoneType(int textColor) { this.textColor = textColor; }
    public int textColor() { return textColor; }
    public String serializedName() { return name().toLowerCase(Locale.ROOT); }

    /**
     * Case-insensitive, so "arts" yields ARTS; unknown names throw IllegalArgumentException.
     */
    public static GemstoneType parse(String value) {
        return GemstoneType.valueOf(value.toUpperCase(Locale.ROOT));
    }
}
