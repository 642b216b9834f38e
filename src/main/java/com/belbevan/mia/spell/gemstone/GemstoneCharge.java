/*
 * Reads and writes a gemstone's stored mana as an integer under MANA_TAG, keeping every returned
 * value between 0 and the definition's capacity.
 */
package com.belbevan.mia.spell.gemstone;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/** Mana stored in a gemstone stack's tag, clamped to the definition's capacity. */
public final class GemstoneCharge {
    public static final String MANA_TAG = "mia:gemstone_mana";
    private GemstoneCharge() {}

    public static int get(ItemStack stack, GemstoneDefinition definition) {
        // A stack without a tag reads as 0; a stored value outside 0..capacity is clamped on read
        // but not rewritten.
        int raw = stack.m_41783_() == null ? 0 : stack.m_41783_().m_128451_(MANA_TAG);
        return Math.max(0, Math.min(raw, definition.manaCapacity()));
    }

    public static boolean isFull(ItemStack stack, GemstoneDefinition definition) {
        return get(stack, definition) >= definition.manaCapacity();
    }

    public static int add(ItemStack stack, GemstoneDefinition definition, int amount) {
        // A negative amount adds nothing; for example, with capacity 100, stored 90 and amount 25,
        // the value written is 100.
        int next = Math.min(definition.manaCapacity(),
                get(stack, definition) + Math.max(0, amount));
        stack.m_41784_().m_128405_(MANA_TAG, next);
        return next;
    }

    public static int comparatorSignal(ItemStack stack, @Nullable GemstoneDefinition definition) {
        if (definition == null || definition.manaCapacity() <= 0) return 0;
        // Scales the charge to 0..15, rounding down: 500 of 1000 gives floor(7.5) = 7, and only a
        // full gemstone gives 15.
        return Math.max(0, Math.min(15,
                (int) Math.floor(15D * get(stack, definition) / definition.manaCapacity())));
    }
}
