/*
 * Before the inscription table screen draws its labels, replaces its craft hint with the latest
 * message from SpellCombinationRules.
 */
package com.belbevan.mia.mixin.client;

import com.belbevan.mia.spell.SpellCombinationRules;
import com.mna.gui.block.GuiInscriptionTable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiInscriptionTable.class)
public class GuiInscriptionTableMixin {
    @Shadow(remap = false)
    MutableComponent craftMessage;

    /**
     * Running at HEAD means the swapped message is the one this render pass draws.
     */
    @Inject(method = "renderLabels", at = @At("HEAD"))
    private void mia$overrideCraftHint(GuiGraphics stack, int mouseX, int mouseY, CallbackInfo ci) {
        Component message = SpellCombinationRules.getLastMessage();
        // The hint is replaced only when the table already has one, so a null message or null
        // field keeps the table's own state.
        if (message != null && craftMessage != null) {
            // A plain Component goes through m_6881_ because the field must hold a
            // MutableComponent.
            craftMessage = message instanceof MutableComponent mutable ? mutable : message.m_6881_();
        }
    }
}
