// Stand-in for Minecraft's PrimaryLevelData (the game can't be had here): weather state kept and read back.
package net.minecraft.world.level.storage;

public class PrimaryLevelData implements ServerLevelData {
    private boolean raining, thundering;
    private int rainTime, thunderTime;

    @Override public boolean m_6533_() { return raining; }
    @Override public boolean m_6534_() { return thundering; }
    @Override public int m_6531_() { return rainTime; }
    @Override public int m_6558_() { return thunderTime; }
    @Override public void m_6399_(int rainTime) { this.rainTime = rainTime; }
    @Override public void m_6398_(int thunderTime) { this.thunderTime = thunderTime; }

    /** Plumbing: weather, as the /weather command sets it. */
    public void setRaining(boolean raining) { this.raining = raining; }
}
