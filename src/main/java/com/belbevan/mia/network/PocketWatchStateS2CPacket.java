/*
 * Carries a pocket watch snapshot, a single CompoundTag, from server to client. There
 * PocketWatchClientState.update receives it on the main thread of a physical client. The compact
 * constructor turns null into an empty tag, so encode and the client side always get a tag.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.PocketWatchClientState;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PocketWatchStateS2CPacket(CompoundTag snapshot) {

    public PocketWatchStateS2CPacket {
        // A non-null tag is passed through m_6426_, and that result is stored rather than the
        // argument itself.
        snapshot = snapshot == null ? new CompoundTag() : snapshot.m_6426_();
    }

    public static void encode(PocketWatchStateS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130079_(packet.snapshot());
    }

    public static PocketWatchStateS2CPacket decode(FriendlyByteBuf buffer) {
        // If m_130260_ yields null, the constructor above still gives the packet an empty
        // snapshot.
        return new PocketWatchStateS2CPacket(buffer.m_130260_());
    }

    public static void handle(PocketWatchStateS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> PocketWatchClientState.update(packet.snapshot())
        ));
        context.setPacketHandled(true);
    }
}
