// Stand-in for the magic mod's PedestalBlock (that mod can't be had here): only what this mod uses.
package com.mna.blocks.runeforging;

import net.minecraft.world.level.block.Block;

public class PedestalBlock extends Block {
    public PedestalBlock(Block.Properties properties) {
        super(properties);
    }
}
