// Stand-in for the magic mod's CuriosInterop (that mod can't be had here): only what this mod uses.
package com.mna.interop;

import java.util.Optional;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import top.theillusivec4.curios.api.SlotResult;

/** Curio slot lookups; no curio slots are worn in this build, so nothing is found there. */
public final class CuriosInterop {
    private CuriosInterop() {}

    public static Optional<SlotResult> GetSingleItem(Player player, Item[] items) { return Optional.empty(); }
}
