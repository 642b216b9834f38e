// Stand-in for MagiChem's AcidBasinBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import com.aranaira.magichem.recipe.VitriolationRecipe;
import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AcidBasinBlockEntity extends BlockEntity {
    // Slot 0 input, slot 1 output. Progress counts down to completion.
    private final SimpleContainer items = new SimpleContainer(2);
    private int progress;
    private VitriolationRecipe recipe;

    public AcidBasinBlockEntity(BlockPos pos, BlockState state) {
        // Passes a null block entity type, so getType gives null here, unlike MagiChem's basin.
        super(null, pos, state);
    }

    public ItemStack getInputItem() { return items.m_8020_(0); }

    public ItemStack getOutputItem() { return items.m_8020_(1); }

    private boolean canCraftItem() {
        if (recipe == null || getInputItem().m_41619_()) return false;
        ItemStack output = getOutputItem();
        ItemStack result = recipe.getResultItem();
        return output.m_41619_() || ItemStack.m_150942_(output, result) && output.m_41613_() + result.m_41613_() <= output.m_41741_();
    }

    public void syncAndSave() {
        m_6596_();
    }
}
