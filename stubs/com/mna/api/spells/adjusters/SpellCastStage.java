// Stand-in for the magic mod's SpellCastStage (that mod can't be had here): only what this mod uses.
package com.mna.api.spells.adjusters;

public enum SpellCastStage {
    CALCULATING_MANA_COST, CASTING, APPLYING_COMPONENTS
}
