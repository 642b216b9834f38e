/*
 * Lists the processes a puzzle box analysis can cover and derives each one's storage key and
 * translation keys from its lowercased constant name. byKey maps a key back to its process and
 * returns null for an unknown key.
 */
package com.belbevan.mia.puzzlebox;

import java.util.Locale;

public enum PuzzleBoxProcess {
    manaweaving, exaltation, illumination, eldrin_altar, vitriolation,
    sublimation, runesmithing, fulmination, coloration;

    public String key() { return name().toLowerCase(Locale.ROOT); }
    public String hintKey() { return "gui.mia.puzzle_box.hint.reveal." + key(); }
    public String nameKey() { return "gui.mia.puzzle_box.process." + key(); }

    public static PuzzleBoxProcess byKey(String key) {
        for (var process : values()) if (process.key().equals(key)) return process;
        return null;
    }
}
