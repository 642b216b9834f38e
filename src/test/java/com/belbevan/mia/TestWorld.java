package com.belbevan.mia;

import java.util.UUID;

import launcher.Launcher;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The booted mod, as the launcher starts it, and fresh players in its one level. */
public final class TestWorld {
    private TestWorld() {
    }

    public static Launcher boot() {
        return Launcher.boot();
    }

    /** A new player, logged in to the launcher's level as the game logs one in, so tests do not share one player's state. */
    public static ServerPlayer newPlayer(String name) {
        Launcher launcher = boot();
        ServerPlayer player = new ServerPlayer(launcher.level, UUID.randomUUID(), name);
        launcher.server.m_6846_().addPlayer(player);
        launcher.level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) boot().tick();
    }
}
