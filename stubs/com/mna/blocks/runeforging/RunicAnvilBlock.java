// Stand-in for the magic mod's RunicAnvilBlock (that mod can't be had here): only what this mod uses.
package com.mna.blocks.runeforging;

import net.minecraft.world.level.block.Block;

public class RunicAnvilBlock extends Block {
    public RunicAnvilBlock(Block.Properties properties) {
        super(properties);
    }
}
