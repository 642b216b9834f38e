// Stand-in for the magic mod's Affinity (that mod can't be had here): only what this mod uses.
package com.mna.api.affinity;

public enum Affinity {
    ARCANE(0xA020F0), EARTH(0x8B5A2B), ENDER(0x4B0082), FIRE(0xFF4500), WATER(0x1E90FF), WIND(0xC0FFC0),
    ICE(0xAFEEEE), LIGHTNING(0xFFFF66), HELLFIRE(0x8B0000), BLOOD(0xB00000), UNKNOWN(0xFFFFFF);

    private final int color;

    Affinity(int color) { this.color = color; }

    public int getColor() { return color; }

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
