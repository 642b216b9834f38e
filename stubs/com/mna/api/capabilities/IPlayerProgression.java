// Stand-in for the magic mod's IPlayerProgression (that mod can't be had here): only what this mod uses.
package com.mna.api.capabilities;

import com.mna.api.faction.IFaction;
import javax.annotation.Nullable;
import net.minecraft.world.entity.player.Player;

public interface IPlayerProgression {
    int getTier();

    void setTier(int tier, @Nullable Player player, boolean notifyTierRote);

    @Nullable IFaction getAlliedFaction();

    void setAlliedFaction(@Nullable IFaction faction, @Nullable Player player);
}
