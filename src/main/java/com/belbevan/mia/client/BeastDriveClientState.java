/*
 * Keeps the client's copy of Beast Drive state received through BeastDriveStateS2CPacket: a tail
 * count, a focus entity id and a volley range for each owner UUID, plus a list of beams. accept()
 * takes in packets, the package-private getters expose the live collections, prune() drops beams
 * whose display time has passed, and clear() empties everything.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.network.BeastDriveStateS2CPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class BeastDriveClientState {
    private static final Map<UUID, Integer> TAIL_COUNTS = new HashMap<>();
    private static final Map<UUID, Integer> FOCUS_ENTITY_IDS = new HashMap<>();
    private static final Map<UUID, Float> VOLLEY_RANGES = new HashMap<>();
    private static final List<Beam> BEAMS = new ArrayList<>();

    private BeastDriveClientState() {}

    /**
     * beam() picks the kind of packet: a state update overwrites the owner's three values,
     * clamping negatives to zero, while each beam packet appends a new Beam, so a repeated packet
     * gives a second beam.
     */
    public static void accept(BeastDriveStateS2CPacket packet) {
        if (!packet.beam()) {
            TAIL_COUNTS.put(packet.ownerId(), Math.max(0, packet.tailCount()));
            FOCUS_ENTITY_IDS.put(packet.ownerId(), packet.focusEntityId());
            VOLLEY_RANGES.put(packet.ownerId(), Math.max(0f, packet.volleyRange()));
        } else {
            BEAMS.add(new Beam(packet.ownerId(), packet.tailIndex(),
                    new Vec3(packet.startX(), packet.startY(), packet.startZ()),
                    new Vec3(packet.targetX(), packet.targetY(), packet.targetZ()),
                    packet.fireTick(), Math.max(1, packet.visualTicks())));
        }
    }

    public static void clear() {
        TAIL_COUNTS.clear();
        FOCUS_ENTITY_IDS.clear();
        VOLLEY_RANGES.clear();
        BEAMS.clear();
    }

    static Map<UUID, Integer> tailCounts() { return TAIL_COUNTS; }
    /**
     * Owners with no update recorded give -1 for the focus id and 0 for the range.
     */
    static int focusEntityId(UUID ownerId) { return FOCUS_ENTITY_IDS.getOrDefault(ownerId, -1); }
    static float volleyRange(UUID ownerId) { return VOLLEY_RANGES.getOrDefault(ownerId, 0f); }
    static List<Beam> beams() { return BEAMS; }
    /**
     * A beam is kept while gameTime - fireTick is at most visualTicks + 1: with fireTick 100 and
     * visualTicks 5 it lasts through tick 106 and is removed at 107.
     */
    static void prune(long gameTime) { BEAMS.removeIf(beam -> gameTime - beam.fireTick() > beam.visualTicks() + 1L); }
    static net.minecraft.world.entity.player.Player player(UUID id) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns null when the client has no level loaded.
        return mc.f_91073_ == null ? null : mc.f_91073_.m_46003_(id);
    }

    record Beam(UUID ownerId, int tailIndex, Vec3 start, Vec3 target, long fireTick, int visualTicks) {}
}
