// Stand-in for Minecraft's WorldBorder (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double centerX, centerZ;
    private double size = 59999968.0;

    public boolean m_61935_(net.minecraft.world.phys.AABB box) {
        double half = size / 2.0;
        return box.f_82291_ > centerX - half && box.f_82288_ < centerX + half && box.f_82293_ > centerZ - half && box.f_82290_ < centerZ + half;
    }

    public boolean m_61937_(BlockPos pos) {
        double half = size / 2.0;
        return pos.m_123341_() + 1 > centerX - half && pos.m_123341_() < centerX + half
                && pos.m_123343_() + 1 > centerZ - half && pos.m_123343_() < centerZ + half;
    }
}
