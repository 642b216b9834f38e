// Stand-in for MagiChem's IRouterBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity.routers;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface IRouterBlockEntity {
    BlockEntity getMaster();
}
