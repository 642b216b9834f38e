/*
 * Sends incremental changes to the Court of Bliss visuals for one cast. The additions are full
 * cell records and the removals are packed long values. Encode writes a count before each section.
 * Decode reads those counts back, capped, and rebuilds the lists. The handle method passes the
 * result to CourtOfBlissClient on the client's main thread.
 */
package com.belbevan.mia.network;

import com.belbevan.mia.client.CourtOfBlissClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Add/remove deltas for Court of Bliss visuals.
 */
public record CourtCellsS2CPacket(UUID castId, List<Cell> additions, long[] removals) {
    /**
     * Makes a copy of the additions list and clones the removals array. This way, later changes to
     * the caller's collections do not change the packet. List.copyOf also rejects a null list or
     * null elements.
     */
    public CourtCellsS2CPacket {
        additions = List.copyOf(additions);
        removals = removals.clone();
    }

    /**
     * Each cell is written as a long, an int and a long, followed by two single bytes for
     * placement and face.
     */
    public record Cell(long position, int blockStateId, long expiryTick,
                       byte placement, byte face) {}

    public static void encode(CourtCellsS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.castId);
        buffer.m_130130_(packet.additions.size());
        for (Cell cell : packet.additions) {
            buffer.writeLong(cell.position());
            buffer.m_130130_(cell.blockStateId());
            buffer.writeLong(cell.expiryTick());
            buffer.writeByte(cell.placement());
            buffer.writeByte(cell.face());
        }
        buffer.m_130130_(packet.removals.length);
        for (long removal : packet.removals) buffer.writeLong(removal);
    }

    public static CourtCellsS2CPacket decode(FriendlyByteBuf buffer) {
        UUID castId = buffer.m_130259_();
        // The count read from the buffer is capped at 4096 before the list is sized. For example,
        // a count of 10000 builds only 4096 cells.
        int addCount = Math.min(4096, buffer.m_130242_());
        List<Cell> additions = new ArrayList<>(addCount);
        for (int i = 0; i < addCount; i++) {
            additions.add(new Cell(buffer.readLong(), buffer.m_130242_(),
                    buffer.readLong(), buffer.readByte(), buffer.readByte()));
        }
        // The removal count is capped the same way as the addition count. It is read only after
        // every addition has been consumed.
        int removeCount = Math.min(4096, buffer.m_130242_());
        long[] removals = new long[removeCount];
        for (int i = 0; i < removeCount; i++) removals[i] = buffer.readLong();
        return new CourtCellsS2CPacket(castId, additions, removals);
    }

    public static void handle(CourtCellsS2CPacket packet,
                              Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CourtOfBlissClient.update(packet)));
        context.setPacketHandled(true);
    }
}
