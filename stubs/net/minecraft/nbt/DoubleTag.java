// Stand-in for Minecraft's DoubleTag (the game can't be had here): a double value kept in NBT.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    public DoubleTag(double value) { super(value); }

    @Override public byte m_7060_() { return 6; }

    @Override public String toString() { return value + "d"; }
}
