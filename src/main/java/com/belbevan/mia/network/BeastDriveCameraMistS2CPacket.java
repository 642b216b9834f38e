/*
 * Carries camera-mist timing for one Beast Drive cast to the client, as a start signal or a finish
 * signal for that cast id. The start and finish factories build the packet. The static encode and
 * decode methods write and read its five fields in the same order. The handle method marks the
 * packet as handled.
 */
package com.belbevan.mia.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public record BeastDriveCameraMistS2CPacket(
        UUID castId,
        ResourceLocation dimension,
        long tick,
        int travelTicks,
        boolean finished) {
    /**
     * Clamps the travel time to the range 1 to 45 before narrowing it to int. For example, 0
     * becomes 1, 100 becomes 45 and 20 stays 20, so the cast to int cannot overflow.
     */
    public static BeastDriveCameraMistS2CPacket start(
            UUID castId, ResourceLocation dimension, long tick, long travelTicks) {
        return new BeastDriveCameraMistS2CPacket(
                castId, dimension, tick, (int) Math.min(45L, Math.max(1L, travelTicks)), false);
    }

    /**
     * A finish packet always has travelTicks 0 and finished true.
     */
    public static BeastDriveCameraMistS2CPacket finish(
            UUID castId, ResourceLocation dimension, long tick) {
        return new BeastDriveCameraMistS2CPacket(castId, dimension, tick, 0, true);
    }

    /**
     * The field order here must match the reads in decode exactly: cast id, dimension, tick,
     * travel ticks, then the finished flag.
     */
    public static void encode(
            BeastDriveCameraMistS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.castId());
        buffer.m_130085_(packet.dimension);
        buffer.writeLong(packet.tick);
        buffer.writeInt(packet.travelTicks);
        buffer.writeBoolean(packet.finished);
    }

    public static BeastDriveCameraMistS2CPacket decode(FriendlyByteBuf buffer) {
        return new BeastDriveCameraMistS2CPacket(
                buffer.m_130259_(), buffer.m_130281_(), buffer.readLong(),
                buffer.readInt(), buffer.readBoolean());
    }

    public static void handle(
            BeastDriveCameraMistS2CPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.setPacketHandled(true);
    }
}
