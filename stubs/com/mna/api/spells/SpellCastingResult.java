// Stand-in for the magic mod's SpellCastingResult (that mod can't be had here): only what this mod uses.
package com.mna.api.spells;

public class SpellCastingResult {
    private final SpellCastingResultCode code;

    public SpellCastingResult(SpellCastingResultCode code) { this.code = code; }

    public SpellCastingResultCode getCode() { return code; }
}
