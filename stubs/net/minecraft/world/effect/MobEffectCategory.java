// Stand-in for Minecraft's MobEffectCategory (the game can't be had here): only what this mod uses.
package net.minecraft.world.effect;

import net.minecraft.ChatFormatting;

public enum MobEffectCategory {
    BENEFICIAL(ChatFormatting.BLUE), HARMFUL(ChatFormatting.RED), NEUTRAL(ChatFormatting.BLUE);

    private final ChatFormatting formatting;

    MobEffectCategory(ChatFormatting formatting) { this.formatting = formatting; }

    public ChatFormatting m_19497_() { return formatting; }
}
