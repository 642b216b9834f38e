/*
 * Fires the Thundering Symphony trigger when an MnA blink actually moves a server player who has
 * it active. The HEAD hook records the player's position before the blink in a per-thread slot.
 * The RETURN hook reads and clears that slot, then compares it with the position after the blink.
 * The two hooks work as a pair on the same thread.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.spell.fey.ThunderingSymphonyService;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.components.ComponentBlink;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ComponentBlink.class, remap = false)
public abstract class MnaBlinkSymphonyMixin {
    /**
     * Carries the departure position from the HEAD hook to the RETURN hook. Being per-thread, it
     * keeps casts on different threads apart.
     */
    @Unique
    private static final ThreadLocal<Vec3> mia$departure = new ThreadLocal<>();

    @Inject(method = "ApplyEffect", at = @At("HEAD"))
    private void mia$capture(SpellSource source, SpellTarget target, IModifiedSpellPart<SpellEffect> effect,
                             SpellContext context, CallbackInfoReturnable<ComponentApplicationResult> cir) {
        if (source.isPlayerCaster() && source.getPlayer() instanceof ServerPlayer p
                && ThunderingSymphonyService.hasActive(p)) {
            mia$departure.set(p.m_20182_());
        } else {
            // Cleared when the caster is not tracked, so a value left over from an earlier call
            // cannot reach the RETURN hook.
            mia$departure.remove();
        }
    }

    @Inject(method = "ApplyEffect", at = @At("RETURN"))
    private void mia$trigger(SpellSource source, SpellTarget target, IModifiedSpellPart<SpellEffect> effect,
                             SpellContext context, CallbackInfoReturnable<ComponentApplicationResult> cir) {
        Vec3 before = mia$departure.get();
        // Removed before any early return, so each departure position is used at most once.
        mia$departure.remove();
        // Only a successful blink that started from a recorded position counts.
        if (before == null || cir.getReturnValue() != ComponentApplicationResult.SUCCESS) {
            return;
        }
        // The distance measure must exceed 0.0025, so a blink that leaves the player in place does
        // not trigger. The new position is passed as the trigger location.
        if (source.getPlayer() instanceof ServerPlayer p && p.m_20182_().m_82557_(before) > 0.0025D) {
            ThunderingSymphonyService.trigger(p, "mna:blink", p.m_20182_());
        }
    }
}
