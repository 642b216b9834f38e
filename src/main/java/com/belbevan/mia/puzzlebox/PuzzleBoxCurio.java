/*
 * Curios behaviour for the puzzle box. Equipping is refused while another equipped slot already
 * holds one, and on every tick for a server player the worn stack is claimed through
 * PuzzleBoxClaims.
 */
package com.belbevan.mia.puzzlebox;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class PuzzleBoxCurio implements ICurioItem {
    public static final PuzzleBoxCurio INSTANCE = new PuzzleBoxCurio();

    private PuzzleBoxCurio() {}

    @Override public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        LivingEntity entity = slotContext.entity();
        return CuriosApi.getCuriosInventory(entity).map(handler -> {
            IItemHandlerModifiable equipped = handler.getEquippedCurios();
            for (int i = 0; i < equipped.getSlots(); i++)
                if (PuzzleBoxAccess.isPuzzleBox(equipped.getStackInSlot(i))) return false;
            // Equipping is allowed when no equipped slot holds a box, and also when the entity has
            // no Curios inventory at all.
            return true;
        }).orElse(true);
    }

    @Override public void curioTick(SlotContext slotContext, ItemStack stack) {
        if (slotContext.entity() instanceof ServerPlayer player) PuzzleBoxClaims.claim(stack, player);
    }
}
