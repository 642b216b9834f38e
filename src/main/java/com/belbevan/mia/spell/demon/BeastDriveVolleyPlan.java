/*
 * Schedules a volley of one to five shots spaced STAGGER_TICKS apart from startTick and remembers
 * where the target was last seen. Callers ask shotIndex each tick whether a shot fires. They call
 * track while the target is present and loseTarget or loseTargetAt once it is gone, after which
 * lastTarget is frozen.
 */
package com.belbevan.mia.spell.demon;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Timing and target-tracking state for a staggered Beast Drive volley. */
public final class BeastDriveVolleyPlan {
    public static final int STAGGER_TICKS = 2;
    private final long startTick; private final int count; private final UUID targetId; private final String dimension; private final float range;
    private Vec3 lastTarget; private boolean targetLost;
    /**
     * Counts outside 1..5 throw IllegalArgumentException.
     */
    public BeastDriveVolleyPlan(long startTick, int count, UUID targetId, String dimension, float range, Vec3 lastTarget) { if (count < 1 || count > 5) throw new IllegalArgumentException("Invalid volley tail count"); this.startTick = startTick; this.count = count; this.targetId = targetId; this.dimension = dimension; this.range = range; this.lastTarget = lastTarget; }
    /**
     * An acquired target keeps the current deadline; otherwise the deadline is pushed to at least
     * minimumToRenew ticks from now, e.g. deadline 50, tick 45 and minimum 10 give 55.
     */
    public static long retargetDeadline(long currentDeadline, long currentTick, boolean acquired, int minimumToRenew) { return acquired ? currentDeadline : Math.max(currentDeadline, currentTick + minimumToRenew); }
    /**
     * Shots fire only on exact multiples of the stagger: with start 100 and count 3, ticks 100,
     * 102 and 104 give indices 0, 1 and 2, while odd ticks, earlier ticks and tick 106 onward give
     * −1.
     */
    public int shotIndex(long tick) { long elapsed = tick - startTick; return elapsed < 0 || elapsed >= (long) count * STAGGER_TICKS || elapsed % STAGGER_TICKS != 0 ? -1 : (int) (elapsed / STAGGER_TICKS); }
    /**
     * With start 100 and count 3, this becomes true at tick 106, right after the last shot's tick.
     */
    public boolean complete(long tick) { return tick >= startTick + (long) count * STAGGER_TICKS; }
    public long startTick() { return startTick; } public UUID targetId() { return targetId; } public String dimension() { return dimension; } public float range() { return range; } public boolean targetLost() { return targetLost; } public Vec3 lastTarget() { return lastTarget; }
    /**
     * loseTargetAt records the final position before freezing it, since track is ignored once
     * targetLost is set.
     */
    public void track(Vec3 position) { if (!targetLost) this.lastTarget = position; } public void loseTarget() { this.targetLost = true; } public void loseTargetAt(Vec3 position) { track(position); loseTarget(); }
}
