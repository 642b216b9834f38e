/*
 * Carries one arrival burst of a Thundering Symphony cast to ThunderingSymphonyClient.burst on the
 * client. The payload is the cast UUID (16 bytes), the position as three doubles, the radius as a
 * float and a long seed: 52 bytes in all.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.ThunderingSymphonyClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** One Thundering Symphony arrival burst, for the cast with the given id. */
public record SymphonyBurstS2CPacket(UUID castId, Vec3 position, float radius, long seed) {
    public static void encode(SymphonyBurstS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.castId);
        // The position is written inline rather than through the shared vector helper, but in the
        // same x, y, z order.
        buffer.writeDouble(packet.position.f_82479_);
        buffer.writeDouble(packet.position.f_82480_);
        buffer.writeDouble(packet.position.f_82481_);
        buffer.writeFloat(packet.radius);
        buffer.writeLong(packet.seed);
    }

    public static SymphonyBurstS2CPacket decode(FriendlyByteBuf buffer) {
        // This reads the UUID, x, y, z, radius and seed in encode order, since arguments are
        // evaluated left to right.
        return new SymphonyBurstS2CPacket(buffer.m_130259_(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readFloat(), buffer.readLong());
    }

    public static void handle(SymphonyBurstS2CPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The burst runs on the main thread and only on the client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ThunderingSymphonyClient.burst(packet)));
        context.setPacketHandled(true);
    }
}
