/*
 * Links teleport spells from the irons_spellbooks mod to Thundering Symphony. When that mod is
 * loaded, a lowest-priority listener for its teleport event class is registered by reflection.
 * Each teleport by a ServerPlayer with an active Symphony, using one of three supported spell ids,
 * is then queued with ThunderingSymphonyService for a later position check. All access to that
 * mod's types goes through reflection.
 */
package com.belbevan.mia.spell.fey;

import com.belbevan.mia.MnAIntegratedAdventures;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

public final class ThunderingSymphonyCompat {
    private static final Set<String> SUPPORTED = Set.of(
            "irons_spellbooks:frost_step",
            "irons_spellbooks:blood_step",
            "irons_spellbooks:teleport");

    private static boolean registered;

    private ThunderingSymphonyCompat() {}

    public static void registerOptionalListeners() {
        if (registered) return;
        // Set before the mod check, so every later call returns at once even if the mod is absent
        // or registration failed.
        registered = true;
        if (!ModList.get().isLoaded("irons_spellbooks")) return;
        try {
            // Passing false loads the class without running its static initialisers.
            Class<?> raw = Class.forName(
                    "io.redspace.ironsspellbooks.api.events.SpellTeleportEvent", false,
                    ThunderingSymphonyCompat.class.getClassLoader());
            if (!Event.class.isAssignableFrom(raw)) return;
            @SuppressWarnings("unchecked")
            Class<Event> type = (Class<Event>) raw;
            Consumer<Event> listener = ThunderingSymphonyCompat::onTeleport;
            // Cancelled teleport events are not delivered, since receiveCancelled is false.
            MinecraftForge.EVENT_BUS.addListener(
                    EventPriority.LOWEST, false, type, listener);
        } catch (ReflectiveOperationException exception) {
            MnAIntegratedAdventures.LOGGER.warn(
                    "Unable to register Symphony ISS teleport hook", exception);
        }
    }

    private static void onTeleport(Event event) {
        try {
            Object entity = event.getClass().getMethod("getEntity").invoke(event);
            if (!(entity instanceof ServerPlayer player)
                    || !ThunderingSymphonyService.hasActive(player)) return;
            Object spell = event.getClass().getMethod("getSpell").invoke(event);
            String id = (String) spell.getClass()
                    .getMethod("getSpellId").invoke(spell);
            if (!SUPPORTED.contains(id)) return;
            double x = number(event, "getTargetX");
            double y = number(event, "getTargetY");
            double z = number(event, "getTargetZ");
            // The player's position at the moment the event is handled becomes the departure,
            // which is later compared with where the player ends up.
            ThunderingSymphonyService.queueVerification(
                    player, id, player.m_20182_(), new Vec3(x, y, z));
        } catch (ReflectiveOperationException exception) {
            MnAIntegratedAdventures.LOGGER.warn(
                    "Unable to inspect ISS teleport for Symphony", exception);
        }
    }

    private static double number(Event event, String method)
            throws ReflectiveOperationException {
        return ((Number) event.getClass().getMethod(method).invoke(event)).doubleValue();
    }
}
