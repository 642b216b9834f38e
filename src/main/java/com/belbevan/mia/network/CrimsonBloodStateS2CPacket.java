/*
 * Sends a blood amount and capacity from server to client, where CrimsonBloodClientState.update
 * receives them. The update runs on the main thread and only on a physical client. Decode reads
 * the two values back in the order encode writes them, amount first.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.CrimsonBloodClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CrimsonBloodStateS2CPacket(int amount, int capacity) {

    public static void encode(CrimsonBloodStateS2CPacket packet, FriendlyByteBuf buffer) {
        // Each value is floored at 0 on its own, so -3 is written as 0. Nothing here keeps amount
        // at or below capacity.
        buffer.m_130130_(Math.max(0, packet.amount()));
        buffer.m_130130_(Math.max(0, packet.capacity()));
    }

    public static CrimsonBloodStateS2CPacket decode(FriendlyByteBuf buffer) {
        return new CrimsonBloodStateS2CPacket(buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(CrimsonBloodStateS2CPacket packet,
                              java.util.function.Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> CrimsonBloodClientState.update(packet.amount(), packet.capacity())
        ));
        context.setPacketHandled(true);
    }
}
