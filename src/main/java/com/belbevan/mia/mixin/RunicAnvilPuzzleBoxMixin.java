/*
 * Gives players extra hammer strikes on the Runic Anvil when the puzzle box power events report an
 * overcap rune count. Each extra strike is spent only while advanceCrafting keeps returning 0.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.puzzlebox.PuzzleBoxPowerEvents;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mna.blocks.runeforging.RunicAnvilBlock;
import com.mna.blocks.tileentities.RunicAnvilTile;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = RunicAnvilBlock.class, remap = false)
public abstract class RunicAnvilPuzzleBoxMixin {

    @WrapOperation(method = "onHammerUse", at = @At(value = "INVOKE",
            target = "Lcom/mna/blocks/tileentities/RunicAnvilTile;advanceCrafting(Lnet/minecraft/world/entity/player/Player;I)I"))
    private int mia$advanceForOvercapRunes(RunicAnvilTile anvil, Player player, int tier,
                                           Operation<Integer> original) {
        int response = original.call(anvil, player, tier);
        int extra = PuzzleBoxPowerEvents.runicOvercapCount(player);
        // Keeps calling while the response is 0 and extra strikes remain. For example, with extra
        // 2 and responses 0, 0, 5 there are three calls and 5 is returned. With extra 0 or less,
        // there is a single call.
        while (response == 0 && extra-- > 0) {
            response = original.call(anvil, player, tier);
        }
        return response;
    }
}
