/*
 * Declares a harmful mob effect that adds no behaviour to MobEffect beyond its fixed colour value.
 */
package com.belbevan.mia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class EncrustedWithFrostEffect extends MobEffect {
    public EncrustedWithFrostEffect() {
        super(MobEffectCategory.HARMFUL, 0x35CFF1);
    }
}
