/*
 * Server-to-client message for one crimson sky session, keyed by sessionId. A START packet carries
 * the dimension, start tick, seed and three float vectors, while CANCEL and COMPLETE packets carry
 * the id and stage with placeholder values. Encode and decode move the fourteen fields through the
 * buffer in one fixed order. Handle passes the decoded record to CrimsonSkyClient.updateState on
 * the client's main thread.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.CrimsonSkyClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CrimsonSkyStateS2CPacket(
        UUID sessionId,
        Stage stage,
        ResourceLocation dimension,
        long startTick,
        long seed,
        float directionX,
        float directionY,
        float directionZ,
        float rightX,
        float rightY,
        float rightZ,
        float upX,
        float upY,
        float upZ
) {

    /**
     * Each double component is narrowed to float for the wire, so any precision beyond float is
     * lost. Nothing here checks that the three vectors are unit length or at right angles.
     */
    public static CrimsonSkyStateS2CPacket start(UUID sessionId, ResourceLocation dimension, long startTick, long seed,
                                                 double directionX, double directionY, double directionZ,
                                                 double rightX, double rightY, double rightZ,
                                                 double upX, double upY, double upZ) {
        return new CrimsonSkyStateS2CPacket(
                sessionId,
                Stage.START,
                dimension,
                startTick,
                seed,
                (float) directionX,
                (float) directionY,
                (float) directionZ,
                (float) rightX,
                (float) rightY,
                (float) rightZ,
                (float) upX,
                (float) upY,
                (float) upZ
        );
    }

    /**
     * Fills the unused fields with fixed values: overworld, zero tick and seed, direction along
     * +Y, right along +X and up along +Z. A stop packet therefore encodes and decodes in the same
     * layout as a start packet.
     */
    public static CrimsonSkyStateS2CPacket stop(UUID sessionId, Stage stage) {
        return new CrimsonSkyStateS2CPacket(
                sessionId,
                stage,
                new ResourceLocation("minecraft", "overworld"),
                0L,
                0L,
                0.0F,
                1.0F,
                0.0F,
                1.0F,
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                1.0F
        );
    }

    /**
     * The write order must match decode exactly, because the buffer holds no field markers. Adding
     * a field means changing this method, decode and the record components together.
     */
    public static void encode(CrimsonSkyStateS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.sessionId);
        buffer.m_130068_(packet.stage);
        buffer.m_130085_(packet.dimension);
        buffer.writeLong(packet.startTick);
        buffer.writeLong(packet.seed);
        buffer.writeFloat(packet.directionX);
        buffer.writeFloat(packet.directionY);
        buffer.writeFloat(packet.directionZ);
        buffer.writeFloat(packet.rightX);
        buffer.writeFloat(packet.rightY);
        buffer.writeFloat(packet.rightZ);
        buffer.writeFloat(packet.upX);
        buffer.writeFloat(packet.upY);
        buffer.writeFloat(packet.upZ);
    }

    public static CrimsonSkyStateS2CPacket decode(FriendlyByteBuf buffer) {
        return new CrimsonSkyStateS2CPacket(
                buffer.m_130259_(),
                buffer.m_130066_(Stage.class),
                buffer.m_130281_(),
                buffer.readLong(),
                buffer.readLong(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }

    /**
     * enqueueWork moves the client update onto the main thread, and unsafeRunWhenOn skips it
     * unless running on a physical client. The packet is marked handled at once, before the queued
     * work runs.
     */
    public static void handle(CrimsonSkyStateS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> CrimsonSkyClient.updateState(packet)
        ));
        context.setPacketHandled(true);
    }

    /**
     * Only start produces START; stop carries whichever stage it is given, which for the other two
     * constants is CANCEL or COMPLETE.
     */
    public enum Stage {
        START,
        CANCEL,
        COMPLETE
    }
}
