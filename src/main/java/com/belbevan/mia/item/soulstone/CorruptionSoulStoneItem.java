/*
 * Soul stone that, for player wearers only, hits the mobs around them on a configured interval
 * with frailty and hex from two other mods. Both effects go through MIAEffectUtil.deepenEffect at
 * the configured level. Range, interval and level come from MIACommonConfig, and tooltipArgs reads
 * the same settings, so the tooltip matches what the stone does.
 */
package com.belbevan.mia.item.soulstone;

import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.util.MIAEffectUtil;
import com.belbevan.mia.util.MIATargeting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

public class CorruptionSoulStoneItem extends AbstractMIASoulStoneItem {
    private static final ResourceLocation FRAILTY = new ResourceLocation("mna", "frailty");
    private static final ResourceLocation HEX = new ResourceLocation("fnc", "hex");

    public CorruptionSoulStoneItem(Item.Properties itemProperties) {
        super(itemProperties, "tooltip.mia.corruption_soul_stone.text");
    }

    @Override
    protected void serverCurioTick(SlotContext slotContext, ItemStack stack, LivingEntity livingEntity) {
        if (!(livingEntity instanceof Player player)) {
            return;
        }

        int intervalTicks = secondsToTicks(MIACommonConfig.CORRUPTION_INTERVAL_SECONDS.get());
        if (!onInterval(player, intervalTicks)) {
            return;
        }

        int durationTicks = areaEffectDurationTicks(intervalTicks);
        // The configured level is shifted down by one to get an amplifier, so level 3 becomes
        // amplifier 2.
        int amplifier = MIACommonConfig.CORRUPTION_MAX_EFFECT_LEVEL.get() - 1;
        double rangeBlocks = MIACommonConfig.CORRUPTION_RANGE_BLOCKS.get();

        MIATargeting.nearbyValidMobTargets(player, rangeBlocks).forEach(target -> {
            MIAEffectUtil.deepenEffect(target, FRAILTY, durationTicks, amplifier, true);
            MIAEffectUtil.deepenEffect(target, HEX, durationTicks, amplifier, false);
        });
    }

    @Override
    protected Object[] tooltipArgs() {
        int intervalTicks = secondsToTicks(MIACommonConfig.CORRUPTION_INTERVAL_SECONDS.get());
        int rangeBlocks = configToTooltipInt(MIACommonConfig.CORRUPTION_RANGE_BLOCKS.get());
        // The argument order is interval seconds, range twice, effect seconds, then max level. For
        // example, a 3.0 s interval gives 60 ticks, shown as 3, and 100 effect ticks, shown as 5.
        return new Object[]{
                ticksToTooltipSeconds(intervalTicks),
                rangeBlocks,
                rangeBlocks,
                ticksToTooltipSeconds(areaEffectDurationTicks(intervalTicks)),
                MIACommonConfig.CORRUPTION_MAX_EFFECT_LEVEL.get()
        };
    }
}
