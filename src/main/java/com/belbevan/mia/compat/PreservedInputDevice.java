/*
 * Declares two hooks, capturing an input stack and then building a preserved output from a pattern
 * output.
 */
package com.belbevan.mia.compat;

import net.minecraft.world.item.ItemStack;

public interface PreservedInputDevice {
    void mia$capturePreservedInput(ItemStack input);

    ItemStack mia$createPreservedOutput(ItemStack patternOutput);
}
