// Stand-in for the magic mod's PlayerMagicProvider (that mod can't be had here): only what this mod uses.
package com.mna.capabilities.playerdata.magic;

import com.mna.api.capabilities.IPlayerMagic;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;

public class PlayerMagicProvider {
    public static final Capability<IPlayerMagic> MAGIC =
            new Capability<>("mna:player_magic", owner -> owner instanceof Player ? new PlayerMagic() : null);
}
