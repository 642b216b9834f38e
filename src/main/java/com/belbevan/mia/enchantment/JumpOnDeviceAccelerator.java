/*
 * Contract for block entities whose work a jump can hurry, plus the shared tick-skip formula.
 */
package com.belbevan.mia.enchantment;

public interface JumpOnDeviceAccelerator {
    boolean mia$isWorking();

    boolean mia$tryAccelerate(int enchantmentLevel);

    static int acceleratedTicks(int totalOperationTicks, int enchantmentLevel) {
        int level = Math.max(1, Math.min(3, enchantmentLevel));
        // For example, 250 ticks at level 2 gives ceil(5.0) = 5, and the result is never below 1.
        return Math.max(1, (int) Math.ceil(totalOperationTicks * level * 0.01D));
    }
}
