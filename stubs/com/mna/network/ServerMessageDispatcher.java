// Stand-in for the magic mod's ServerMessageDispatcher (that mod can't be had here): only what this mod uses.
package com.mna.network;

import com.mna.api.particles.MAParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Sends particle spawns to the clients near a point; particles do nothing here. */
public final class ServerMessageDispatcher {
    private ServerMessageDispatcher() {}

    public static void sendParticleSpawn(double x, double y, double z, double vx, double vy, double vz, int color, float radius,
            ResourceKey<Level> dimension, MAParticleType particle) {
    }
}
