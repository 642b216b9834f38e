// Stand-in for the magic mod's PlayerRoteSpells (that mod can't be had here): only what this mod uses.
package com.mna.capabilities.playerdata.rote;

import com.mna.api.capabilities.IPlayerRoteSpells;
import com.mna.api.events.RoteProgressGainedEvent;
import com.mna.api.spells.base.ISpellComponent;
import java.util.HashMap;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

public class PlayerRoteSpells implements IPlayerRoteSpells {
    private final HashMap<ISpellComponent, Float> roteData = new HashMap<>();
    private final HashMap<ISpellComponent, Float> masteryData = new HashMap<>();

    @Override public HashMap<ISpellComponent, Float> getRoteData() { return roteData; }
    @Override public HashMap<ISpellComponent, Float> getMasteryData() { return masteryData; }
    @Override public float getRoteProgression(ISpellComponent component) { return roteData.getOrDefault(component, 0.0F); }
    @Override public float getMastery(ISpellComponent component) { return masteryData.getOrDefault(component, 0.0F); }

    private boolean dirty;

    @Override public void setDirty() { dirty = true; }
    @Override public boolean isDirty() { return dirty; }

    /** Adds rote progress (0..1) for a part after posting RoteProgressGainedEvent, which may change the amount. */
    public void addRoteXP(Player player, ISpellComponent component, float amount) {
        RoteProgressGainedEvent event = new RoteProgressGainedEvent(player, component, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        roteData.put(component, Math.min(1.0F, getRoteProgression(component) + event.getAmount()));
    }
}
