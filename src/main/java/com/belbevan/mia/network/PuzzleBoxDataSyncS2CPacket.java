/*
 * Sends puzzle box data to the client as a single NBT compound. The handle method passes that
 * compound to PuzzleBoxClientData on the client's main thread.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.puzzlebox.client.PuzzleBoxClientData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PuzzleBoxDataSyncS2CPacket(CompoundTag data) {
    /**
     * If a null tag is passed, it is replaced with a new empty CompoundTag. This means encode and
     * the client handler always get a tag.
     */
    public PuzzleBoxDataSyncS2CPacket {
        data = data == null ? new CompoundTag() : data.m_6426_();
    }

    public static void encode(PuzzleBoxDataSyncS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130079_(packet.data);
    }

    public static PuzzleBoxDataSyncS2CPacket decode(FriendlyByteBuf buffer) {
        // The tag read here goes through the compact constructor, so a null read becomes an empty
        // tag.
        return new PuzzleBoxDataSyncS2CPacket(buffer.m_130260_());
    }

    public static void handle(PuzzleBoxDataSyncS2CPacket packet,
                              Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PuzzleBoxClientData.apply(packet.data)));
        context.setPacketHandled(true);
    }
}
