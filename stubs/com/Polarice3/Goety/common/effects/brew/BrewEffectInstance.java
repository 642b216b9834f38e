// Stand-in for Goety's BrewEffectInstance (that mod can't be had here): only what this mod uses.
package com.Polarice3.Goety.common.effects.brew;

import net.minecraft.nbt.CompoundTag;

public class BrewEffectInstance {
    private final BrewEffect effect;
    private final int duration;
    private final int amplifier;

    public BrewEffectInstance(BrewEffect effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public BrewEffectInstance(BrewEffectInstance other) {
        this(other.effect, other.duration, other.amplifier);
    }

    public BrewEffect getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public String getDescriptionId() { return effect.getDescriptionId(); }

    public CompoundTag save(CompoundTag tag) {
        tag.m_128359_("Id", effect.getEffectID());
        tag.m_128405_("Duration", duration);
        tag.m_128405_("Amplifier", amplifier);
        return tag;
    }

    public static BrewEffectInstance load(CompoundTag tag) {
        BrewEffect effect = BrewEffect.byId(tag.m_128461_("Id"));
        return effect == null ? null : new BrewEffectInstance(effect, tag.m_128451_("Duration"), tag.m_128451_("Amplifier"));
    }
}
