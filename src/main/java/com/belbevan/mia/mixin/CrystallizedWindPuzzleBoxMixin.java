/*
 * Makes the crystallized wind check pass for a player who has that relic recorded through
 * PuzzleBoxActivation, without the original search on the entity.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.puzzlebox.PuzzleBoxActivation;
import com.belbevan.mia.puzzlebox.PuzzleBoxRelics;
import com.mna.items.relic.CrystallizedWind;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CrystallizedWind.class, remap = false)
public abstract class CrystallizedWindPuzzleBoxMixin {
    @Inject(method = "FindOn", at = @At("HEAD"), cancellable = true)
    private static void miaFindStoredWind(LivingEntity living, CallbackInfoReturnable<Boolean> cir) {
        if (living instanceof Player player && PuzzleBoxActivation.hasRelic(player, PuzzleBoxRelics.CRYSTALLIZED_WIND)) {
            // Setting the value skips the original search, while non-players and players without
            // the relic still go through it.
            cir.setReturnValue(true);
        }
    }
}
