// Stand-in for Forge's FMLEnvironment (the game can't be had here): one process plays both sides, as a client.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
