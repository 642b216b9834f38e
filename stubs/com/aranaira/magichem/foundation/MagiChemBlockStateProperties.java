// Stand-in for MagiChem's MagiChemBlockStateProperties (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.foundation;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class MagiChemBlockStateProperties {
    public static final BooleanProperty READY_FOR_COLLECTION = BooleanProperty.m_61465_("ready_for_collection");
}
