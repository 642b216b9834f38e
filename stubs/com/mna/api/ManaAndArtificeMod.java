// Stand-in for the magic mod's ManaAndArtificeMod (that mod can't be had here): only what this mod uses.
package com.mna.api;

import com.mna.api.entities.IEntityHelper;
import net.minecraft.world.entity.item.ItemEntity;

public final class ManaAndArtificeMod {
    private static final IEntityHelper ENTITY_HELPER = (level, x, y, z, stack) -> level.m_7967_(new ItemEntity(level, x, y, z, stack));

    private ManaAndArtificeMod() {}

    public static IEntityHelper getEntityHelper() { return ENTITY_HELPER; }
}
