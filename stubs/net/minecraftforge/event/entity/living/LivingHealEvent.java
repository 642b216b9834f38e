// Stand-in for Forge's LivingHealEvent (the game can't be had here): only what this mod uses.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingHealEvent extends LivingEvent {
    private float amount;

    public LivingHealEvent(LivingEntity entity, float amount) {
        super(entity);
        this.amount = amount;
    }

    @Override public boolean isCancelable() { return true; }

    public float getAmount() { return amount; }

    public void setAmount(float amount) { this.amount = amount; }
}
