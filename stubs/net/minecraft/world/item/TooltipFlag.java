// Stand-in for Minecraft's TooltipFlag (the game can't be had here): only what this mod uses.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean m_7050_();
}
