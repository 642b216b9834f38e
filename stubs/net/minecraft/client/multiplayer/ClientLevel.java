// Stand-in for Minecraft's ClientLevel (the game can't be had here): only what this mod uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** The client's level: a Level whose entities are those the host adds. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(true, dimension);
    }

    public Iterable<Entity> m_104735_() {
        return all();
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : all()) {
            if (entity instanceof AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** The particles added on this client (plumbing for hosts and tests), as the particle engine would receive them. */
    public final List<net.minecraft.core.particles.ParticleOptions> addedParticles = new ArrayList<>();

    /** addParticle: kept in addedParticles; nothing is drawn here. */
    @Override
    public void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        addedParticles.add(particle);
    }

    /** playLocalSound: no audio here. */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                        float pitch, boolean distanceDelay) {
    }

    private List<Entity> all() {
        double far = Double.MAX_VALUE;
        return new ArrayList<>(m_6443_(Entity.class, new AABB(-far, -far, -far, far, far, far), entity -> true));
    }
}
