// Stand-in for Minecraft's IntTag (the game can't be had here): a int value kept in NBT.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    public IntTag(int value) { super(value); }

    @Override public byte m_7060_() { return 3; }

    @Override public String toString() { return value + ""; }
}
