/*
 * Soul stone that keeps four buffs from another mod on any living wearer, reapplying them at
 * amplifier 1 every BUFF_REFRESH_TICKS ticks for BUFF_EFFECT_DURATION_TICKS ticks. It shares both
 * settings with the satisfaction stone, so changing either one retunes both stones. It uses the
 * base class's empty tooltip arguments.
 */
package com.belbevan.mia.item.soulstone;

import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.util.MIAEffectUtil;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

public class TriumphSoulStoneItem extends AbstractMIASoulStoneItem {
    private static final ResourceLocation EQUANIMITY = new ResourceLocation("magichem", "equanimity");
    private static final ResourceLocation EVANESCENCE = new ResourceLocation("magichem", "evanescence");
    private static final ResourceLocation BRUTALITY = new ResourceLocation("magichem", "brutality");
    private static final ResourceLocation MALICE = new ResourceLocation("magichem", "malice");

    public TriumphSoulStoneItem(Item.Properties itemProperties) {
        super(itemProperties, "tooltip.mia.triumph_soul_stone.text");
    }

    @Override
    protected void serverCurioTick(SlotContext slotContext, ItemStack stack, LivingEntity livingEntity) {
        int refreshTicks = MIACommonConfig.BUFF_REFRESH_TICKS.get();
        if (!onInterval(livingEntity, refreshTicks)) {
            return;
        }

        // Unlike the area stones, no gap allowance is added here, so a configured duration shorter
        // than the refresh interval lets the buffs lapse between refreshes.
        int durationTicks = MIACommonConfig.BUFF_EFFECT_DURATION_TICKS.get();
        MIAEffectUtil.applyEffect(livingEntity, EQUANIMITY, durationTicks, 1);
        MIAEffectUtil.applyEffect(livingEntity, EVANESCENCE, durationTicks, 1);
        MIAEffectUtil.applyEffect(livingEntity, BRUTALITY, durationTicks, 1);
        MIAEffectUtil.applyEffect(livingEntity, MALICE, durationTicks, 1);
    }
}
