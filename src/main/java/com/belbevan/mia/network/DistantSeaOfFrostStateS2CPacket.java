/*
 * Describes one owner's distant sea of frost to the client. The packet holds an active flag, a
 * dimension, centre X and Z, a bottom Y, a width and height, a start and end game time, a visual
 * seed, a spell tag and a hand. The factory inactive builds the off state, and encode and decode
 * move the thirteen fields in one fixed order. Handle passes the record to
 * DistantSeaOfFrostClient.update on the client's main thread.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.DistantSeaOfFrostClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DistantSeaOfFrostStateS2CPacket(
        UUID ownerId,
        boolean active,
        ResourceLocation dimension,
        double centerX,
        double centerZ,
        double bottomY,
        float width,
        float height,
        long startGameTime,
        long endGameTime,
        long visualSeed,
        CompoundTag applicationSpell,
        InteractionHand hand
) {

    /**
     * A null tag becomes an empty one; otherwise the result of m_6426_ on the given tag is stored.
     * Afterwards applicationSpell is never null, so encode can write it without a check.
     */
    public DistantSeaOfFrostStateS2CPacket {
        applicationSpell = applicationSpell == null ? new CompoundTag() : applicationSpell.m_6426_();
    }

    /**
     * Apart from ownerId and active=false, every field is a fixed placeholder: overworld, zeros,
     * an empty tag and the main hand. The off state thus encodes in the same layout as an active
     * one.
     */
    public static DistantSeaOfFrostStateS2CPacket inactive(UUID ownerId) {
        return new DistantSeaOfFrostStateS2CPacket(
                ownerId,
                false,
                new ResourceLocation("minecraft", "overworld"),
                0.0D,
                0.0D,
                0.0D,
                0.0F,
                0.0F,
                0L,
                0L,
                0L,
                new CompoundTag(),
                InteractionHand.MAIN_HAND
        );
    }

    public static void encode(DistantSeaOfFrostStateS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.ownerId());
        buffer.writeBoolean(packet.active());
        buffer.m_130085_(packet.dimension());
        buffer.writeDouble(packet.centerX());
        buffer.writeDouble(packet.centerZ());
        buffer.writeDouble(packet.bottomY());
        buffer.writeFloat(packet.width());
        buffer.writeFloat(packet.height());
        buffer.writeLong(packet.startGameTime());
        buffer.writeLong(packet.endGameTime());
        buffer.writeLong(packet.visualSeed());
        // The tag sits between the three longs and the hand, so decode must read it at that same
        // position. If m_130260_ yields null on the decode side, the compact constructor stores an
        // empty tag.
        buffer.m_130079_(packet.applicationSpell());
        buffer.m_130068_(packet.hand());
    }

    public static DistantSeaOfFrostStateS2CPacket decode(FriendlyByteBuf buffer) {
        return new DistantSeaOfFrostStateS2CPacket(
                buffer.m_130259_(),
                buffer.readBoolean(),
                buffer.m_130281_(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readLong(),
                buffer.readLong(),
                buffer.readLong(),
                buffer.m_130260_(),
                buffer.m_130066_(InteractionHand.class)
        );
    }

    /**
     * The update is deferred to the main thread and runs only on a physical client; the packet is
     * marked handled immediately.
     */
    public static void handle(DistantSeaOfFrostStateS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> DistantSeaOfFrostClient.update(packet)
        ));
        context.setPacketHandled(true);
    }
}
