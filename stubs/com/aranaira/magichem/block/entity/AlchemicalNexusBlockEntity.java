// Stand-in for MagiChem's AlchemicalNexusBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import com.aranaira.magichem.recipe.SublimationRecipe;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AlchemicalNexusBlockEntity extends BlockEntity {
    private final SimpleContainer inputSlots = new SimpleContainer(9);
    protected SublimationRecipe currentRecipe;
    protected boolean doDeferredRecipeCheck;
    protected int animStage;

    public AlchemicalNexusBlockEntity(BlockPos pos, BlockState state) {
        // Passes a null block entity type, unlike MagiChem's nexus, which registers one.
        super(null, pos, state);
    }

    public List<ItemStack> getInputItems() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < inputSlots.m_6643_(); i++) items.add(inputSlots.m_8020_(i));
        return items;
    }

    public void syncAndSave() {
        m_6596_();
    }
}
