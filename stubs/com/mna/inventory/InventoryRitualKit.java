// Stand-in for the magic mod's InventoryRitualKit (that mod can't be had here): only what this mod uses.
package com.mna.inventory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

/** A ritual kit's slots, read from its stack and written back (under "inventory"/"0".."n") by writeItemStack. */
public class InventoryRitualKit implements IItemHandlerModifiable {
    private static final int SIZE = 18;
    private final ItemStack stack;
    private final ItemStack[] items = new ItemStack[SIZE];

    public InventoryRitualKit(ItemStack stack) {
        this.stack = stack;
        java.util.Arrays.fill(items, ItemStack.f_41583_);
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            CompoundTag inv = tag.m_128469_("inventory");
            for (int i = 0; i < SIZE; i++)
                if (inv.m_128441_(String.valueOf(i))) items[i] = ItemStack.m_41712_(inv.m_128469_(String.valueOf(i)));
        }
    }

    @Override public int getSlots() { return SIZE; }

    @Override public ItemStack getStackInSlot(int slot) { return items[slot]; }

    @Override public void setStackInSlot(int slot, ItemStack stack) { items[slot] = stack == null ? ItemStack.f_41583_ : stack; }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack current = items[slot];
        if (current.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = current.m_41777_();
        taken.m_41764_(Math.min(amount, current.m_41613_()));
        if (!simulate) {
            current.m_41774_(taken.m_41613_());
            if (current.m_41619_()) items[slot] = ItemStack.f_41583_;
        }
        return taken;
    }

    public void writeItemStack() {
        CompoundTag inv = new CompoundTag();
        for (int i = 0; i < SIZE; i++)
            if (!items[i].m_41619_()) inv.m_128365_(String.valueOf(i), items[i].m_41739_(new CompoundTag()));
        stack.m_41784_().m_128365_("inventory", inv);
    }
}
