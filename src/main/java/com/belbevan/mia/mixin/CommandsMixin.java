package com.belbevan.mia.mixin;

import com.belbevan.mia.util.MIAEffectProtection;
import com.mojang.brigadier.ParseResults;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin on Commands. It wraps each performCommand in the scope that MIAEffectProtection opens for
 * the parsed command.
 */
@Mixin(Commands.class)
public abstract class CommandsMixin {

    @Unique
    private MIAEffectProtection.Scope mia$selfEffectClearScope;

    @Inject(method = "performCommand", at = @At("HEAD"))
    private void mia$openSelfEffectClearScope(ParseResults<CommandSourceStack> parse, String input, CallbackInfoReturnable<Integer> cir) {
        // Assigned on every call, possibly to null. RETURN closes whatever was stored here.
        mia$selfEffectClearScope = MIAEffectProtection.openSelfEffectClearScope(parse);
    }

    @Inject(method = "performCommand", at = @At("RETURN"))
    private void mia$closeSelfEffectClearScope(ParseResults<CommandSourceStack> parse, String input, CallbackInfoReturnable<Integer> cir) {
        // Null means no scope was opened. The reset below keeps a scope from being closed twice.
        if (mia$selfEffectClearScope != null) {
            mia$selfEffectClearScope.close();
            mia$selfEffectClearScope = null;
        }
    }
}
