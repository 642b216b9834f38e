// Stand-in for the magic mod's WellspringRegistry (that mod can't be had here): only what this mod uses.
package com.mna.api.capabilities;

import com.mna.api.affinity.Affinity;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Per-player wellspring (eldrin) generation multipliers by affinity; 0 when the player has none. */
public class WellspringRegistry {
    private final Map<UUID, Map<Affinity, Float>> multipliers = new HashMap<>();

    public float getEldrinGenerationMultiplierFor(UUID player, Level level, Affinity affinity) {
        Map<Affinity, Float> byAffinity = multipliers.get(player);
        return byAffinity == null ? 0.0F : byAffinity.getOrDefault(affinity, 0.0F);
    }

    public float getEldrinGenerationMultiplierFor(Player player, Affinity affinity) {
        return getEldrinGenerationMultiplierFor(player.m_20148_(), player.m_9236_(), affinity);
    }

    public void setEldrinGenerationMultiplier(UUID player, Affinity affinity, float multiplier) {
        multipliers.computeIfAbsent(player, k -> new HashMap<>()).put(affinity, multiplier);
    }
}
