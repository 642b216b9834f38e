/*
 * Holds a cancelled flag and a copy of the item stack for the cast in progress, separately for
 * each thread. beginCast resets the flag and stores the stack; markCancelled sets the flag;
 * takeCastingStack returns a copy and clears the stack.
 */
package com.belbevan.mia.spell.offfield;

import net.minecraft.world.item.ItemStack;

public final class OffFieldCancellation {
    private static final ThreadLocal<Boolean> CANCELLED = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<ItemStack> CASTING_STACK = ThreadLocal.withInitial(() -> ItemStack.f_41583_);

    private OffFieldCancellation() {}

    public static void beginCast(ItemStack stack) { CANCELLED.set(false); CASTING_STACK.set(stack.m_41777_()); }
    public static void markCancelled() { CANCELLED.set(true); }
    public static ItemStack takeCastingStack() {
        ItemStack result = CASTING_STACK.get().m_41777_();
        CASTING_STACK.remove();
        return result;
    }
    /**
     * Returns the flag and clears both values, so takeCastingStack must be called first; after
     * this it yields the empty stack.
     */
    public static boolean consumeCancelled() {
        boolean result = CANCELLED.get();
        CANCELLED.remove();
        CASTING_STACK.remove();
        return result;
    }
}
