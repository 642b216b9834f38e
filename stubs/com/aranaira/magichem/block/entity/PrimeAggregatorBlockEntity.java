// Stand-in for MagiChem's PrimeAggregatorBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import com.aranaira.magichem.recipe.ExaltationRecipe;
import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PrimeAggregatorBlockEntity extends BlockEntity {
    private final SimpleContainer outputSlots = new SimpleContainer(3);
    private ExaltationRecipe currentRecipe;
    private boolean doDeferredRecipeCheck;
    private int animStage;

    public PrimeAggregatorBlockEntity(BlockPos pos, BlockState state) {
        // Passes a null block entity type, so getType gives null here, unlike MagiChem's
        // aggregator.
        super(null, pos, state);
    }

    public SimpleContainer getContentsOfOutputSlots() {
        return outputSlots;
    }

    // Chooses the exaltation recipe whose result is the given item.
    public void setRecipeByOutput(ItemStack output) {
        ExaltationRecipe recipe = findByOutput(output);
        if (recipe != null && recipe != currentRecipe) {
            currentRecipe = recipe;
            clearDeliveries();
            animStage = 0;
            syncAndSave();
        }
    }

    // 0 when a recipe was chosen, 4 when no recipe makes that output.
    public byte setRecipe(ItemStack output, Player player) {
        ExaltationRecipe recipe = findByOutput(output);
        if (recipe == null) return 4;
        setRecipeByOutput(output);
        return 0;
    }

    private ExaltationRecipe findByOutput(ItemStack output) {
        if (m_58904_() == null || output == null || output.m_41619_()) return null;
        for (ExaltationRecipe recipe : m_58904_().m_7465_().m_44013_(ExaltationRecipe.Type.INSTANCE))
            if (recipe.getResultItem().m_41720_() == output.m_41720_()) return recipe;
        return null;
    }

    protected void clearDeliveries() {
        doDeferredRecipeCheck = false;
    }

    public void syncAndSave() {
        m_6596_();
    }
}
