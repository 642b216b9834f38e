// Stand-in for the magic mod's Mana (that mod can't be had here): only what this mod uses.
package com.mna.capabilities.playerdata.magic.resources;

import com.mna.api.capabilities.resource.ICastingResource;
import net.minecraft.world.entity.LivingEntity;

/** The plain mana pool: an amount kept between 0 and the maximum. */
public class Mana implements ICastingResource {
    private float amount;
    private float maxAmount;

    public Mana(float maxAmount) {
        this.maxAmount = maxAmount;
        this.amount = maxAmount;
    }

    @Override public float getAmount() { return amount; }
    @Override public float getMaxAmount() { return maxAmount; }
    @Override public void setAmount(float amount) { this.amount = Math.max(0, Math.min(maxAmount, amount)); }
    @Override public void setMaxAmount(float maxAmount) { this.maxAmount = Math.max(0, maxAmount); setAmount(amount); }
    @Override public void consume(LivingEntity caster, float amount) { setAmount(this.amount - amount); }
    @Override public void restore(float amount) { setAmount(this.amount + amount); }
    @Override public boolean hasEnough(LivingEntity caster, float amount) { return this.amount >= amount; }
    @Override public boolean hasEnoughAbsolute(LivingEntity caster, float amount) { return this.amount >= amount; }
}
