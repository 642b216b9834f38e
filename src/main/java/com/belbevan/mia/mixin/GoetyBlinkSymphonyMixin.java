/*
 * Fires the Thundering Symphony trigger when a player who has it active moves during a Goety blink
 * spell. The HEAD hook on SpellResult stores the caster's m_20182_ value before the spell runs.
 * The RETURN hook on the same thread reads that value, clears it, and triggers at the player's new
 * m_20182_ value if it changed enough.
 */
package com.belbevan.mia.mixin;

import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.void_spells.BlinkSpell;
import com.belbevan.mia.spell.fey.ThunderingSymphonyService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BlinkSpell.class, remap = false)
public abstract class GoetyBlinkSymphonyMixin {
    /**
     * Kept per thread so a value set at HEAD is seen only by the RETURN hook of the same call.
     */
    @Unique
    private static final ThreadLocal<Vec3> mia$departure = new ThreadLocal<>();

    @Inject(method = "SpellResult", at = @At("HEAD"))
    private void mia$capture(
            ServerLevel level,
            LivingEntity caster,
            ItemStack staff,
            final SpellStat stat,
            CallbackInfo ci) {
        if (caster instanceof ServerPlayer p
                && ThunderingSymphonyService.hasActive(p)) {
            mia$departure.set(p.m_20182_());
        } else {
            // Cleared rather than left in place, so a value from an earlier cast can never trigger
            // for this one.
            mia$departure.remove();
        }
    }

    @Inject(method = "SpellResult", at = @At("RETURN"))
    private void mia$trigger(
            ServerLevel level,
            LivingEntity caster,
            ItemStack staff,
            final SpellStat stat,
            CallbackInfo ci) {
        final Vec3 before = mia$departure.get();
        // Removed before the checks, so the slot is empty after every call whatever the outcome.
        mia$departure.remove();
        // Triggers only with a stored value, a player caster, and an m_82557_ result above 0.0025
        // between the old and new values; a blink that leaves the player where they were does
        // nothing.
        if (before != null
                && caster instanceof ServerPlayer p
                && p.m_20182_().m_82557_(before) > 0.0025) {
            ThunderingSymphonyService.trigger(
                    p, "goety:blink_focus", p.m_20182_());
        }
    }
}
