/*
 * Sends the client the lifetime of one Thundering Symphony cast. It holds the caster and cast ids,
 * an active flag, the dimension, the tick at which the cast ends and a seed. Encode writes the two
 * UUIDs first, casterId before castId, and decode reads them back in that order. The handle method
 * passes the packet to ThunderingSymphonyClient on the client's main thread.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.ThunderingSymphonyClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Client-visible projection of a Thundering Symphony lifetime. */
public record SymphonyStateS2CPacket(UUID casterId, UUID castId, boolean active,
                                     ResourceLocation dimension, long endTick,
                                     long seed) {
    /**
     * The inactive form keeps both ids, so the client can match it to the cast it ends. It sets
     * the dimension to minecraft:overworld and the end tick and seed to zero.
     */
    public static SymphonyStateS2CPacket inactive(UUID casterId, UUID castId) {
        return new SymphonyStateS2CPacket(casterId, castId, false,
                new ResourceLocation("minecraft", "overworld"), 0L, 0L);
    }

    public static void encode(SymphonyStateS2CPacket packet,
                              FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.casterId);
        buffer.m_130077_(packet.castId);
        buffer.writeBoolean(packet.active);
        buffer.m_130085_(packet.dimension);
        buffer.writeLong(packet.endTick);
        buffer.writeLong(packet.seed);
    }

    /**
     * The two UUID reads are evaluated left to right. So the first one read fills casterId and the
     * second fills castId, which matches encode.
     */
    public static SymphonyStateS2CPacket decode(FriendlyByteBuf buffer) {
        return new SymphonyStateS2CPacket(buffer.m_130259_(), buffer.m_130259_(),
                buffer.readBoolean(), buffer.m_130281_(), buffer.readLong(),
                buffer.readLong());
    }

    public static void handle(SymphonyStateS2CPacket packet,
                              Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ThunderingSymphonyClient.update(packet)));
        context.setPacketHandled(true);
    }
}
