/*
 * Reads and writes the int field f_20922_ of a player through reflection, wrapping access failures
 * in IllegalStateException. SpellbladeMeleeInvoker uses this pair to save the value before a
 * spellblade strike and restore it afterwards.
 */
package com.belbevan.mia.spell.spellblade;

import java.lang.reflect.Field;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

public final class SpellbladeCooldowns {
    /**
     * Looked up once when the class initializes; a failed lookup there stops the class from
     * loading.
     */
    private static final Field ATTACK_STRENGTH_TICKER = ObfuscationReflectionHelper.findField(LivingEntity.class,
            "f_20922_");

    private SpellbladeCooldowns() {
    }

    public static int getAttackStrengthTicker(Player player) {
        try {
            return ATTACK_STRENGTH_TICKER.getInt(player);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Unable to read player attack cooldown ticker", exception);
        }
    }

    public static void setAttackStrengthTicker(Player player, int value) {
        try {
            ATTACK_STRENGTH_TICKER.setInt(player, value);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Unable to restore player attack cooldown ticker", exception);
        }
    }
}
