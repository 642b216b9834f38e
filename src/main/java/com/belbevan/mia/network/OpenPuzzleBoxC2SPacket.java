/*
 * Server side of the puzzle box key. Receiving this empty packet makes
 * PuzzleBoxScreens.openAccessible open a puzzle box for the sender.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.puzzlebox.PuzzleBoxScreens;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Asks the server to open the sender's accessible puzzle box; it carries no data. */
public record OpenPuzzleBoxC2SPacket() {
    public static void encode(OpenPuzzleBoxC2SPacket packet, FriendlyByteBuf buf) {
    }

    public static OpenPuzzleBoxC2SPacket decode(FriendlyByteBuf buf) {
        return new OpenPuzzleBoxC2SPacket();
    }

    public static void handle(OpenPuzzleBoxC2SPacket packet,
                              Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Opening a screen touches player and world state, so it is queued onto the main server
        // thread instead of running on the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // This is skipped when the context has no sending player.
            if (player != null) {
                PuzzleBoxScreens.openAccessible(player);
            }
        });
        context.setPacketHandled(true);
    }
}
