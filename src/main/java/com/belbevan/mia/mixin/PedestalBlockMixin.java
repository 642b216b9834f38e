/*
 * Lets a comparator read the charge of a gemstone resting on an MnA pedestal. The HEAD hook looks
 * up the pedestal's tile. When slot 0 holds an item that GemstoneDefinitions recognises, the hook
 * cancels MnA's calculation and returns GemstoneCharge's signal instead.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.spell.gemstone.GemstoneCharge;
import com.belbevan.mia.spell.gemstone.GemstoneDefinition;
import com.belbevan.mia.spell.gemstone.GemstoneDefinitions;
import com.mna.blocks.runeforging.PedestalBlock;
import com.mna.blocks.tileentities.PedestalTile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PedestalBlock.class, remap = false)
public abstract class PedestalBlockMixin {

    /**
     * Remapping is switched back on for this method only, because getAnalogOutputSignal is a
     * vanilla Block method whose name must be mapped, unlike the MnA members elsewhere.
     */
    @Inject(method = "getAnalogOutputSignal", at = @At("HEAD"), remap = true,
            cancellable = true)
    private void mia$gemstoneComparatorSignal(BlockState state, Level level,
            BlockPos pos, CallbackInfoReturnable<Integer> callback) {
        if (level.m_7702_(pos) instanceof PedestalTile pedestal) {
            ItemStack item = pedestal.m_8020_(0);
            GemstoneDefinition definition = GemstoneDefinitions.find(item);
            // An unknown item, an empty slot or a missing tile leaves the callback unset, so MnA's
            // original signal is used.
            if (definition != null) {
                callback.setReturnValue(GemstoneCharge.comparatorSignal(
                        item, definition));
            }
        }
    }
}
