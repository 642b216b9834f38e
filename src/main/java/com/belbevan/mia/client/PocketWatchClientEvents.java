/*
 * Lets the mouse wheel turn the pages of the alchemist's pocket watch tooltip. A tooltip event for
 * the watch sets a flag, and wheel events that arrive while it is set are cancelled and turned
 * into page steps. The END phase of each client tick clears the flag and refreshes the
 * advanced-view state, so the flag lasts only until the next tick end after a tooltip was built.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.item.AlchemistsPocketWatchItem;
import com.belbevan.mia.registry.ItemRegistry;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PocketWatchClientEvents {
    private static boolean watchTooltip;

    private PocketWatchClientEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tooltip(ItemTooltipEvent event) {
        // Any other item's tooltip clears the flag again.
        watchTooltip = event.getItemStack().m_150930_(ItemRegistry.ALCHEMISTS_POCKET_WATCH.get());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        if (!watchTooltip) {
            return;
        }
        event.setCanceled(true);
        changePage(event.getScrollDelta());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void screenScroll(ScreenEvent.MouseScrolled.Pre event) {
        if (!watchTooltip) {
            return;
        }
        event.setCanceled(true);
        changePage(event.getScrollDelta());
    }

    private static void changePage(double scrollDelta) {
        int count = AlchemistsPocketWatchItem.pageCount();
        if (count <= 0) {
            return;
        }
        // Wheel up (a positive delta) steps back one page, and anything else, zero included, steps
        // forward one; with zero pages nothing changes.
        PocketWatchClientState.changePage(scrollDelta > 0.0D ? -1 : 1, count);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            watchTooltip = false;
            PocketWatchClientState.setAdvanced(Screen.m_96638_());
        }
    }
}
