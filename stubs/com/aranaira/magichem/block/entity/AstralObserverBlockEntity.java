// Stand-in for MagiChem's AstralObserverBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import com.aranaira.magichem.foundation.enums.LuminType;
import com.aranaira.magichem.recipe.IlluminationRecipe;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AstralObserverBlockEntity extends BlockEntity {
    private LuminType luminTypeInItem;
    private int currentLumins;
    private int luminsNeeded;
    private boolean holdingCompletedCraft;
    private ItemStack heldItem = ItemStack.f_41583_;
    private ItemStack lens = ItemStack.f_41583_;

    public AstralObserverBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public ItemStack getItem() { return heldItem; }

    public ItemStack getLens() { return lens; }

    // The sky phase from the time of day: day is solar, night is lunar, dusk and dawn are sidereal.
    public LuminType getLuminPhase(boolean ignoreLens) {
        long time = m_58904_() == null ? 0 : m_58904_().m_46467_() % 24000L;
        if (time < 12000L) return LuminType.SOLAR;
        if (time >= 13000L && time < 23000L) return LuminType.LUNAR;
        return LuminType.SIDEREAL;
    }

    private IlluminationRecipe getRecipeForPhase(LuminType phase) {
        if (m_58904_() == null || heldItem.m_41619_()) return null;
        for (IlluminationRecipe recipe : m_58904_().m_7465_().m_44013_(IlluminationRecipe.Type.INSTANCE))
            if (recipe.getLuminType() == phase && recipe.getInputItem().m_41720_() == heldItem.m_41720_()) return recipe;
        return null;
    }

    public void syncAndSave() {
        m_6596_();
    }
}
