/*
 * Sends a lightning effect, from start to end with colour, scale, lifetime and count, to
 * ElementalBeamClient.addLightning on the client. Vectors use the shared 24-byte layout from
 * ElementalBeamS2CPacket, and lifetime and count travel as variable-length ints.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.ElementalBeamClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ElementalLightningS2CPacket(Vec3 start, Vec3 end, int color, float scale, int lifetime, int count) {
    public static void encode(ElementalLightningS2CPacket packet, FriendlyByteBuf buffer) {
        ElementalBeamS2CPacket.writeVec(buffer, packet.start);
        ElementalBeamS2CPacket.writeVec(buffer, packet.end);
        buffer.writeInt(packet.color);
        buffer.writeFloat(packet.scale);
        // As variable-length ints, values below 128 take one byte, while negative values take
        // five.
        buffer.m_130130_(packet.lifetime);
        buffer.m_130130_(packet.count);
    }

    public static ElementalLightningS2CPacket decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, matching encode: start, end, colour, scale,
        // lifetime, then count.
        return new ElementalLightningS2CPacket(ElementalBeamS2CPacket.readVec(buffer),
                ElementalBeamS2CPacket.readVec(buffer), buffer.readInt(), buffer.readFloat(),
                buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(ElementalLightningS2CPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The work is queued for the main thread and runs only on the client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ElementalBeamClient.addLightning(packet)));
        context.setPacketHandled(true);
    }
}
