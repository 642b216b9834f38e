/*
 * A Forge client-side subscriber for mod id mia that drives PrivateSpellCooldownService on the
 * client: it advances the client cooldowns once per client tick and clears them on logout.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PrivateSpellCooldownClient {
    private PrivateSpellCooldownClient() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Runs only in the END phase, only while f_91074_ is set, and not while m_91104_ returns
        // true, so a tick advances the cooldowns at most once.
        if (event.phase == TickEvent.Phase.END && minecraft.f_91074_ != null && !minecraft.m_91104_()) {
            PrivateSpellCooldownService.tickClient();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        PrivateSpellCooldownService.clearClient();
    }
}
