// Stand-in for the magic mod's PlayerProgressionProvider (that mod can't be had here): only what this mod uses.
package com.mna.capabilities.playerdata.progression;

import com.mna.api.capabilities.IPlayerProgression;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;

public class PlayerProgressionProvider {
    public static final Capability<IPlayerProgression> PROGRESSION =
            new Capability<>("mna:player_progression", owner -> owner instanceof Player ? new PlayerProgression() : null);
}
