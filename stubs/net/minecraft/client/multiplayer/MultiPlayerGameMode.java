// Stand-in for Minecraft's MultiPlayerGameMode (the game can't be had here): only what this mod uses.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class MultiPlayerGameMode {
    /**
     * handleInventoryButtonClick: one process plays both sides, so the click is handed at once to
     * the open menu of the player on the server side, as the server would on receiving it.
     */
    public void m_105208_(int containerId, int buttonId) {
        ServerPlayer player = NetworkEvent.Context.clientPlayer;
        if (player != null && player.f_36096_ != null && player.f_36096_.f_38840_ == containerId) {
            player.f_36096_.m_6366_(player, buttonId);
        }
    }
}
