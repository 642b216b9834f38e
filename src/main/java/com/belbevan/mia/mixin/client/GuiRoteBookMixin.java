/*
 * Replaces the hint text that the rote book screen shows after a spell validity check with the
 * last message recorded by SpellCombinationRules, when one exists. The slice limits the wrap to
 * Component.translatable calls in renderLabels that come after the getTranslationKey call, so
 * earlier labels keep their own text.
 */
package com.belbevan.mia.mixin.client;

import com.belbevan.mia.spell.SpellCombinationRules;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mna.gui.item.GuiRoteBook;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Slice;

@Mixin(value = GuiRoteBook.class, priority = 1100)
public class GuiRoteBookMixin {

    @WrapOperation(
            method = "renderLabels",
            slice = @Slice(from = @At(value = "INVOKE", remap = false, target = "Lcom/mna/api/spells/SpellValidityResult;getTranslationKey()Ljava/lang/String;")),
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;translatable(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;")
    )
    private MutableComponent mia$dynamicRoteHint(String key, Operation<MutableComponent> original) {
        // The wrapped call still runs first, so the operation behaves as before, and its result is
        // the fallback when no rule message is present.
        MutableComponent originalHint = original.call(key);
        Component message = SpellCombinationRules.getLastMessage();
        if (message != null) {
            // The wrapped call must return a MutableComponent, so a plain Component is turned into
            // one with m_6881_.
            return message instanceof MutableComponent mutable ? mutable : message.m_6881_();
        }
        return originalHint;
    }
}
