/*
 * Cancels teleports and dimension travel for any entity that
 * EntitySuppressionService.isTeleportSuppressed reports as suppressed.
 */
package com.belbevan.mia.combat;

import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EntitySuppressionEvents {
    private EntitySuppressionEvents() {
    }

    /**
     * HIGHEST priority makes this check run before lower-priority listeners on the same event, and
     * both handlers cancel under the same test.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTeleport(EntityTeleportEvent event) {
        if (EntitySuppressionService.isTeleportSuppressed(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDimensionTravel(EntityTravelToDimensionEvent event) {
        if (EntitySuppressionService.isTeleportSuppressed(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
