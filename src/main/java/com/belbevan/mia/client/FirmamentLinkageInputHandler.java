/*
 * Turns the use key into a request to close an active firmament linkage. This applies when the
 * player has one active, has the firmament spell selected, that spell is not on shared cooldown,
 * and the magic modifier is not held. When all of these hold, the normal use action and arm swing
 * are cancelled, and at most one close packet is sent per game tick. Logging out clears the
 * service's client state and the tick throttle.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.network.FirmamentLinkageCloseC2SPacket;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.spell.council.FirmamentLinkageService;
import com.mna.api.capabilities.IPlayerMagic;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FirmamentLinkageInputHandler {
    /**
     * Long.MIN_VALUE acts as a "never sent" marker, so the first request at any tick always goes
     * through.
     */
    private static long lastCloseRequestTick = Long.MIN_VALUE;

    private FirmamentLinkageInputHandler() {
    }

    @SubscribeEvent
    public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) {
            return;
        }

        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null || !FirmamentLinkageService.hasActive(player)) {
            return;
        }
        if (!FirmamentLinkageService.isFirmamentSelected(player)
                || FirmamentLinkageService.isSelectedSpellOnSharedCooldown(player)) {
            return;
        }
        // A player without the magic capability counts as not holding the modifier.
        boolean modifierPressed = player.getCapability(PlayerMagicProvider.MAGIC)
                .map(IPlayerMagic::isModifierPressed)
                .orElse(false);
        if (modifierPressed) {
            return;
        }

        // Cancelling here happens before any of the tick checks, so repeated triggers within one
        // tick are still blocked even when no packet is sent for them.
        event.setSwingHand(false);
        event.setCanceled(true);
        long tick = player.m_9236_().m_46467_();
        // Several use triggers in the same game tick produce a single close packet.
        if (tick != lastCloseRequestTick) {
            lastCloseRequestTick = tick;
            PacketRegistry.CHANNEL.sendToServer(new FirmamentLinkageCloseC2SPacket());
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        FirmamentLinkageService.clearClientState();
        lastCloseRequestTick = Long.MIN_VALUE;
    }
}
