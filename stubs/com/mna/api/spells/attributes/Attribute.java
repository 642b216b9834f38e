// Stand-in for the magic mod's Attribute (that mod can't be had here): only what this mod uses.
package com.mna.api.spells.attributes;

public enum Attribute {
    RANGE, RADIUS, DAMAGE, DURATION, MAGNITUDE, LESSER_MAGNITUDE, PRECISION, SPEED, DELAY, WIDTH, HEIGHT
}
