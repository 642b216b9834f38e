/*
 * Gives players with the Purgatorial Blood flesh organ a soul regeneration interval driven by the
 * mana regen attribute. The HEAD hook cancels MnA's getRegenerationRate and returns that interval
 * only when all of these hold: the entity is such a player, both regen options are enabled in
 * config, the configured mana regen is positive, and the attribute value is positive. In every
 * other case MnA's original rate is used.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.flesh.FleshOrgan;
import com.belbevan.mia.flesh.FleshSublimationState;
import com.belbevan.mia.flesh.MIAAttributes;
import com.mna.api.config.GeneralConfigValues;
import com.mna.capabilities.playerdata.magic.resources.Souls;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Souls.class, remap = false)
public abstract class SoulsPurgatorialBloodMixin {

    @Inject(method = "getRegenerationRate", at = @At("HEAD"), cancellable = true)
    private void mia$allowPurgatorialBloodRegen(LivingEntity entity,
            CallbackInfoReturnable<Integer> callback) {
        if (!(entity instanceof Player player)
                || !FleshSublimationState.has(player, FleshOrgan.PURGATORIAL_BLOOD)
                || !MIACommonConfig.FLESH_PURGATORIAL_BLOOD_ENABLE_MANA_REGEN.get()
                || !MIACommonConfig.FLESH_PURGATORIAL_BLOOD_ENABLE_SOUL_REGEN.get()
                || MIACommonConfig.FLESH_PURGATORIAL_BLOOD_MANA_REGEN.get() <= 0.0D) {
            return;
        }

        Attribute manaRegen = MIAAttributes.manaRegen();
        // A missing attribute or an entity without an instance of it leaves MnA's rate in place.
        AttributeInstance instance = manaRegen == null ? null : player.m_21051_(manaRegen);
        // A non-positive attribute value falls through, which prevents dividing by zero or by a
        // negative value.
        if (instance != null && !(instance.m_22135_() <= 0.0D)) {
            // Larger attribute values give shorter intervals. If TotalManaRegenTicks were 1200 and
            // the attribute were 2, ticks would be 600. The cast truncates toward zero, and the
            // max keeps the result at 1 or more when the attribute exceeds the total.
            int ticks = (int) (GeneralConfigValues.TotalManaRegenTicks / instance.m_22135_());
            callback.setReturnValue(Math.max(1, ticks));
        }
    }
}
