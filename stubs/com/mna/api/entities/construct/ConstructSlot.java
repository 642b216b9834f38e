// Stand-in for the magic mod's ConstructSlot (that mod can't be had here): only what this mod uses.
package com.mna.api.entities.construct;

public enum ConstructSlot {
    HEAD, TORSO, LEFT_ARM, RIGHT_ARM, LEGS
}
