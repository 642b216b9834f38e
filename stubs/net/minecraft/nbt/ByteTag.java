// Stand-in for Minecraft's ByteTag (the game can't be had here): a byte value kept in NBT.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    public ByteTag(byte value) { super(value); }

    @Override public byte m_7060_() { return 1; }

    @Override public String toString() { return value + "b"; }
}
