// Stand-in for the magic mod's PractitionersPouchPatches (that mod can't be had here): only what this mod uses.
package com.mna.items.ritual;

public enum PractitionersPouchPatches {
    RIFT, CONVEYANCE, FLUID, SPEED, WEAVE, VOID
}
