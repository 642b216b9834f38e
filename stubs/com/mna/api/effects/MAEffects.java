// Stand-in for the magic mod's MAEffects (that mod can't be had here): only what this mod uses.
package com.mna.api.effects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class MAEffects {
    public static final MobEffect SOAKED = new MobEffect(MobEffectCategory.NEUTRAL, 0x3F76E4) {};

    private MAEffects() {}
}
