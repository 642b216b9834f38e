// Stand-in for Minecraft's BlockBehaviour (the game can't be had here): only what this mod and its hosts use.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) { this.hasCollision = properties.hasCollision; }

    public static class Properties {
        boolean hasCollision = true;

        public static Properties m_284310_() { return new Properties(); }

        public Properties m_60910_() { hasCollision = false; return this; }
    }
}
