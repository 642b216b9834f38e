// Stand-in for Minecraft's NumericTag (the game can't be had here): the number tags behind CompoundTag.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    final Number value;

    NumericTag(Number value) { this.value = value; }

    @Override public Tag m_6426_() { return this; }

    @Override public String m_7916_() { return toString(); }

    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).value.equals(value);
    }

    @Override public int hashCode() { return value.hashCode(); }
}
