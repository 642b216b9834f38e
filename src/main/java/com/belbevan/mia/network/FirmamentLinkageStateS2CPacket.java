/*
 * Sends a caster's Firmament Linkage state to the client. The state holds an active flag, the
 * size, an illumination ordinal, an array of affinity ordinals, a seed, and the start and end game
 * times. Encode and decode handle the nine components in declaration order, and the array moves as
 * a single unit. The handle method queues FirmamentLinkageRenderer.update on the client's main
 * thread.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.FirmamentLinkageRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Synchronizes Firmament Linkage's lifetime, seed, and illumination set.
 */
public record FirmamentLinkageStateS2CPacket(
        UUID casterId,
        boolean active,
        float width,
        float height,
        int illuminationOrdinal,
        int[] affinityOrdinals,
        long visualSeed,
        long activationGameTime,
        long endGameTime) {
    /**
     * The inactive form uses an empty affinity array rather than null. This means encode always
     * has an array to write.
     */
    public static FirmamentLinkageStateS2CPacket inactive(UUID casterId) {
        return new FirmamentLinkageStateS2CPacket(casterId, false, 0F, 0F, 0, new int[0],
                0L, 0L, 0L);
    }

    public static void encode(FirmamentLinkageStateS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.casterId());
        buffer.writeBoolean(packet.active());
        buffer.writeFloat(packet.width());
        buffer.writeFloat(packet.height());
        buffer.m_130130_(packet.illuminationOrdinal());
        buffer.m_130089_(packet.affinityOrdinals());
        buffer.writeLong(packet.visualSeed());
        buffer.writeLong(packet.activationGameTime());
        buffer.writeLong(packet.endGameTime());
    }

    /**
     * The array is read fifth, right after the illumination ordinal. This matches where encode
     * writes it.
     */
    public static FirmamentLinkageStateS2CPacket decode(FriendlyByteBuf buffer) {
        return new FirmamentLinkageStateS2CPacket(buffer.m_130259_(), buffer.readBoolean(),
                buffer.readFloat(), buffer.readFloat(), buffer.m_130242_(),
                buffer.m_130100_(), buffer.readLong(), buffer.readLong(), buffer.readLong());
    }

    public static void handle(FirmamentLinkageStateS2CPacket packet,
                              Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FirmamentLinkageRenderer.update(packet)));
        context.setPacketHandled(true);
    }
}
