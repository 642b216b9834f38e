// Stand-in for Minecraft's ProjectileUtil (the game can't be had here): only what this mod uses.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** getHitResultOnMoveVector: the first block or matching entity along this tick's motion. */
    public static HitResult m_278158_(Entity projectile, Predicate<Entity> filter) {
        Level level = projectile.m_9236_();
        Vec3 motion = projectile.m_20184_();
        Vec3 from = projectile.m_20182_();
        Vec3 to = from.m_82549_(motion);
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
        AABB area = projectile.m_20191_().m_82369_(motion).m_82400_(1.0);
        Entity best = null;
        Vec3 bestPoint = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity candidate : level.m_6443_(Entity.class, area, e -> e != projectile && filter.test(e))) {
            Optional<Vec3> point = candidate.m_20191_().m_82400_(0.3).m_82371_(from, to);
            if (point.isPresent()) {
                double distance = from.m_82557_(point.get());
                if (distance < bestDistance) {
                    best = candidate;
                    bestPoint = point.get();
                    bestDistance = distance;
                }
            }
        }
        return best != null ? new EntityHitResult(best, bestPoint) : hit;
    }
}
