// Stand-in for MagiChem's InventoryHelper (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.util;

import net.minecraft.world.item.ItemStack;

public class InventoryHelper {
    public static boolean hasCustomModelData(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128441_("CustomModelData");
    }
}
