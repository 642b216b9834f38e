package com.belbevan.mia.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge bus for the client side only, so these handlers never run on a dedicated
 * server.
 */
@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CrimsonBloodClientEvents {
    private CrimsonBloodClientEvents() {
    }

    // Drop pocket watch state left over from a previous session and remember
    // the local player's name for profile views when this client joins.
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        PocketWatchClientState.clear();
        AlchemistProfileClientState.setViewerName(event.getPlayer().m_36316_().getName());
    }

    // Reset this player's HUD/cached state when they leave a server or world,
    // so stale values from this session never leak into the next join.
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Crimson blood state is cleared only here, on logout; joining leaves it untouched.
        CrimsonBloodClientState.clear();
        AlchemistProfileClientState.clear();
        PocketWatchClientState.clear();
    }
}
