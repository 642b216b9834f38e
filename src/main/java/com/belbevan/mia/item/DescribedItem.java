/*
 * Item whose tooltip starts with one grey line, translated from the key given at construction,
 * followed by any lines the base Item adds.
 */
package com.belbevan.mia.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A plain item with one grey tooltip line. */
public class DescribedItem extends Item {
    /**
     * Holds a translation key, not text. The line is translated when the tooltip is built.
     */
    private final String tooltipKey;

    public DescribedItem(Item.Properties properties, String tooltipKey) {
        super(properties);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Added before the super call so this line sits above any base lines.
        tooltip.add(Component.m_237115_(this.tooltipKey).m_130940_(ChatFormatting.GRAY));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
