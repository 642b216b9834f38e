/*
 * Keeps a per-thread Beast Drive marker (kind, owner UUID string, optional target and
 * reward-target ids, and a reward snapshot tag) while an application runs. The open methods push a
 * marker and return a Scope, and closing that Scope restores whatever marker was active before.
 * Scopes therefore nest and must be closed in reverse order of opening. writeToContext and
 * openFromContext carry a marker across spell-context metadata, so a later application can reopen
 * the same scope.
 */
package com.belbevan.mia.spell.demon;

import com.mna.api.spells.targeting.SpellContext;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * Thread-local Maw/Tail metadata scoped around Beast Drive applications,
 * which can also be stored in and restored from spell context metadata.
 */
public final class BeastDriveApplicationContext {
    public static final String META_KIND = "mia_beast_drive_kind";
    public static final String META_OWNER = "mia_beast_drive_owner";
    public static final String META_TARGET = "mia_beast_drive_target";
    public static final String META_REWARD_TARGET = "mia_beast_drive_reward_target";
    public static final String META_REWARD_SNAPSHOT = "mia_beast_drive_reward_snapshot";

    private static final ThreadLocal<Marker> CURRENT = new ThreadLocal<>();

    private BeastDriveApplicationContext() {
    }

    /**
     * Setting the marker before returning means code that runs before the scope closes sees it
     * through current and isActiveFor.
     */
    public static Scope open(Marker marker) {
        Marker previous = CURRENT.get();
        // The previous marker is restored when the returned scope is closed.
        CURRENT.set(marker);
        return new Scope(previous);
    }

    public static Scope openMaw(Player player, @Nullable String targetId,
            @Nullable String rewardTargetId, @Nullable CompoundTag rewardTag) {
        // The reward tag is copied here and again by the Marker constructor, so later changes to
        // the caller's tag never reach the marker.
        return open(new Marker(Kind.MAW, player.m_20148_().toString(), targetId,
                rewardTargetId, rewardTag == null ? new CompoundTag() : rewardTag.m_6426_()));
    }

    public static Scope openTail(Player player, String targetId) {
        // Tail markers use the target id as the reward target as well, with an empty reward
        // snapshot.
        return open(new Marker(Kind.TAIL, player.m_20148_().toString(), targetId,
                targetId, new CompoundTag()));
    }

    @Nullable
    public static Scope openFromContext(@Nullable SpellContext context) {
        if (context == null) {
            return null;
        }
        CompoundTag meta = context.getMeta();
        if (!meta.m_128441_(META_KIND) || !meta.m_128441_(META_OWNER)) {
            return null;
        }
        final Kind kind;
        try {
            kind = Kind.valueOf(meta.m_128461_(META_KIND));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        return open(new Marker(kind, meta.m_128461_(META_OWNER),
                meta.m_128441_(META_TARGET) ? meta.m_128461_(META_TARGET) : null,
                meta.m_128441_(META_REWARD_TARGET) ? meta.m_128461_(META_REWARD_TARGET) : null,
                meta.m_128441_(META_REWARD_SNAPSHOT) ? meta.m_128469_(META_REWARD_SNAPSHOT)
                        : new CompoundTag()));
    }

    /**
     * Optional fields are written only when present, and the snapshot only when non-empty.
     * openFromContext treats each absent key as null or as an empty tag, so a round trip rebuilds
     * an equal marker.
     */
    public static void writeToContext(SpellContext context, Marker marker) {
        CompoundTag meta = context.getMeta();
        meta.m_128359_(META_KIND, marker.kind().name());
        meta.m_128359_(META_OWNER, marker.ownerId());
        if (marker.targetId() != null) {
            meta.m_128359_(META_TARGET, marker.targetId());
        }
        if (marker.rewardTargetId() != null) {
            meta.m_128359_(META_REWARD_TARGET, marker.rewardTargetId());
        }
        if (!marker.rewardSnapshot().m_128456_()) {
            meta.m_128365_(META_REWARD_SNAPSHOT, marker.rewardSnapshot().m_6426_());
        }
    }

    @Nullable
    public static Marker current() {
        return CURRENT.get();
    }

    /**
     * Compares against the player's UUID string, the same form the open methods store as owner.
     */
    public static boolean isActiveFor(Player player) {
        Marker marker = CURRENT.get();
        return marker != null && marker.ownerId().equals(player.m_20148_().toString());
    }

    public enum Kind {
        MAW,
        TAIL
    }

    public record Marker(Kind kind, String ownerId, @Nullable String targetId,
            @Nullable String rewardTargetId, CompoundTag rewardSnapshot) {
        /**
         * A null snapshot becomes an empty tag, so rewardSnapshot is never null.
         */
        public Marker {
            rewardSnapshot = rewardSnapshot == null ? new CompoundTag() : rewardSnapshot.m_6426_();
        }
    }

    public static final class Scope implements AutoCloseable {
        private final Marker previous;
        private boolean closed;

        private Scope(@Nullable Marker previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
