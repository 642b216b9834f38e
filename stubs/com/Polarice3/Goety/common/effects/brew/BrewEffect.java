// Stand-in for Goety's BrewEffect (that mod can't be had here): only what this mod uses.
package com.Polarice3.Goety.common.effects.brew;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public abstract class BrewEffect {
    private static final Map<String, BrewEffect> BY_ID = new HashMap<>();
    private final String effectID;
    private final MobEffectCategory category;

    protected BrewEffect(String effectID, MobEffectCategory category) {
        this.effectID = effectID;
        this.category = category;
        BY_ID.put(effectID, this);
    }

    // Plumbing: the brew effect stored under an id, as brew tags name them.
    public static BrewEffect byId(String effectID) {
        return BY_ID.get(effectID);
    }

    public String getEffectID() { return effectID; }
    public MobEffectCategory getCategory() { return category; }
    public boolean isInstantenous() { return false; }
    public boolean canLinger() { return true; }
    public String getDescriptionId() { return "effect.goety." + effectID; }

    public abstract void drinkBlockEffect(LivingEntity source, LivingEntity indirectSource, LivingEntity target, int amplifier, int areaOfEffect);
}
