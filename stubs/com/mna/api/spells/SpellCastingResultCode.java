// Stand-in for the magic mod's SpellCastingResultCode (that mod can't be had here): only what this mod uses.
package com.mna.api.spells;

public enum SpellCastingResultCode {
    SUCCESS(true), CANCELED_BY_EVENT(false), INVALID_SPELL(false), NOT_ENOUGH_MANA(false), COOLDOWN(false), NO_TARGET(false);

    private final boolean success;

    SpellCastingResultCode(boolean success) { this.success = success; }

    public boolean isConsideredSuccess() { return success; }

    public SpellCastingResult createResult() { return new SpellCastingResult(this); }
}
