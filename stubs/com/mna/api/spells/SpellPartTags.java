// Stand-in for the magic mod's SpellPartTags (that mod can't be had here): only what this mod uses.
package com.mna.api.spells;

public enum SpellPartTags {
    FRIENDLY, HARMFUL, NEUTRAL
}
