// Stand-in for the magic mod's CuriosInterop (that mod can't be had here): only what this mod uses.
package com.mna.interop;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Curio slot lookups; no curio slots are worn in this build, so nothing is found there. */
public final class CuriosInterop {
    private CuriosInterop() {}

    public static ItemStack GetSingleItem(Player player, Item[] items) { return ItemStack.f_41583_; }
}
