/*
 * Soul stone that, for player wearers only, applies gravity well and entangle at amplifier 0 to
 * the mobs MIATargeting finds within the configured range, repeating on an interval set in
 * seconds. Each application lasts 40 ticks past the interval, so the effects stay up between
 * passes.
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

public class ScepterSoulStoneItem extends AbstractMIASoulStoneItem {
    private static final ResourceLocation GRAVITY_WELL = new ResourceLocation("mna", "gravity_well");
    private static final ResourceLocation ENTANGLE = new ResourceLocation("mna", "entangle");

    public ScepterSoulStoneItem(Item.Properties itemProperties) {
        super(itemProperties, "tooltip.mia.scepter_soul_stone.text");
    }

    @Override
    protected void serverCurioTick(SlotContext slotContext, ItemStack stack, LivingEntity livingEntity) {
        // Other wearers are skipped because the target search takes a Player.
        if (!(livingEntity instanceof Player player)) {
            return;
        }

        int intervalTicks = secondsToTicks(MIACommonConfig.SCEPTER_INTERVAL_SECONDS.get());
        if (!onInterval(player, intervalTicks)) {
            return;
        }

        int durationTicks = areaEffectDurationTicks(intervalTicks);
        // The range goes to the search unrounded; only the tooltip rounds it.
        double rangeBlocks = MIACommonConfig.SCEPTER_RANGE_BLOCKS.get();
        MIATargeting.nearbyValidMobTargets(player, rangeBlocks).forEach(target -> {
            MIAEffectUtil.applyEffect(target, GRAVITY_WELL, durationTicks, 0);
            MIAEffectUtil.applyEffect(target, ENTANGLE, durationTicks, 0);
        });
    }

    @Override
    protected Object[] tooltipArgs() {
        int intervalTicks = secondsToTicks(MIACommonConfig.SCEPTER_INTERVAL_SECONDS.get());
        int rangeBlocks = configToTooltipInt(MIACommonConfig.SCEPTER_RANGE_BLOCKS.get());
        // The layout is interval seconds, range twice, then effect seconds. For example, a 1.5 s
        // interval gives 30 ticks, shown as 2, and 70 effect ticks, shown as 4.
        return new Object[]{
                ticksToTooltipSeconds(intervalTicks),
                rangeBlocks,
                rangeBlocks,
                ticksToTooltipSeconds(areaEffectDurationTicks(intervalTicks))
        };
    }
}
