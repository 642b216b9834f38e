/*
 * Exposes ChanneledSpellEntity's getMaxAge to other code through a Mixin invoker interface, with
 * name remapping turned off.
 */
package com.belbevan.mia.mixin.accessor;

import com.mna.entities.sorcery.base.ChanneledSpellEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = ChanneledSpellEntity.class, remap = false)
public interface ChanneledSpellEntityAccessor {

    @Invoker("getMaxAge")
    int mia$getMaxAge();
}
