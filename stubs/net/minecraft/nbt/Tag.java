// Stand-in for Minecraft's Tag (the game can't be had here): only what this mod uses.
package net.minecraft.nbt;

public interface Tag {
    int TAG_COMPOUND = 10;

    Tag m_6426_();

    String m_7916_();

    byte m_7060_();
}
