/*
 * Wraps each tick of a delayed spell effect in a beast drive application scope built from the
 * effect's own spell context. The scope opened at the start of tick is kept in an added field and
 * is closed and cleared when tick returns, so code run during the tick can see that context.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.spell.demon.BeastDriveApplicationContext;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.timing.TimedDelayedSpellEffect;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TimedDelayedSpellEffect.class, remap = false)
public abstract class TimedDelayedSpellEffectMixin {

    @Shadow
    private SpellContext context;

    @Unique
    private BeastDriveApplicationContext.Scope mia$beastDriveScope;

    @Inject(method = "tick", at = @At("HEAD"))
    private void mia$openBeastDriveContext(CallbackInfoReturnable<Boolean> cir) {
        // Each tick opens a fresh scope and overwrites the field.
        mia$beastDriveScope = BeastDriveApplicationContext.openFromContext(this.context);
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void mia$closeBeastDriveContext(CallbackInfoReturnable<Boolean> cir) {
        // The field is null when openFromContext gave no scope; clearing it afterwards keeps a
        // later tick from closing the same scope twice.
        if (mia$beastDriveScope != null) {
            mia$beastDriveScope.close();
            mia$beastDriveScope = null;
        }
    }
}
