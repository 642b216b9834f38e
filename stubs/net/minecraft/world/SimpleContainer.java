// Stand-in for Minecraft's SimpleContainer (the game can't be had here): a fixed list of stacks.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) { this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_)); }

    @Override public int m_6643_() { return items.size(); }

    @Override public boolean m_7983_() {
        for (ItemStack stack : items) if (!stack.m_41619_()) return false;
        return true;
    }

    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_; }

    @Override public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_255036_(Math.min(amount, stack.m_41613_()));
        stack.m_41774_(taken.m_41613_());
        if (stack.m_41619_()) items.set(slot, ItemStack.f_41583_);
        m_6596_();
        return taken;
    }

    /**
     * An out-of-range slot gives the empty stack here, where the game's list lookup throws.
     */
    @Override public ItemStack m_8016_(int slot) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_()) return ItemStack.f_41583_;
        items.set(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    /**
     * Empty here, so changes notify no one; the game's version calls each registered container
     * listener.
     */
    @Override public void m_6596_() {
    }

    @Override public boolean m_6542_(Player player) { return true; }

    @Override public void m_6211_() {
        Collections.fill(items, ItemStack.f_41583_);
        m_6596_();
    }

    public boolean m_19183_(ItemStack stack) {
        for (ItemStack held : items) {
            if (held.m_41619_() || ItemStack.m_150942_(held, stack) && held.m_41613_() < held.m_41741_()) return true;
        }
        return false;
    }

    public ItemStack m_19173_(ItemStack stack) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack rest = stack.m_41777_();
        for (ItemStack held : items) {
            if (!held.m_41619_() && ItemStack.m_150942_(held, rest)) {
                int move = Math.min(rest.m_41613_(), Math.min(m_6893_(), held.m_41741_()) - held.m_41613_());
                if (move > 0) {
                    held.m_41769_(move);
                    rest.m_41774_(move);
                    m_6596_();
                }
                if (rest.m_41619_()) return ItemStack.f_41583_;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) {
                m_6836_(i, rest.m_41777_());
                m_6596_();
                return ItemStack.f_41583_;
            }
        }
        // When nothing fit, this returns the caller's own stack, where the game returns the copy.
        return rest.m_41613_() == stack.m_41613_() ? stack : rest;
    }
}
