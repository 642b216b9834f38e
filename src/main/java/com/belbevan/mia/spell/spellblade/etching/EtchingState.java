package com.belbevan.mia.spell.spellblade.etching;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/**
 * Per-entity, in-memory Spellblade etching state, keyed by entity UUID: the accumulated Earth
 * and Air stacks and their loss counters.
 */
public final class EtchingState {

    /**
     * Keyed by UUID and held only in memory, so state is lost on restart; entries stay until
     * remove() is called. Plain HashMap, so access must stay on one thread.
     */
    private static final Map<UUID, Data> STATES = new HashMap<>();

    private EtchingState() {
    }

    public static final class Data {
        /** 0-12 Earth stacks, grown on strike and capped. */
        public int earthStacks;
        /** Earth stack loss counter. */
        public int earthLossProgress;
        /** 0-12 dodge stacks, grown on each hit that isn't dodged. */
        public int airStacks;
        /** Dodges counted toward losing the next Air stack. */
        public int airLossProgress;
    }

    public static Data get(LivingEntity player) {
        // Creates a zeroed entry on first access; unlike the clear methods this always allocates.
        return STATES.computeIfAbsent(player.m_20148_(), id -> new Data());
    }

    /** Clears the Earth accumulator once the Earth stance is lost - the held stacks
     *  dissipate with it. */
    public static void clearEarth(LivingEntity player) {
        // Clearing an entity with no entry does nothing and creates no entry, so per-tick sync
        // doesn't fill the map.
        Data data = STATES.get(player.m_20148_());
        if (data != null) {
            data.earthStacks = 0;
            data.earthLossProgress = 0;
        }
    }

    /** Clears the Air accumulator when the Air stance is lost. */
    public static void clearAir(LivingEntity player) {
        Data data = STATES.get(player.m_20148_());
        if (data != null) {
            data.airStacks = 0;
            data.airLossProgress = 0;
        }
    }

    /**
     * The only way an entry leaves the map; removing an absent entity is harmless.
     */
    public static void remove(LivingEntity player) {
        STATES.remove(player.m_20148_());
    }
}
