/*
 * Client-only key binding that asks the server to open a puzzle box. The mapping is registered on
 * the mod bus during RegisterKeyMappingsEvent, and the Forge-bus tick handler polls it at the end
 * of each client tick, sending one OpenPuzzleBoxC2SPacket per press.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.network.OpenPuzzleBoxC2SPacket;
import com.belbevan.mia.registry.PacketRegistry;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The key that asks the server to open the player's worn or carried puzzle box
 * (OpenPuzzleBoxC2SPacket). It starts unbound (-1, the game's unknown key) until the player picks one.
 */
@Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PuzzleBoxKeyHandler {
    public static final KeyMapping OPEN_PUZZLE_BOX = new KeyMapping("key.mia.open_puzzle_box", -1, "key.categories.mia");

    private PuzzleBoxKeyHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in two phases, so checking only the END phase keeps the poll to once
        // per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Each pass of the loop takes one pending press, so several presses within one tick each
        // send their own packet.
        while (OPEN_PUZZLE_BOX.m_90859_()) {
            PacketRegistry.CHANNEL.sendToServer(new OpenPuzzleBoxC2SPacket());
        }
    }

    /**
     * Key mappings are registered on the mod event bus, while the tick handler above listens on
     * the Forge bus, so this nested class needs its own subscriber annotation.
     */
    @Mod.EventBusSubscriber(modid = "mia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            event.register(OPEN_PUZZLE_BOX);
        }
    }
}
