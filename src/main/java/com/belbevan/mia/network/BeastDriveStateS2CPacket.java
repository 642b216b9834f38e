/*
 * Sends Beast Drive data to the client in one record shape that has two uses. The state factory
 * builds a tail-state update and the beam factory builds one beam volley. The beam flag tells
 * which fields matter. Unused fields hold fixed fillers: -1 for indices and counts, and zeros
 * elsewhere. Encode and decode move all fourteen components in declaration order. The handle
 * method queues the client update onto the main thread.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.BeastDriveClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Synchronizes Beast Drive's tail state and beam volleys.
 */
public record BeastDriveStateS2CPacket(
        UUID ownerId,
        boolean beam,
        int tailCount,
        int focusEntityId,
        float volleyRange,
        int tailIndex,
        double startX,
        double startY,
        double startZ,
        double targetX,
        double targetY,
        double targetZ,
        long fireTick,
        int visualTicks) {
    /**
     * Builds a tail-state update with beam false and tailIndex -1. All six coordinates, the fire
     * tick and the visual ticks are zero.
     */
    public static BeastDriveStateS2CPacket state(
            UUID owner, int tailCount, int focusEntityId, float range) {
        return new BeastDriveStateS2CPacket(
                owner, false, tailCount, focusEntityId, range, -1, 0D, 0D, 0D, 0D, 0D, 0D,
                0L, 0);
    }

    /**
     * Builds a beam volley with tailCount and focusEntityId set to -1 and a range of 0. The three
     * components of each vector are copied into the matching X, Y and Z fields.
     */
    public static BeastDriveStateS2CPacket beam(
            UUID owner, int tailIndex, Vec3 start, Vec3 target, long fireTick,
            int visualTicks) {
        return new BeastDriveStateS2CPacket(
                owner, true, -1, -1, 0F, tailIndex, start.f_82479_, start.f_82480_,
                start.f_82481_, target.f_82479_, target.f_82480_, target.f_82481_,
                fireTick, visualTicks);
    }

    /**
     * Every component is written, even the fillers, so the packet size is fixed apart from the
     * UUID. Decode reads them back in this exact order.
     */
    public static void encode(BeastDriveStateS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.ownerId);
        buffer.writeBoolean(packet.beam);
        buffer.writeInt(packet.tailCount());
        buffer.writeInt(packet.focusEntityId());
        buffer.writeFloat(packet.volleyRange());
        buffer.writeInt(packet.tailIndex());
        buffer.writeDouble(packet.startX());
        buffer.writeDouble(packet.startY());
        buffer.writeDouble(packet.startZ());
        buffer.writeDouble(packet.targetX());
        buffer.writeDouble(packet.targetY());
        buffer.writeDouble(packet.targetZ());
        buffer.writeLong(packet.fireTick);
        buffer.writeInt(packet.visualTicks);
    }

    public static BeastDriveStateS2CPacket decode(FriendlyByteBuf buffer) {
        return new BeastDriveStateS2CPacket(
                buffer.m_130259_(), buffer.readBoolean(), buffer.readInt(), buffer.readInt(),
                buffer.readFloat(), buffer.readInt(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readLong(), buffer.readInt());
    }

    /**
     * DistExecutor runs the lambda only on the client dist. This means BeastDriveClientState is
     * only referenced there. The work is queued rather than run directly, so the client state
     * changes on the main thread and not on the network thread.
     */
    public static void handle(
            BeastDriveStateS2CPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> BeastDriveClientState.accept(packet)));
        context.setPacketHandled(true);
    }
}
