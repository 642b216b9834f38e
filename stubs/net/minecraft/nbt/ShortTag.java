// Stand-in for Minecraft's ShortTag (the game can't be had here): a short value kept in NBT.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    public ShortTag(short value) { super(value); }

    @Override public byte m_7060_() { return 2; }

    @Override public String toString() { return value + "s"; }
}
