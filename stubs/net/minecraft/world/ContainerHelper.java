// Stand-in for Minecraft's ContainerHelper (the game can't be had here): only what this mod uses.
package net.minecraft.world;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class ContainerHelper {
    /** removeItem: splits up to amount off the stack in the slot. */
    public static ItemStack m_18969_(List<ItemStack> stacks, int slot, int amount) {
        if (slot < 0 || slot >= stacks.size() || amount <= 0 || stacks.get(slot).m_41619_()) return ItemStack.f_41583_;
        ItemStack stack = stacks.get(slot);
        int taken = Math.min(amount, stack.m_41613_());
        ItemStack split = stack.m_41777_();
        split.m_41764_(taken);
        stack.m_41774_(taken);
        return split;
    }

    /** takeItem: empties the slot and returns what was in it. */
    public static ItemStack m_18966_(List<ItemStack> stacks, int slot) {
        return slot >= 0 && slot < stacks.size() ? stacks.set(slot, ItemStack.f_41583_) : ItemStack.f_41583_;
    }
}
