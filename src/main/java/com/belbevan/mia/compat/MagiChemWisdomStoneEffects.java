/*
 * Grants the Runic Shield effect from whichever recognised stone sits in the player's Curios
 * wisdom slot, and adds grey tooltip lines to those stones. Four event handlers call reconcile:
 * end-phase player ticks at a configured interval, curio changes, login and clone. Each handler
 * first skips the case where the level's m_5776_ holds. reconcile asks equippedAmplifier for the
 * stone's amplifier. It then either removes the shield, or swaps out a shield with a different
 * amplifier and reapplies it with the configured duration. The two maps list the same five item
 * ids.
 */
package com.belbevan.mia.compat;

import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.util.MIAEffectProtection;
import com.belbevan.mia.util.MIAEffectUtil;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Grants the Runic Shield effect according to the Magi Chem Wisdom Stone equipped in the
 * Curios {@code wisdom} slot, and adds tooltips to those stones.
 */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MagiChemWisdomStoneEffects {
    private static final String WISDOM_SLOT = "wisdom";
    /**
     * Used only to apply the effect; removal and the amplifier lookup go through the registry
     * object instead.
     */
    private static final ResourceLocation RUNIC_SHIELD_ID = new ResourceLocation("mia", "runic_shield");

    /**
     * Stones missing from this map give no shield; for example an albedo stone gives amplifier 3
     * and the philosopher's stone gives 8.
     */
    private static final Map<ResourceLocation, Integer> RUNIC_SHIELD_AMPLIFIERS = Map.of(
        new ResourceLocation("magichem", "wisdom_stone_nigredo"), 1,
        new ResourceLocation("magichem", "wisdom_stone_albedo"), 3,
        new ResourceLocation("magichem", "wisdom_stone_citrinitas"), 5,
        new ResourceLocation("magichem", "wisdom_stone_rubedo"), 7,
        new ResourceLocation("magichem", "philosophers_stone"), 8
    );

    /**
     * Only these ids receive a tooltip line, and each line is a translation key rendered in grey.
     */
    private static final Map<ResourceLocation, String> TOOLTIP_KEYS = Map.of(
        new ResourceLocation("magichem", "wisdom_stone_nigredo"), "tooltip.mia.magichem.wisdom_stone_nigredo",
        new ResourceLocation("magichem", "wisdom_stone_albedo"), "tooltip.mia.magichem.wisdom_stone_albedo",
        new ResourceLocation("magichem", "wisdom_stone_citrinitas"), "tooltip.mia.magichem.wisdom_stone_citrinitas",
        new ResourceLocation("magichem", "wisdom_stone_rubedo"), "tooltip.mia.magichem.wisdom_stone_rubedo",
        new ResourceLocation("magichem", "philosophers_stone"), "tooltip.mia.magichem.philosophers_stone"
    );

    private MagiChemWisdomStoneEffects() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Skipping the other phase means the check below runs at most once per tick for each
        // player.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        int interval = MIACommonConfig.BUFF_REFRESH_TICKS.get();
        // With an interval of 20, a player at tick count 40 is reconciled and one at 41 is not.
        if (event.player.f_19797_ % interval == 0) {
            reconcile(event.player);
        }
    }

    @SubscribeEvent
    public static void onCurioChange(CurioChangeEvent event) {
        // Non-player entities that change curios are ignored.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_()) {
            return;
        }

        reconcile(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }

        // Reconciling at login applies the shield at once instead of waiting for the next interval
        // tick.
        reconcile(event.getEntity());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }

        // The entity from the clone event is reconciled right away rather than at the next
        // interval tick.
        reconcile(event.getEntity());
    }

    @SubscribeEvent
    public static void addTooltip(ItemTooltipEvent event) {
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_());
        // An item without a registry key, or not in the map, gets no tooltip line.
        String key = itemId == null ? null : TOOLTIP_KEYS.get(itemId);
        if (key == null) {
            return;
        }

        event.getToolTip().add(Component.m_237115_(key).m_130940_(ChatFormatting.GRAY));
    }

    private static void reconcile(Player player) {
        int amplifier = equippedAmplifier(player);
        // A result of -1 means no recognised stone is equipped.
        if (amplifier < 0) {
            MIAEffectProtection.removeAuthorized(player, MIAEffectRegistry.RUNIC_SHIELD.get());
            return;
        }

        // An active instance with a different amplifier is removed first so the shield
        // always follows the currently equipped stone, including downgrades.
        MobEffectInstance current = player.m_21124_(MIAEffectRegistry.RUNIC_SHIELD.get());
        if (current != null && current.m_19564_() != amplifier) {
            MIAEffectProtection.removeAuthorized(player, MIAEffectRegistry.RUNIC_SHIELD.get());
        }
        // Every call reapplies the effect with the configured duration, so the periodic tick keeps
        // reissuing it while the stone stays equipped.
        MIAEffectUtil.applyEffect(player, RUNIC_SHIELD_ID, MIACommonConfig.BUFF_EFFECT_DURATION_TICKS.get(), amplifier);
    }

    /**
     * Returns -1 when the player has no Curios inventory, no wisdom slot, or no recognised stone.
     * Slots are scanned in order and the first recognised stack wins, so nigredo in slot 0 and
     * rubedo in slot 1 yields 1, not 7.
     */
    private static int equippedAmplifier(Player player) {
        return CuriosApi.getCuriosInventory(player)
            .map(inventory -> inventory.getStacksHandler(WISDOM_SLOT)
                .map(stacks -> {
                    IDynamicStackHandler handler = stacks.getStacks();
                    for (int slot = 0; slot < handler.getSlots(); slot++) {
                        ItemStack stack = handler.getStackInSlot(slot);
                        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                        Integer amplifier = itemId == null ? null : RUNIC_SHIELD_AMPLIFIERS.get(itemId);
                        if (!stack.m_41619_() && amplifier != null) {
                            return amplifier;
                        }
                    }
                    return -1;
                })
                .orElse(-1))
            .orElse(-1);
    }
}
