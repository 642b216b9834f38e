/*
 * A beneficial status effect whose attribute hook asks HomologyState to clear a player's stored
 * payload once no loaded effect remains.
 */
package com.belbevan.mia.homology;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.player.Player;

public final class HomologyMobEffect extends MobEffect {
    public HomologyMobEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x7E5CC7);
    }

    @Override
    public void m_6386_(LivingEntity living, AttributeMap attributes, int amplifier) {
        // Non-player entities skip the payload check, but super still runs for every entity.
        if (living instanceof Player player) {
            HomologyState.clearPayloadIfNoLoadedEffect(player);
        }

        super.m_6386_(living, attributes, amplifier);
    }
}
