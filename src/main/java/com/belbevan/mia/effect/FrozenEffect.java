/*
 * Declares a harmful mob effect with a fixed colour value and no added behaviour.
 */
package com.belbevan.mia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class FrozenEffect extends MobEffect {
    public FrozenEffect() {
        super(MobEffectCategory.HARMFUL, 0xD7F7FF);
    }
}
