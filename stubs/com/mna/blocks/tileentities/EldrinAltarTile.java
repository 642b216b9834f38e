// Stand-in for the magic mod's EldrinAltarTile (that mod can't be had here): only what this mod uses.
package com.mna.blocks.tileentities;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class EldrinAltarTile extends InventoryTile {
    public static class CollectedItem {
        public final ItemStack stack;

        public CollectedItem(ItemStack stack) { this.stack = stack; }
    }

    private final List<CollectedItem> collectedItems = new ArrayList<>();

    public EldrinAltarTile(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 1);
    }

    public List<CollectedItem> getCollectedItems() { return collectedItems; }

    public void collect(ItemStack stack) { collectedItems.add(new CollectedItem(stack)); }
}
