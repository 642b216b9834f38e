/*
 * Wire format and client handoff for one beam ray. The server encodes the record field by field,
 * and the client decodes it in the same order and queues ElementalBeamClient.add on the main
 * thread. The vector helpers here are package-private and are reused by the sound and lightning
 * packets, so all three share this vector layout.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.ElementalBeamClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** One ray of a caster-to-target beam pulse; non-wavelet rays also carry the burst. */
public record ElementalBeamS2CPacket(Vec3 start, Vec3 end, Vec3 burstCenter, float casterHeight,
                                     int color, float width, int lifetime, long pulseGameTime,
                                     int rayOrdinal, boolean wavelet, Vec3 ringNormal) {
    public static void encode(ElementalBeamS2CPacket packet, FriendlyByteBuf buffer) {
        // The order of these writes defines the wire layout. Decode must read in exactly this
        // order, and changing one side alone misaligns every later field.
        writeVec(buffer, packet.start);
        writeVec(buffer, packet.end);
        writeVec(buffer, packet.burstCenter);
        buffer.writeFloat(packet.casterHeight);
        buffer.writeInt(packet.color);
        buffer.writeFloat(packet.width);
        // lifetime and rayOrdinal are sent as variable-length ints, so small non-negative values
        // take one byte.
        buffer.m_130130_(packet.lifetime);
        buffer.writeLong(packet.pulseGameTime);
        buffer.m_130130_(packet.rayOrdinal);
        buffer.writeBoolean(packet.wavelet);
        writeVec(buffer, packet.ringNormal);
    }

    public static ElementalBeamS2CPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so this single call reads the fields
        // in encode order.
        return new ElementalBeamS2CPacket(readVec(buffer), readVec(buffer), readVec(buffer),
                buffer.readFloat(), buffer.readInt(), buffer.readFloat(), buffer.m_130242_(),
                buffer.readLong(), buffer.m_130242_(), buffer.readBoolean(), readVec(buffer));
    }

    public static void handle(ElementalBeamS2CPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The lambda is queued for the main thread. DistExecutor runs it only on the client, so
        // the client class is not loaded on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ElementalBeamClient.add(packet)));
        // The packet is marked handled at once, and the queued work runs later.
        context.setPacketHandled(true);
    }

    /**
     * Each vector takes 24 bytes: x, y and z as doubles.
     */
    static void writeVec(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    static Vec3 readVec(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }
}
