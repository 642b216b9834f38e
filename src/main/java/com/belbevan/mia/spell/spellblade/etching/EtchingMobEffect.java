package com.belbevan.mia.spell.spellblade.etching;

import com.mna.api.affinity.Affinity;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * The Spellblade etching effect for one {@link Affinity}. The carried {@link Affinity} is the
 * buff's base element, whose behavior is resolved in {@link EtchingBuffs}.
 */
public class EtchingMobEffect extends MobEffect {

    private final Affinity affinity;

    public EtchingMobEffect(Affinity affinity) {
        // Beneficial category, with the affinity color as the effect color.
        super(MobEffectCategory.BENEFICIAL, packColor(affinity));
        this.affinity = affinity;
    }

    public Affinity affinity() {
        return affinity;
    }

    /** Packs the affinity's {@code {r, g, b}} color into a single {@code 0xRRGGBB} int. */
    private static int packColor(Affinity affinity) {
        int[] rgb = affinity.getColor();
        // Assumes each channel is 0-255; e.g. {255, 128, 0} packs to 0xFF8000.
        return (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
    }
}
