/*
 * Carries a wisdom level from server to client and passes it to
 * AlchemistProfileClientState.updateWisdom. Before writing, encode clamps the value into 0..5, so
 * 7 is sent as 5 and -1 as 0. Decode reads back whatever that clamped write produced. Handle
 * queues the update on the main thread and runs it only on a physical client.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.AlchemistProfileClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record AlchemistProfileStateS2CPacket(int wisdom) {

    public static void encode(AlchemistProfileStateS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(Math.max(0, Math.min(5, packet.wisdom())));
    }

    public static AlchemistProfileStateS2CPacket decode(FriendlyByteBuf buffer) {
        return new AlchemistProfileStateS2CPacket(buffer.m_130242_());
    }

    public static void handle(AlchemistProfileStateS2CPacket packet,
                              java.util.function.Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> AlchemistProfileClientState.updateWisdom(packet.wisdom())
        ));
        context.setPacketHandled(true);
    }
}
