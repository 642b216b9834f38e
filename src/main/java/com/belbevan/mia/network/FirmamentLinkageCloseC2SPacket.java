/*
 * Empty client-to-server request. The server handler calls FirmamentLinkageService.requestClose
 * for the sending player on the main server thread.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.spell.council.FirmamentLinkageService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Asks the server to close the sender's Firmament Linkage field; it carries no data. */
public record FirmamentLinkageCloseC2SPacket() {
    /**
     * There is no payload, because the packet's arrival alone is the request. Encode writes
     * nothing and decode reads nothing.
     */
    public static void encode(FirmamentLinkageCloseC2SPacket packet, FriendlyByteBuf buf) {
    }

    public static FirmamentLinkageCloseC2SPacket decode(FriendlyByteBuf buf) {
        return new FirmamentLinkageCloseC2SPacket();
    }

    public static void handle(FirmamentLinkageCloseC2SPacket packet,
                              Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // getSender is null when the context has no sending server player. In that case
            // nothing is closed.
            ServerPlayer player = context.getSender();
            if (player != null) {
                FirmamentLinkageService.requestClose(player);
            }
        });
        context.setPacketHandled(true);
    }
}
