/*
 * Extends the Pylon's item-charging loop so that a Gemstone sitting on a pedestal is charged as
 * well. It wraps the first pedestal item lookup in chargeItems and inspects the returned stack. A
 * recognised, not-yet-full Gemstone gets charge added, the pedestal and level are updated, and a
 * bolt particle is sent. The same stack is always handed back, so the original charging logic
 * continues to run on it.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.spell.gemstone.GemstoneCharge;
import com.belbevan.mia.spell.gemstone.GemstoneDefinition;
import com.belbevan.mia.spell.gemstone.GemstoneDefinitions;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mna.api.particles.MAParticleType;
import com.mna.api.particles.ParticleInit;
import com.mna.blocks.tileentities.PedestalTile;
import com.mna.blocks.tileentities.pylon.ManaPylonTile;
import com.mna.network.ServerMessageDispatcher;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adds Gemstone charging to the Pylon's charging cycle: a Gemstone on a
 * pedestal that is not yet full gains 50 charge, and a particle bolt is sent
 * from the Pylon to the pedestal.
 */
@Mixin(value = ManaPylonTile.class, remap = false)
public abstract class ManaPylonTileMixin {

    /**
     * Wraps only the first getItem call in chargeItems, so each pedestal is checked once per pass
     * through that call site.
     */
    @WrapOperation(method = "chargeItems", at = @At(value = "INVOKE",
            target = "Lcom/mna/blocks/tileentities/PedestalTile;getItem(I)Lnet/minecraft/world/item/ItemStack;",
            ordinal = 0, remap = true))
    private ItemStack mia$chargeGemstone(PedestalTile pedestal, int slot,
                                         Operation<ItemStack> original) {
        ItemStack stack = original.call(pedestal, slot);
        GemstoneDefinition definition = GemstoneDefinitions.find(stack);
        // Non-Gemstone stacks and full Gemstones return immediately and see no extra effects.
        if (definition == null || GemstoneCharge.isFull(stack, definition)) {
            return stack;
        }
        Level level = ((ManaPylonTile) (Object) this).m_58904_();
        // No charge is added when there is no level or when the level check is true; the stack is
        // still returned for the original code.
        if (level == null || level.m_5776_()) return stack;

        GemstoneCharge.add(stack, definition, 50);
        pedestal.m_6596_();
        // The pedestal's position and current state are used for the level calls, passing the same
        // state as both old and new.
        BlockPos pedestalPos = pedestal.m_58899_();
        BlockState pedestalState = level.m_8055_(pedestalPos);
        level.m_7260_(pedestalPos, pedestalState, pedestalState, 3);
        level.m_46717_(pedestalPos, pedestalState.m_60734_());

        BlockPos pylonPos = ((ManaPylonTile) (Object) this).m_58899_();
        // The bolt runs from half a block in and two blocks above the pylon's corner to just under
        // a block above the pedestal's. For example, a pylon at (10,64,10) and a pedestal at
        // (12,64,10) give (10.5,66.0,10.5) to (12.5,64.9,10.5).
        ServerMessageDispatcher.sendParticleSpawn(
                pylonPos.m_123341_() + 0.5D,
                pylonPos.m_123342_() + 2.0D,
                pylonPos.m_123343_() + 0.5D,
                pedestalPos.m_123341_() + 0.5D,
                pedestalPos.m_123342_() + 0.90D,
                pedestalPos.m_123343_() + 0.5D,
                0, 32.0F, level.m_46472_(),
                (MAParticleType) ParticleInit.LIGHTNING_BOLT.get());
        return stack;
    }
}
