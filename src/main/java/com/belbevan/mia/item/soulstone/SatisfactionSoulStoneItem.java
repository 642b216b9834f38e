/*
 * Soul stone that keeps four buffs from two other mods on whoever wears it, reapplying them every
 * BUFF_REFRESH_TICKS ticks for BUFF_EFFECT_DURATION_TICKS ticks. Unlike the area stones, it acts
 * on any living wearer, not just players. It keeps the base class's empty tooltip arguments.
 */
package com.belbevan.mia.item.soulstone;

import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.util.MIAEffectUtil;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

public class SatisfactionSoulStoneItem extends AbstractMIASoulStoneItem {
    private static final ResourceLocation RADIANT_RESOLVE = new ResourceLocation("magichem", "radiant_resolve");
    private static final ResourceLocation TERANTIC_MIGHT = new ResourceLocation("magichem", "terantic_might");
    private static final ResourceLocation MEMORIES_OF_DECADENCE = new ResourceLocation("magichem", "memories_of_decadence");
    private static final ResourceLocation MANA_BOOST = new ResourceLocation("mna", "mana_boost");

    public SatisfactionSoulStoneItem(Item.Properties itemProperties) {
        super(itemProperties, "tooltip.mia.satisfaction_soul_stone.text");
    }

    @Override
    protected void serverCurioTick(SlotContext slotContext, ItemStack stack, LivingEntity livingEntity) {
        // This tick count is used as it stands rather than converted from seconds, so a value of 1
        // or less reapplies the buffs on every tick.
        int refreshTicks = MIACommonConfig.BUFF_REFRESH_TICKS.get();
        if (!onInterval(livingEntity, refreshTicks)) {
            return;
        }

        int durationTicks = MIACommonConfig.BUFF_EFFECT_DURATION_TICKS.get();
        MIAEffectUtil.applyEffect(livingEntity, RADIANT_RESOLVE, durationTicks, 0);
        MIAEffectUtil.applyEffect(livingEntity, TERANTIC_MIGHT, durationTicks, 0);
        MIAEffectUtil.applyEffect(livingEntity, MEMORIES_OF_DECADENCE, durationTicks, 0);
        // Only mana boost gets amplifier 3; the other three effects use amplifier 0.
        MIAEffectUtil.applyEffect(livingEntity, MANA_BOOST, durationTicks, 3);
    }
}
