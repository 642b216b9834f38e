/*
 * Carries a batch of lances for one cast from server to client. encode writes the caster and cast
 * UUIDs, a count, then seven fields per lance, and decode reads them back in exactly that order.
 * handle passes the rebuilt packet to WaterMirrorClient.addLances on the main thread.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.WaterMirrorClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WaterMirrorLancesS2CPacket(UUID casterId, UUID castId, List<Lance> lances) {
    public record Lance(int targetEntityId, long startTick, long impactTick, long seed, double x, double y, double z) {}

    /**
     * List.copyOf makes the list unmodifiable and throws on a null list or a null element, so the
     * packet's lances cannot change after construction.
     */
    public WaterMirrorLancesS2CPacket { lances = List.copyOf(lances); }

    public static void encode(WaterMirrorLancesS2CPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.casterId);
        buffer.m_130077_(message.castId);
        buffer.m_130130_(message.lances.size());
        for (Lance lance : message.lances) {
            buffer.m_130130_(lance.targetEntityId);
            buffer.writeLong(lance.startTick);
            buffer.writeLong(lance.impactTick);
            buffer.writeLong(lance.seed);
            buffer.writeDouble(lance.x);
            buffer.writeDouble(lance.y);
            buffer.writeDouble(lance.z);
        }
    }

    public static WaterMirrorLancesS2CPacket decode(FriendlyByteBuf buffer) {
        UUID casterId = buffer.m_130259_();
        UUID castId = buffer.m_130259_();
        // At most 2048 lances are taken, which also bounds the initial capacity of the list below.
        int count = Math.min(2048, buffer.m_130242_());
        List<Lance> lances = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            lances.add(new Lance(buffer.m_130242_(), buffer.readLong(), buffer.readLong(),
                    buffer.readLong(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        }
        return new WaterMirrorLancesS2CPacket(casterId, castId, lances);
    }

    public static void handle(WaterMirrorLancesS2CPacket message, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // enqueueWork defers the call to the main thread, and the nested supplier under
        // DistExecutor touches WaterMirrorClient only when running on the client.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WaterMirrorClient.addLances(message)));
        ctx.setPacketHandled(true);
    }
}
