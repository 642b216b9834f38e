// Stand-in for Minecraft's ServerLevelData (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    int m_6531_();
    int m_6558_();
    void m_6399_(int rainTime);
    void m_6398_(int thunderTime);
}
