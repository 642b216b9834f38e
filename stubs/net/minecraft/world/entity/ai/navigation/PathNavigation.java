// Stand-in for Minecraft's PathNavigation (the game can't be had here): only what this mod uses.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

/** Keeps no path of its own: the stand-in mob does not walk, so stopping has nothing to clear. */
public class PathNavigation {
    private final Mob mob;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public void m_26573_() {
    }
}
