/*
 * Keeps a set of suppressed living entities keyed by UUID and supplies per-tick movement policies.
 * setSuppressed, clearSuppressed and clearAll edit the set, and isSuppressed queries it.
 * tickSuppression and tickForcedDescent apply the policies, but neither consults the set, so
 * callers decide when to call them.
 */
package com.belbevan.mia.combat;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * Shared movement policies for mechanics that hold an entity in place or
 * force it down.
 */
public final class PhysicalContainmentService {
    private static final double GRAVITY = 0.08D;

    /**
     * Used as a set whose values are always TRUE. Because it is keyed by UUID rather than by
     * entity object, entries are never collected automatically and last until they are removed.
     */
    private static final ConcurrentMap<UUID, Boolean> SUPPRESSED = new ConcurrentHashMap<>();

    private PhysicalContainmentService() {
    }

    public static void setSuppressed(LivingEntity entity, boolean suppressed) {
        if (suppressed) {
            SUPPRESSED.put(entity.m_20148_(), Boolean.TRUE);
        } else {
            // Unsuppressing goes through the UUID-based removal, so callers that only hold an id
            // get the same behaviour.
            clearSuppressed(entity.m_20148_());
        }
    }

    public static void clearSuppressed(UUID entityId) {
        SUPPRESSED.remove(entityId);
    }

    public static boolean isSuppressed(Entity entity) {
        // A non-living entity is never reported as suppressed.
        return entity instanceof LivingEntity living
                && SUPPRESSED.containsKey(living.m_20148_());
    }

    public static void tickSuppression(LivingEntity entity) {
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19864_ = true;
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_6710_(null);
        }
    }

    /**
     * Moves the anchor under gravity (unless in water) with ground or air
     * damping, and keeps the passenger suppressed.
     */
    public static void tickForcedDescent(Entity anchor, LivingEntity passenger) {
        anchor.m_6210_();
        // Gravity of 0.08 per tick is added to vertical motion only when m_20069_() is false.
        if (!anchor.m_20069_()) {
            anchor.m_20256_(anchor.m_20184_()
                    .m_82520_(0.0D, -GRAVITY, 0.0D));
        }
        anchor.m_6478_(MoverType.SELF, anchor.m_20184_());
        // Damping is applied after the move: a factor of 0.7 on every axis when m_20096_() is
        // true, otherwise 0.95 horizontally with no vertical damping. A horizontal speed of 1.0
        // becomes 0.7 or 0.95.
        if (anchor.m_20096_()) {
            anchor.m_20256_(anchor.m_20184_()
                    .m_82542_(0.7D, 0.7D, 0.7D));
        } else {
            anchor.m_20256_(anchor.m_20184_()
                    .m_82542_(0.95D, 1.0D, 0.95D));
        }
        // The passenger gets the same suppression as a held entity, applied after the anchor has
        // moved.
        tickSuppression(passenger);
    }

    public static void clearAll() {
        SUPPRESSED.clear();
    }
}
