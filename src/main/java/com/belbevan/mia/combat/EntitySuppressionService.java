/*
 * Combines three checks into one teleport test: a living entity counts when frost freezes it, and
 * any entity counts when physical containment or firmament linkage suppresses it.
 */
package com.belbevan.mia.combat;

import com.belbevan.mia.spell.council.FirmamentLinkageService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class EntitySuppressionService {
    private EntitySuppressionService() {
    }

    public static boolean isTeleportSuppressed(Entity entity) {
        return (entity instanceof LivingEntity living && FrostStatusService.isEffectivelyFrozen(living))
                || PhysicalContainmentService.isSuppressed(entity)
                || FirmamentLinkageService.isEnderTeleportSuppressed(entity);
    }
}
