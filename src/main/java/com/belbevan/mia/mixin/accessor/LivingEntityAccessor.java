/*
 * Reads and writes the lastHurt float of any LivingEntity through a generated getter and setter
 * pair.
 */
package com.belbevan.mia.mixin.accessor;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {
    @Accessor("lastHurt")
    float mia$getLastHurt();

    @Accessor("lastHurt")
    void mia$setLastHurt(float lastHurt);
}
