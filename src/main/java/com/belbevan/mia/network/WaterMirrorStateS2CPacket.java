/*
 * Describes one stage of a cast's lifecycle for the client. The four static factories differ only
 * in the stage and in how they set endTick and frozenFormationAge. encode and decode move the
 * eleven fields in a fixed order, and handle forwards the result to WaterMirrorClient.updateState
 * on the main thread.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.WaterMirrorClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WaterMirrorStateS2CPacket(UUID casterId, UUID castId, Stage stage,
                                        ResourceLocation dimension, long seed,
                                        float focusX, float focusY, float focusZ,
                                        long startTick, long endTick,
                                        int frozenFormationAge) {
    public enum Stage { FORMING, ACTIVE, FADING, CLEAR }

    public static WaterMirrorStateS2CPacket forming(UUID casterId, UUID castId,
                                                    ResourceLocation dimension, long seed, float focusX, float focusY, float focusZ,
                                                    long startTick) {
        // endTick is startTick plus 300, so a start at tick 1000 gives 1300, and
        // frozenFormationAge starts at 0.
        return new WaterMirrorStateS2CPacket(casterId, castId, Stage.FORMING, dimension, seed,
                focusX, focusY, focusZ, startTick, startTick + 300L, 0);
    }

    public static WaterMirrorStateS2CPacket active(UUID casterId, UUID castId,
                                                   ResourceLocation dimension, long seed, float focusX, float focusY, float focusZ,
                                                   long startTick) {
        // Long.MAX_VALUE leaves the window open-ended, and frozenFormationAge is set to the same
        // 300 that forming adds to its start.
        return new WaterMirrorStateS2CPacket(casterId, castId, Stage.ACTIVE, dimension, seed,
                focusX, focusY, focusZ, startTick, Long.MAX_VALUE, 300);
    }

    public static WaterMirrorStateS2CPacket fading(UUID casterId, UUID castId,
                                                   ResourceLocation dimension, long seed, float focusX, float focusY, float focusZ,
                                                   long startTick, long endTick, int frozenFormationAge) {
        // Unlike the other stages, both endTick and frozenFormationAge come from the caller
        // unchanged.
        return new WaterMirrorStateS2CPacket(casterId, castId, Stage.FADING, dimension, seed,
                focusX, focusY, focusZ, startTick, endTick, frozenFormationAge);
    }

    public static WaterMirrorStateS2CPacket clear(UUID casterId, UUID castId, ResourceLocation dimension) {
        // Only the ids, stage and dimension vary here; the rest are fixed constants, with focusY
        // at 1.0 and the other coordinates and ticks at zero.
        return new WaterMirrorStateS2CPacket(casterId, castId, Stage.CLEAR, dimension, 0L,
                0.0F, 1.0F, 0.0F, 0L, 0L, 0);
    }

    public static void encode(WaterMirrorStateS2CPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.casterId);
        buffer.m_130077_(message.castId);
        buffer.m_130068_(message.stage);
        buffer.m_130085_(message.dimension);
        buffer.writeLong(message.seed);
        buffer.writeFloat(message.focusX);
        buffer.writeFloat(message.focusY);
        buffer.writeFloat(message.focusZ);
        buffer.writeLong(message.startTick);
        buffer.writeLong(message.endTick);
        buffer.m_130130_(message.frozenFormationAge);
    }

    /**
     * Java evaluates constructor arguments left to right, so the reads follow the record's
     * component order, which must match the write order in encode; reordering either side shifts
     * every later field.
     */
    public static WaterMirrorStateS2CPacket decode(FriendlyByteBuf buffer) {
        return new WaterMirrorStateS2CPacket(
                buffer.m_130259_(), buffer.m_130259_(), buffer.m_130066_(Stage.class),
                buffer.m_130281_(), buffer.readLong(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readLong(), buffer.readLong(), buffer.m_130242_());
    }

    public static void handle(WaterMirrorStateS2CPacket message, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // Uses the same main-thread deferral and client-only dispatch as the lances packet.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> WaterMirrorClient.updateState(message)));
        ctx.setPacketHandled(true);
    }
}
