/*
 * Takes over the inventory tick of chargeable items for eldritch orbs that
 * MnemonicEchoPulseService recognises as Mnemonic Echo orbs, and runs that service's tick in place
 * of the item's own logic; every other chargeable item falls through to the original method.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.enchantment.MnemonicEchoPulseService;
import com.mna.api.items.ChargeableItem;
import com.mna.items.artifice.curio.ItemEldritchOrb;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ChargeableItem.class, remap = false)
public abstract class ChargeableItemMixin {
    @Inject(method = "internalInventoryTick", at = @At("HEAD"), cancellable = true)
    private void miaTickMnemonicEcho(Entity entity, int slot, ItemStack stack,
                                     boolean selected, CallbackInfo ci) {
        if (!(stack.m_41720_() instanceof ItemEldritchOrb) || !MnemonicEchoPulseService.isMnemonicEchoOrb(stack)) {
            return;
        }

        if (entity instanceof Player player) {
            MnemonicEchoPulseService.tick(stack, player);
        }
        // Cancelling here skips the original tick for matching orbs even when the holder is not a
        // player, so such orbs get no tick at all in non-player inventories.
        ci.cancel();
    }
}
