// Stand-in for the magic mod's WorldMagicProvider (that mod can't be had here): only what this mod uses.
package com.mna.capabilities.worlddata;

import com.mna.api.capabilities.IWorldMagic;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;

public class WorldMagicProvider {
    public static final Capability<IWorldMagic> MAGIC =
            new Capability<>("mna:world_magic", owner -> owner instanceof Level ? new WorldMagic() : null);
}
