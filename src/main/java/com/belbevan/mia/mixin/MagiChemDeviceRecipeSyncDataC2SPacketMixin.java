/*
 * Carries a full output stack alongside the item in the device recipe sync packet, so a prime
 * aggregator recipe can be chosen by its tagged output. The position-and-item constructor takes
 * any pending output from MagiChemRecipeNbtSupport, toBytes appends it after the original fields,
 * and the buffer constructor reads it back from that same position. The handler then passes it to
 * setRecipeByOutput in place of the plain output.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.PrimeAggregatorBlockEntity;
import com.aranaira.magichem.networking.DeviceRecipeSyncDataC2SPacket;
import com.belbevan.mia.compat.MagiChemRecipeNbtSupport;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DeviceRecipeSyncDataC2SPacket.class, priority = 1100, remap = false)
public class MagiChemDeviceRecipeSyncDataC2SPacketMixin {

    /**
     * Starts as f_41583_, so a packet built without a pending output still writes and reads a
     * stack.
     */
    @Unique private ItemStack MIA$recipeOutput = ItemStack.f_41583_;

    @Inject(
            method = "<init>(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/item/Item;)V",
            at = @At("RETURN"))
    private void mia$captureRecipeOutput(BlockPos blockPos, Item recipeItem, CallbackInfo ci) {
        // The pending output is consumed as the packet is built; a null result leaves the default
        // in place.
        ItemStack output = MagiChemRecipeNbtSupport.consumePendingRecipeOutput();
        if (output != null) MIA$recipeOutput = output;
    }

    // Read after the original fields, matching the order written by toBytes.
    @Inject(method = "<init>(Lnet/minecraft/network/FriendlyByteBuf;)V", at = @At("TAIL"))
    private void mia$readRecipeOutput(FriendlyByteBuf buffer, CallbackInfo ci) {
        // This read must stay last, matching the append in toBytes, or the fields would be read
        // out of step.
        MIA$recipeOutput = buffer.m_130267_();
    }

    @Inject(method = "toBytes", at = @At("TAIL"))
    private void mia$writeRecipeOutput(FriendlyByteBuf buffer, CallbackInfo ci) {
        buffer.writeItemStack(MIA$recipeOutput, true);
    }

    @WrapOperation(
            method = "lambda$handle$0",
            at = @At(value = "INVOKE",
                    target = "Lcom/aranaira/magichem/block/entity/PrimeAggregatorBlockEntity;setRecipeByOutput(Lnet/minecraft/world/item/ItemStack;)V"))
    private void mia$handleTaggedRecipeOutput(
            PrimeAggregatorBlockEntity aggregator, ItemStack originalOutput,
            Operation<Void> original) {
        // When m_41619_ holds for the extra stack, the output the original handler supplied is
        // used unchanged.
        ItemStack selectedOutput =
                MIA$recipeOutput.m_41619_() ? originalOutput : MIA$recipeOutput;
        original.call(aggregator, selectedOutput);
    }
}
