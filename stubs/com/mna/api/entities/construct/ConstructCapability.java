// Stand-in for the magic mod's ConstructCapability (that mod can't be had here): only what this mod uses.
package com.mna.api.entities.construct;

public enum ConstructCapability {
    BLOCK, CAST_SPELL, FLUID_DISPENSE, MELEE_ATTACK, RANGED_ATTACK, CARRY_ITEM
}
