// Stand-in for the magic mod's InventoryRitualKit (that mod can't be had here): only what this mod uses.
package com.mna.inventory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** A ritual kit's slots, read from and written back to its stack (under "inventory"/"0".."n"). */
public class InventoryRitualKit extends SimpleContainer {
    private final ItemStack stack;

    public InventoryRitualKit(ItemStack stack) {
        super(18);
        this.stack = stack;
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            CompoundTag inv = tag.m_128469_("inventory");
            for (int i = 0; i < m_6643_(); i++)
                if (inv.m_128441_(String.valueOf(i))) m_6836_(i, ItemStack.m_41712_(inv.m_128469_(String.valueOf(i))));
        }
    }

    public void writeItemStack() {
        CompoundTag inv = new CompoundTag();
        for (int i = 0; i < m_6643_(); i++)
            if (!m_8020_(i).m_41619_()) inv.m_128365_(String.valueOf(i), m_8020_(i).m_41739_(new CompoundTag()));
        stack.m_41784_().m_128365_("inventory", inv);
    }
}
