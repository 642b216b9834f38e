// Stand-in for Minecraft's SampledFloat (the game can't be had here): only what this mod and its hosts use.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public interface SampledFloat {
    float m_7501_(RandomSource random);
}
