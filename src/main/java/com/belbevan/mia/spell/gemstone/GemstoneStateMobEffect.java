/*
 * A Minecraft status effect, always classed as beneficial, whose colour comes from the constructor
 * argument.
 */
package com.belbevan.mia.spell.gemstone;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class GemstoneStateMobEffect extends MobEffect {
    public GemstoneStateMobEffect(int color) {
        super(MobEffectCategory.BENEFICIAL, color);
    }
}
