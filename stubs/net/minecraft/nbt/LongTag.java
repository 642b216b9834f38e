// Stand-in for Minecraft's LongTag (the game can't be had here): a long value kept in NBT.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    public LongTag(long value) { super(value); }

    @Override public byte m_7060_() { return 4; }

    @Override public String toString() { return value + "L"; }
}
