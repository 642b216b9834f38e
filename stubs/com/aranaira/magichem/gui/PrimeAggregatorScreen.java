// Stand-in for MagiChem's PrimeAggregatorScreen (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.gui;

import com.aranaira.magichem.networking.DeviceRecipeSyncDataC2SPacket;
import com.aranaira.magichem.networking.PacketRegistry;
import com.aranaira.magichem.recipe.ExaltationRecipe;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

// The recipe picker: a grid three wide of recipe outputs, scrolled by rows.
public class PrimeAggregatorScreen {
    protected final PrimeAggregatorMenu menu;
    private final List<ItemStack> filteredRecipes = new ArrayList<>();
    private int recipeFilterRow;

    public PrimeAggregatorScreen(PrimeAggregatorMenu menu) {
        this.menu = menu;
        if (menu.blockEntity.m_58904_() != null)
            for (ExaltationRecipe recipe : menu.blockEntity.m_58904_().m_7465_().m_44013_(ExaltationRecipe.Type.INSTANCE))
                filteredRecipes.add(recipe.getResultItem());
    }

    // Index is the slot within the visible rows; the server is told the chosen output.
    public void setActiveRecipe(int index) {
        int trueIndex = recipeFilterRow * 3 + index;
        if (trueIndex < 0 || trueIndex >= filteredRecipes.size()) return;
        PacketRegistry.sendToServer(new DeviceRecipeSyncDataC2SPacket(menu.blockEntity.m_58899_(), filteredRecipes.get(trueIndex).m_41720_()));
    }
}
