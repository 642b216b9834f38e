/*
 * Builds the ordered list of item handlers to search for gemstones: first the pouch in a Curios
 * slot, then each PractitionersPouch in the player's inventory, and last the player inventory,
 * flagged as playerInventory. Each pouch adds its remote linked handler, the player's rift
 * inventory at most once, and its ritual-kit contents. Every Source pairs a handler with a persist
 * action, which changed runs after writing a slot.
 */
package com.belbevan.mia.spell.gemstone;

import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;
import com.mna.interop.CuriosInterop;
import com.mna.inventory.InventoryRitualKit;
import com.mna.items.ItemInit;
import com.mna.items.ritual.PractitionersPouch;
import com.mna.items.ritual.PractitionersPouchPatches;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.wrapper.InvWrapper;

/**
 * Collects a player's searchable inventories: pouches (with their linked and rift inventories)
 * and finally the player inventory itself.
 */
final class GemstoneInventorySearch {
    record Source(IItemHandler handler, Runnable persist, boolean playerInventory) {
        /**
         * The slot is written only through modifiable handlers, but persist always runs.
         */
        void changed(int slot, ItemStack stack) {
            if (handler instanceof IItemHandlerModifiable modifiable) modifiable.setStackInSlot(slot, stack);
            persist.run();
        }
    }

    private GemstoneInventorySearch() {}

    static List<Source> sources(Player player) {
        List<Source> result = new ArrayList<>();
        // The map compares by identity, so two pouches linked to the same handler instance add
        // that handler only once.
        Map<IItemHandler, Boolean> seen = new IdentityHashMap<>();
        // A one-element array lets addPouch record across several pouches that the rift inventory
        // has already been added.
        boolean[] riftAdded = {false};
        CuriosInterop.GetSingleItem(player, new Item[]{ItemInit.PRACTITIONERS_POUCH.get(),
                        ItemInit.MITHIONS_MAGNIFICENT_MBAG.get()})
                .ifPresent(slot -> addPouch(player, slot.stack(), result, seen, riftAdded));
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof PractitionersPouch) addPouch(player, stack, result, seen, riftAdded);
        }
        IItemHandler inventory = new InvWrapper(player.m_150109_());
        result.add(new Source(inventory, () -> player.m_150109_().m_6596_(), true));
        return result;
    }

    private static void addPouch(Player player, ItemStack stack, List<Source> result,
                                 Map<IItemHandler, Boolean> seen, boolean[] riftAdded) {
        if (!(stack.m_41720_() instanceof PractitionersPouch pouch)) return;
        Pair<IItemHandler, Direction> remote = pouch.resolveRemoteInventory(stack, player.m_9236_());
        // A remote handler is added, with a no-op persist, only the first time seen.put returns
        // null for it.
        if (remote.getFirst() != null && seen.put(remote.getFirst(), Boolean.TRUE) == null) {
            result.add(new Source(remote.getFirst(), () -> {}, false));
        }
        if (!riftAdded[0] && pouch.getPatchLevel(stack, PractitionersPouchPatches.RIFT) > 0) {
            player.getCapability(PlayerMagicProvider.MAGIC).ifPresent(magic -> {
                IItemHandler rift = new InvWrapper(magic.getRiftInventory());
                result.add(new Source(rift, () -> magic.forceSync(), false));
                // The flag is set inside ifPresent, so a player without the magic capability
                // leaves it false and a later rift pouch tries again.
                riftAdded[0] = true;
            });
        }
        InventoryRitualKit kit = new InventoryRitualKit(stack);
        // Every pouch's kit is added, with kit::writeItemStack as its persist action.
        result.add(new Source(kit, kit::writeItemStack, false));
    }
}
