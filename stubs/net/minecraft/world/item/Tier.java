// Stand-in for Minecraft's Tier (the game can't be had here): only what this mod uses.
package net.minecraft.world.item;

public interface Tier {
    int m_6609_();

    float m_6631_();

    int m_6604_();
}
