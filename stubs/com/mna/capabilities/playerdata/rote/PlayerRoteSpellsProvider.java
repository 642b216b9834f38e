// Stand-in for the magic mod's PlayerRoteSpellsProvider (that mod can't be had here): only what this mod uses.
package com.mna.capabilities.playerdata.rote;

import com.mna.api.capabilities.IPlayerRoteSpells;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;

public class PlayerRoteSpellsProvider {
    public static final Capability<IPlayerRoteSpells> ROTE =
            new Capability<>("mna:player_rote", owner -> owner instanceof Player ? new PlayerRoteSpells() : null);
}
