/*
 * Keeps one storm visual per caster from server storm-state packets. At the end of each client
 * tick, it spawns storm field particles around every stored caster it finds in the current level.
 * Both the packet handler and the tick clear the map when the client level object changes, so
 * storms never carry over between levels.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.network.StormStateS2CPacket;
import com.belbevan.mia.spell.offfield.OffFieldCastService;
import com.belbevan.mia.spell.offfield.OffFieldParticles;
import com.mna.spells.crafting.SpellRecipe;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side off-field particle effects.
 */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class OffFieldParticleClient {
    private static final Map<UUID, StormVisual> STORMS = new ConcurrentHashMap<>();
    private static ClientLevel activeLevel;

    private OffFieldParticleClient() {
    }

    public static void updateStorm(StormStateS2CPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A level change drops the old level's storms before this one is stored.
        if (minecraft.f_91073_ != activeLevel) {
            STORMS.clear();
            activeLevel = minecraft.f_91073_;
        }
        // Only the local player's own storm state is mirrored into OffFieldCastService.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(packet.casterId())) {
            OffFieldCastService.setClientStormActive(packet.active());
        }
        if (!packet.active()) {
            STORMS.remove(packet.casterId());
            return;
        }

        SpellRecipe recipe = SpellRecipe.fromNBT(packet.spell());
        // An invalid spell is ignored without removing the caster's earlier entry, which keeps
        // drawing.
        if (!recipe.isValid()) {
            return;
        }
        STORMS.put(packet.casterId(),
                new StormVisual(recipe, Math.max(0.0F, packet.width()), Math.max(0.0F, packet.height())));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level != activeLevel) {
            STORMS.clear();
            activeLevel = level;
        }
        // When there is no level, or when the flag checked on Minecraft is set, nothing spawns,
        // but stored storms remain.
        if (level == null || minecraft.m_91104_()) {
            return;
        }

        for (Map.Entry<UUID, StormVisual> entry : STORMS.entrySet()) {
            Player caster = level.m_46003_(entry.getKey());
            // Casters absent from the level, or failing the check on the entity, are skipped
            // rather than removed, so their storm resumes if they reappear. Only an inactive
            // packet or a level change drops an entry.
            if (caster == null || !caster.m_6084_()) {
                continue;
            }
            StormVisual visual = entry.getValue();
            OffFieldParticles.spawnStormField(level, caster, visual.recipe(), visual.width(), visual.height());
        }
    }

    private record StormVisual(SpellRecipe recipe, float width, float height) {
    }
}
