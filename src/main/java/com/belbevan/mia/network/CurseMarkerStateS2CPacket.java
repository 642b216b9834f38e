/*
 * Tells the client to turn a curse marker on or off for one target, identified by UUID. Encode
 * writes the id and then the flag, and decode reads them in that order. Handle queues
 * CurseMarkerClient.accept on the client's main thread and runs it only on a physical client.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.CurseMarkerClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CurseMarkerStateS2CPacket(UUID targetId, boolean active) {

    public static void encode(CurseMarkerStateS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.targetId());
        buffer.writeBoolean(packet.active());
    }

    public static CurseMarkerStateS2CPacket decode(FriendlyByteBuf buffer) {
        return new CurseMarkerStateS2CPacket(buffer.m_130259_(), buffer.readBoolean());
    }

    public static void handle(CurseMarkerStateS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> CurseMarkerClient.accept(packet.targetId(), packet.active())
        ));
        context.setPacketHandled(true);
    }
}
