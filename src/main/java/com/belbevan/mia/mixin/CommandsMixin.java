/*
 * Opens an MIAEffectProtection scope, built from the parsed command, around each
 * Commands.performCommand call and closes it on return. The head hook pushes the current scope
 * onto a list before opening a new one. The return hook closes the current scope and pops the
 * enclosing one back. This lets nested performCommand calls on one Commands instance close their
 * scopes in last-in, first-out order.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.util.MIAEffectProtection;
import com.mojang.brigadier.ParseResults;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Commands.class)
public abstract class CommandsMixin {

    @Unique
    private MIAEffectProtection.Scope mia$selfEffectClearScope;

    @Unique
    private final List<MIAEffectProtection.Scope> mia$outerSelfEffectClearScopes = new ArrayList<>();

    @Inject(method = "performCommand", at = @At("HEAD"))
    private void mia$openSelfEffectClearScope(ParseResults<CommandSourceStack> parse, String input, CallbackInfoReturnable<Integer> cir) {
        // Pushed before the new scope replaces it, so the matching return can bring it back.
        mia$outerSelfEffectClearScopes.add(mia$selfEffectClearScope);
        mia$selfEffectClearScope = MIAEffectProtection.openSelfEffectClearScope(parse);
    }

    @Inject(method = "performCommand", at = @At("RETURN"))
    private void mia$closeSelfEffectClearScope(ParseResults<CommandSourceStack> parse, String input, CallbackInfoReturnable<Integer> cir) {
        // Null means no scope was opened. The restore below brings back the enclosing call's scope.
        if (mia$selfEffectClearScope != null) {
            mia$selfEffectClearScope.close();
        }
        // Taking the last entry pairs each return with its own head. For example, an outer call
        // holds A, an inner call opens B, and the inner return closes B and restores A.
        mia$selfEffectClearScope = mia$outerSelfEffectClearScopes.remove(mia$outerSelfEffectClearScopes.size() - 1);
    }
}
