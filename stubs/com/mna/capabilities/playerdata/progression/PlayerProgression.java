// Stand-in for the magic mod's PlayerProgression (that mod can't be had here): only what this mod uses.
package com.mna.capabilities.playerdata.progression;

import com.mna.api.capabilities.IPlayerProgression;
import com.mna.api.faction.IFaction;
import javax.annotation.Nullable;
import net.minecraft.world.entity.player.Player;

public class PlayerProgression implements IPlayerProgression {
    private int tier = 1;
    private IFaction alliedFaction;

    @Override public int getTier() { return tier; }
    @Override public void setTier(int tier, @Nullable Player player, boolean notifyTierRote) { this.tier = tier; }
    @Override @Nullable public IFaction getAlliedFaction() { return alliedFaction; }
    @Override public void setAlliedFaction(@Nullable IFaction faction, @Nullable Player player) { this.alliedFaction = faction; }
}
