// Stand-in for the magic mod's ICastingResource (that mod can't be had here): only what this mod uses.
package com.mna.api.capabilities.resource;

import net.minecraft.world.entity.LivingEntity;

public interface ICastingResource {
    float getAmount();

    float getMaxAmount();

    void setAmount(float amount);

    void setMaxAmount(float maxAmount);

    void consume(LivingEntity caster, float amount);

    void restore(float amount);

    boolean hasEnough(LivingEntity caster, float amount);

    boolean hasEnoughAbsolute(LivingEntity caster, float amount);
}
