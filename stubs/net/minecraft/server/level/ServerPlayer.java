// Stand-in for Minecraft's ServerPlayer (the game can't be had here): only what this mod uses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    /** Plumbing: every message this player was sent (system and client messages), in order. */
    public final List<Component> sentMessages = new ArrayList<>();
    public final MinecraftServer f_8924_;
    private final PlayerAdvancements advancements;
    @Nullable private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;

    public ServerPlayer(ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.f_8924_ = level.m_7654_();
        this.advancements = new PlayerAdvancements(this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    public PlayerAdvancements m_8960_() { return advancements; }

    @Nullable
    public BlockPos m_8961_() { return respawnPosition; }

    public ResourceKey<Level> m_8963_() { return respawnDimension; }

    /**
     * Ignores angle, forced and message, whereas the game keeps the angle and the forced flag, and
     * when message is true and the spawn changes, tells the player that their spawn was set.
     */
    public void m_9158_(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced, boolean message) {
        this.respawnDimension = dimension;
        this.respawnPosition = pos;
    }

    public SoundSource m_5720_() { return SoundSource.PLAYERS; }

    @Override
    public void m_213846_(Component message) { sentMessages.add(message); }

    @Override
    public void m_5661_(Component message, boolean actionBar) { sentMessages.add(message); }
}
