/*
 * Finds a player's puzzle box, an item looked up in the registry by PUZZLE_BOX_ID on each call.
 * equipped searches only Curios slots. accessible prefers that result and falls back to the main
 * inventory, returning the first match in slot order.
 */
package com.belbevan.mia.puzzlebox;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;

public final class PuzzleBoxAccess {
    public static final ResourceLocation PUZZLE_BOX_ID =
            new ResourceLocation("magichem", "fractalline_puzzle_box");

    private PuzzleBoxAccess() {}

    public static Item puzzleBoxItem() { return ForgeRegistries.ITEMS.getValue(PUZZLE_BOX_ID); }

    public static boolean isPuzzleBox(ItemStack stack) {
        Item item = puzzleBoxItem();
        // If the magichem item is not registered, the lookup yields null and no stack counts as a
        // puzzle box.
        return item != null && !stack.m_41619_() && stack.m_150930_(item);
    }

    public static ItemStack equipped(Player player) {
        // A player without a Curios inventory gets the same fallback stack as one with no matching
        // slot.
        return CuriosApi.getCuriosInventory(player).map(handler -> {
            IItemHandlerModifiable equipped = handler.getEquippedCurios();
            for (int i = 0; i < equipped.getSlots(); i++) {
                ItemStack stack = equipped.getStackInSlot(i);
                if (isPuzzleBox(stack)) return stack;
            }
            return ItemStack.f_41583_;
        }).orElse(ItemStack.f_41583_);
    }

    public static ItemStack accessible(Player player) {
        ItemStack curio = equipped(player);
        if (!curio.m_41619_()) return curio;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (isPuzzleBox(stack)) return stack;
        }
        return ItemStack.f_41583_;
    }

    public static boolean hasAccessible(Player player) { return !accessible(player).m_41619_(); }
}
