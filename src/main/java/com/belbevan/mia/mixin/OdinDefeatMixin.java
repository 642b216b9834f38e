/*
 * When Odin dies from a damage source whose entity is a Player, rolls the Silver Thesis configured
 * drops, using the looting level derived from that same damage source.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.spell.thesis.SilverThesisDefinitions;
import com.mna.entities.boss.Odin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Odin.class)
public abstract class OdinDefeatMixin {

    @Inject(method = "die", at = @At("TAIL"))
    private void mia$processPlayerDefeat(DamageSource damageSource, CallbackInfo callback) {
        // Deaths with no player behind the damage get no configured drops.
        if (!(damageSource.m_7639_() instanceof Player)) {
            return;
        }

        Odin odin = (Odin) (Object) this;
        if (odin.m_9236_().m_5776_()) {
            return;
        }

        // Looting is taken from the same entity checked above, so the player's looting level
        // scales the configured drops.
        int lootingLevel = ForgeHooks.getLootingLevel(odin, damageSource.m_7639_(), damageSource);
        SilverThesisDefinitions.processConfiguredDrops(odin, lootingLevel);
    }
}
