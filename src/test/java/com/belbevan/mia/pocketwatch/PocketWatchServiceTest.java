package com.belbevan.mia.pocketwatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.client.PocketWatchClientState;
import com.belbevan.mia.flesh.FleshOrgan;
import com.belbevan.mia.flesh.FleshSublimationState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** Pocket watch: a respawn sends the player's snapshot to the client, and an unchanged one is not resent. */
class PocketWatchServiceTest {

    @Test
    void respawnSendsTheSnapshotOnceUntilItChanges() {
        ServerPlayer player = TestWorld.boot().player; // the client's own player: the snapshot goes to it alone
        FleshSublimationState.install(player, FleshOrgan.LICH_MARROW);

        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));

        CompoundTag snapshot = PocketWatchClientState.snapshot();
        assertEquals(1, snapshot.m_128451_("schema"));
        assertEquals(FleshOrgan.LICH_MARROW.location().toString(),
                snapshot.m_128437_("organs", 10).m_128728_(0).m_128461_("id"));

        PocketWatchClientState.clear();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        assertTrue(PocketWatchClientState.snapshot().m_128456_());
    }
}
