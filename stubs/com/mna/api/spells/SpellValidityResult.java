// Stand-in for the magic mod's SpellValidityResult (that mod can't be had here): only what this mod uses.
package com.mna.api.spells;

public enum SpellValidityResult {
    VALID, INVALID, CANNOT_CHANNEL, TIER_TOO_LOW, FACTION_MISMATCH, NOT_CRAFTABLE;

    public String getTranslationKey() { return "mna:spell_validity." + name().toLowerCase(); }
}
