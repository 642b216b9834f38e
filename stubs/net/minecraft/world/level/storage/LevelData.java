// Stand-in for Minecraft's LevelData (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.storage;

public interface LevelData {
    boolean m_6533_();
    boolean m_6534_();
}
