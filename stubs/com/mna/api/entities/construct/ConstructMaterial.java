// Stand-in for the magic mod's ConstructMaterial (that mod can't be had here): only what this mod uses.
package com.mna.api.entities.construct;

public enum ConstructMaterial {
    WOOD(1), STONE(1), IRON(2), GOLD(3), BONE(2), OBSIDIAN(3), DIAMOND(4), UNKNOWN(0);

    private final int castingTier;

    ConstructMaterial(int castingTier) { this.castingTier = castingTier; }

    public int getCastingTierEquivalent() { return castingTier; }
}
