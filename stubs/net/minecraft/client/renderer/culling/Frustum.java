// Stand-in for Minecraft's Frustum (the game can't be had here): only what this mod uses.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** No view here: every box counts as visible. */
public class Frustum {
    public boolean m_113029_(AABB box) {
        return true;
    }
}
