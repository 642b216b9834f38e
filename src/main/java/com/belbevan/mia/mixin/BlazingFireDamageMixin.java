/*
 * Switches the damage type that ComponentFireDamage.ApplyEffect builds to DamageHelper.CONFLAGRATE
 * for spells that BlazingWaltzDamageContext.isBlazing accepts. The head hook opens a context scope
 * for such spells. The argument hook swaps the first argument of createSourcedType while
 * BlazingWaltzDamageContext.isActive() reports true. The return hook closes the scope and forgets
 * it. For other spells the field stays null, the return hook does nothing, and the native type
 * passes through whenever isActive() is false.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.spell.demon.BlazingWaltzDamageContext;
import com.mna.api.entities.DamageHelper;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.components.ComponentFireDamage;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ComponentFireDamage.class, remap = false)
public abstract class BlazingFireDamageMixin {

    @Unique
    private BlazingWaltzDamageContext.Scope mia$blazingScope;

    @Inject(method = "ApplyEffect", at = @At("HEAD"))
    private void mia$openBlazingDamageScope(SpellSource source, SpellTarget target, IModifiedSpellPart<SpellEffect> modificationData, SpellContext context, CallbackInfoReturnable<ComponentApplicationResult> callback) {
        // A null context skips the blazing check, so no scope is opened.
        if (context != null && BlazingWaltzDamageContext.isBlazing(context.getSpell())) {
            mia$blazingScope = BlazingWaltzDamageContext.open();
        }
    }

    @Inject(method = "ApplyEffect", at = @At("RETURN"))
    private void mia$closeBlazingDamageScope(SpellSource source, SpellTarget target, IModifiedSpellPart<SpellEffect> modificationData, SpellContext context, CallbackInfoReturnable<ComponentApplicationResult> callback) {
        if (mia$blazingScope != null) {
            mia$blazingScope.close();
            // Clearing the field after close means a later non-blazing call on this component
            // finds nothing to close.
            mia$blazingScope = null;
        }
    }

    /**
     * The choice rests on isActive() rather than on mia$blazingScope, so it follows whatever state
     * BlazingWaltzDamageContext reports.
     */
    @ModifyArg(
            method = "ApplyEffect",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mna/api/entities/DamageHelper;createSourcedType(Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/RegistryAccess;Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/world/damagesource/DamageSource;"
            ),
            index = 0
    )
    private ResourceKey<DamageType> mia$useConflagrate(ResourceKey<DamageType> type) {
        return BlazingWaltzDamageContext.isActive() ? DamageHelper.CONFLAGRATE : type;
    }
}
