/*
 * Sends the client the state of one Star of Calvaria cast, keyed by owner and cast ids. The state
 * covers its stage, dimension, three ticks, a visual seed, a horizontal axis, a width in chunks,
 * and release and target positions. The factory clear builds the CLEAR stage with placeholder
 * values, while encode and decode move the sixteen fields in one fixed order. Handle passes the
 * record to StarOfCalvariaClient.update on the client's main thread, only on a physical client.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.StarOfCalvariaClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record StarOfCalvariaStateS2CPacket(
        UUID ownerId,
        UUID castId,
        Stage stage,
        ResourceLocation dimension,
        long preparationStartTick,
        long readyTick,
        long releaseTick,
        long visualSeed,
        float axisX,
        float axisZ,
        float widthChunks,
        double releaseX,
        double releaseZ,
        double targetX,
        double targetY,
        double targetZ
) {

    /**
     * Both ids are kept and every other field is a placeholder. The axis is (1, 0) rather than
     * zero length, and the ticks, seed, width and positions are all 0.
     */
    public static StarOfCalvariaStateS2CPacket clear(UUID ownerId, UUID castId) {
        return new StarOfCalvariaStateS2CPacket(
                ownerId,
                castId,
                Stage.CLEAR,
                new ResourceLocation("minecraft", "overworld"),
                0L,
                0L,
                0L,
                0L,
                1.0F,
                0.0F,
                0.0F,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );
    }

    /**
     * Two UUIDs come first, owner then cast. Swapping them here without swapping decode would
     * silently exchange the ids.
     */
    public static void encode(StarOfCalvariaStateS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.ownerId());
        buffer.m_130077_(packet.castId());
        buffer.m_130068_(packet.stage());
        buffer.m_130085_(packet.dimension());
        buffer.writeLong(packet.preparationStartTick());
        buffer.writeLong(packet.readyTick());
        buffer.writeLong(packet.releaseTick());
        buffer.writeLong(packet.visualSeed());
        // Only the X and Z parts of the axis are sent, as floats. The release point has no Y, and
        // the target carries all three coordinates as doubles.
        buffer.writeFloat(packet.axisX());
        buffer.writeFloat(packet.axisZ());
        buffer.writeFloat(packet.widthChunks());
        buffer.writeDouble(packet.releaseX());
        buffer.writeDouble(packet.releaseZ());
        buffer.writeDouble(packet.targetX());
        buffer.writeDouble(packet.targetY());
        buffer.writeDouble(packet.targetZ());
    }

    public static StarOfCalvariaStateS2CPacket decode(FriendlyByteBuf buffer) {
        return new StarOfCalvariaStateS2CPacket(
                buffer.m_130259_(),
                buffer.m_130259_(),
                buffer.m_130066_(Stage.class),
                buffer.m_130281_(),
                buffer.readLong(),
                buffer.readLong(),
                buffer.readLong(),
                buffer.readLong(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble()
        );
    }

    public static void handle(StarOfCalvariaStateS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> StarOfCalvariaClient.update(packet)
        ));
        context.setPacketHandled(true);
    }

    /**
     * CLEAR is the only stage that clear produces; the other stages must be passed to the
     * canonical constructor.
     */
    public enum Stage {
        CLEAR,
        PREPARING,
        READY,
        CHANNELING
    }
}
