// Stand-in for Minecraft's ServerLevel (the game can't be had here): only what this mod uses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    /**
     * Stays at 0,0,0 with no setter, whereas the game reads the shared spawn from level data and
     * moves it through setDefaultSpawnPos.
     */
    private BlockPos sharedSpawnPos = new BlockPos(0, 0, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
    }

    @Override public MinecraftServer m_7654_() { return server; }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public BlockPos m_220360_() { return sharedSpawnPos; }

    @Nullable public Entity m_8791_(UUID id) {
        for (Entity e : allEntities()) if (!e.m_213877_() && e.m_20148_().equals(id)) return e;
        return null;
    }

    @Override public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof ServerPlayer p && !p.m_213877_()) out.add(p);
        return out;
    }

    /** Particles are only drawn by clients: nothing is sent, so no player receives any. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        return 0;
    }

    /**
     * Does nothing, whereas the game's broadcastEntityEvent sends the event byte to the players
     * tracking the entity.
     */
    public void m_7605_(Entity entity, byte event) {}
}
