// Stand-in for the magic mod's Affinity (that mod can't be had here): only what this mod uses.
package com.mna.api.affinity;

public enum Affinity {
    ARCANE(160, 32, 240), EARTH(139, 90, 43), ENDER(75, 0, 130), FIRE(255, 69, 0), WATER(30, 144, 255), WIND(192, 255, 192),
    ICE(175, 238, 238), LIGHTNING(255, 255, 102), HELLFIRE(139, 0, 0), BLOOD(176, 0, 0), UNKNOWN(255, 255, 255);

    private final int[] color;

    Affinity(int r, int g, int b) { this.color = new int[] {r, g, b}; }

    /** The affinity's color as {r, g, b}, each 0-255. */
    public int[] getColor() { return color.clone(); }

    public Affinity getShiftAffinity() {
        return switch (this) {
            case ICE -> WATER;
            case LIGHTNING -> WIND;
            case HELLFIRE -> FIRE;
            case BLOOD -> ENDER;
            default -> this;
        };
    }

    public Affinity getOpposite() {
        return switch (getShiftAffinity()) {
            case EARTH -> WIND;
            case WIND -> EARTH;
            case FIRE -> WATER;
            case WATER -> FIRE;
            case ARCANE -> ENDER;
            case ENDER -> ARCANE;
            default -> UNKNOWN;
        };
    }
}
