/*
 * Nine-slot container that mirrors the owner's stored relics. The constructor copies each slot
 * from PuzzleBoxPlayerData, and every edit that changes a slot calls m_6596_, which writes the
 * whole list back on the server side. Only the owner can use the container, and only while
 * PuzzleBoxAccess reports an accessible box.
 */
package com.belbevan.mia.puzzlebox;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

final class PuzzleBoxRelicContainer implements Container {
    private final Player owner;
    private final NonNullList<ItemStack> stacks =
        NonNullList.m_122780_(9, ItemStack.f_41583_);

    PuzzleBoxRelicContainer(final Player owner) {
        this.owner = owner;
        for (int slot = 0; slot < stacks.size(); slot++) {
            stacks.set(slot, PuzzleBoxPlayerData.relic(owner, slot));
        }
    }

    @Override
    public int m_6643_() {
        return stacks.size();
    }

    @Override
    public boolean m_7983_() {
        return stacks.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(final int slot) {
        return stacks.get(slot);
    }

    @Override
    public ItemStack m_7407_(final int slot, final int amount) {
        // The relics are only written back when something was actually taken, so an empty removal
        // saves nothing.
        final ItemStack removed = ContainerHelper.m_18969_(stacks, slot, amount);
        if (!removed.m_41619_()) {
            m_6596_();
        }
        return removed;
    }

    @Override
    public ItemStack m_8016_(final int slot) {
        final ItemStack removed = ContainerHelper.m_18966_(stacks, slot);
        if (!removed.m_41619_()) {
            m_6596_();
        }
        return removed;
    }

    @Override
    public void m_6836_(final int slot, final ItemStack stack) {
        // A stored item is always cut down to a count of one, and an empty input becomes the
        // shared empty stack.
        stacks.set(slot, stack.m_41619_() ? ItemStack.f_41583_ : stack.m_255036_(1));
        m_6596_();
    }

    @Override
    public void m_6596_() {
        // On the client side the slots change locally but nothing is persisted.
        if (!owner.m_9236_().m_5776_()) {
            PuzzleBoxPlayerData.setRelics(owner, stacks);
        }
    }

    @Override
    public boolean m_6542_(final Player player) {
        // Checking identity against the owner stops another player from using this container
        // instance.
        return player == owner && PuzzleBoxAccess.hasAccessible(player);
    }

    @Override
    public void m_6211_() {
        for (int slot = 0; slot < stacks.size(); slot++) {
            stacks.set(slot, ItemStack.f_41583_);
        }
        m_6596_();
    }
}
