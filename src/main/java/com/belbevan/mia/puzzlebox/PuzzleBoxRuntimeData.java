/*
 * Keeps puzzle-box runtime state as a single compound tag under ROOT in a player's persistent
 * data. get reads it, put replaces it, and copy carries it over to another player entity.
 */
package com.belbevan.mia.puzzlebox;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public final class PuzzleBoxRuntimeData {
    public static final String ROOT = "mia:PuzzleBoxRuntime";

    private PuzzleBoxRuntimeData() {
    }

    public static CompoundTag get(final Player player) {
        // When the key is absent, the tag returned is a new empty one that is not attached to the
        // player, so changes only persist after put.
        return player.getPersistentData().m_128469_(ROOT);
    }

    public static void put(final Player player, final CompoundTag data) {
        player.getPersistentData().m_128365_(ROOT, data);
    }

    public static void copy(final Player original, final Player target) {
        // 10 is the compound tag type id
        if (original.getPersistentData().m_128425_(ROOT, 10)) {
            // A deep copy is stored so the two players never share one tag; the target is left
            // untouched when the original holds no tag.
            target.getPersistentData().m_128365_(ROOT, original.getPersistentData().m_128469_(ROOT).m_6426_());
        }
    }
}
