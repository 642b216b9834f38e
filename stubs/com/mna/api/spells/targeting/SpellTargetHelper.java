// Stand-in for the magic mod's SpellTargetHelper (that mod can't be had here): only what this mod uses.
package com.mna.api.spells.targeting;

import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SpellTargetHelper {
    private SpellTargetHelper() {}

    /**
     * Traces from origin along forward for range blocks: the nearest entity inside the search box
     * that passes the filter and whose box the ray crosses before any block, else the block hit.
     */
    public static HitResult rayTrace(@Nullable Entity caster, Level level, Vec3 origin, Vec3 forward, boolean includeEntities,
            boolean includeFluids, ClipContext.Block blockMode, Predicate<Entity> filter, AABB searchBox, double range) {
        Vec3 end = origin.m_82549_(forward.m_82541_().m_82490_(range));
        HitResult blockHit = level.m_45547_(new ClipContext(origin, end, blockMode,
                ClipContext.Fluid.NONE, caster));
        if (!includeEntities) return blockHit;
        double best = blockHit == null ? range * range : blockHit.m_82450_().m_82557_(origin);
        EntityHitResult entityHit = null;
        for (Entity entity : level.m_6443_(Entity.class, searchBox, e -> e != caster && filter.test(e))) {
            var crossing = entity.m_20191_().m_82371_(origin, end);
            if (crossing.isEmpty()) continue;
            double distance = crossing.get().m_82557_(origin);
            if (distance < best) {
                best = distance;
                entityHit = new EntityHitResult(entity, crossing.get());
            }
        }
        return entityHit != null ? entityHit : blockHit;
    }
}
