/*
 * Base for curio items that run a periodic routine while worn and show one configurable tooltip
 * line. canEquip refuses a second copy of the same item. curioTick drops a null wearer and the
 * m_5776_ case before calling the subclass's serverCurioTick. The tooltip joins the constructor's
 * key with whatever tooltipArgs returns. The static helpers turn seconds into ticks at 20 per
 * second, limit work to every Nth tick and round values for display.
 */
package com.belbevan.mia.item.soulstone;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.Nullable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public abstract class AbstractMIASoulStoneItem extends Item implements ICurioItem {
    private final String tooltipKey;

    protected AbstractMIASoulStoneItem(Item.Properties itemProperties, String tooltipKey) {
        super(itemProperties);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        LivingEntity livingEntity = slotContext.entity();
        if (livingEntity == null) {
            return true;
        }

        // The result is false only when a curios inventory exists and an equipped slot already
        // holds this item; a null wearer or an absent inventory permits the equip.
        return CuriosApi.getCuriosInventory(livingEntity)
                .map(curiosItemHandler -> !containsSameItem(curiosItemHandler.getEquippedCurios()))
                .orElse(true);
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        LivingEntity livingEntity = slotContext.entity();
        if (livingEntity == null || livingEntity.m_9236_().m_5776_()) {
            return;
        }

        serverCurioTick(slotContext, stack, livingEntity);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_(this.tooltipKey, tooltipArgs()).m_130940_(ChatFormatting.GRAY));
        super.m_7373_(stack, level, tooltip, flag);
    }

    protected abstract void serverCurioTick(SlotContext slotContext, ItemStack stack, LivingEntity livingEntity);

    protected Object[] tooltipArgs() {
        return new Object[0];
    }

    private boolean containsSameItem(IItemHandlerModifiable equippedCurios) {
        for (int i = 0; i < equippedCurios.getSlots(); i++) {
            ItemStack equippedStack = equippedCurios.getStackInSlot(i);
            if (!equippedStack.m_41619_() && equippedStack.m_150930_(this)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, 2.5 s gives 50 ticks, while 0.01 s rounds to 0 and is raised to 1, so callers
     * never get a zero interval.
     */
    protected static int secondsToTicks(double seconds) {
        return Math.max(1, (int) Math.round(seconds * 20.0D));
    }

    /**
     * The effect lasts 40 ticks past the interval, so the next application lands before the
     * previous one runs out; an interval of 50 gives 90.
     */
    protected static int areaEffectDurationTicks(int intervalTicks) {
        return intervalTicks + 40;
    }

    protected static boolean onInterval(LivingEntity livingEntity, int intervalTicks) {
        // Intervals of 1 or less fire on every tick, and this check also keeps the modulo from
        // dividing by zero.
        return intervalTicks <= 1 || livingEntity.f_19797_ % intervalTicks == 0;
    }

    protected static int ticksToTooltipSeconds(int ticks) {
        return Math.max(1, Math.round(ticks / 20.0F));
    }

    protected static int configToTooltipInt(double value) {
        return Math.max(0, (int) Math.round(value));
    }
}
