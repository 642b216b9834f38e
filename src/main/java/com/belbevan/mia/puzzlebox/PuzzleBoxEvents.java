/*
 * Forge event hooks for the puzzle box. Right-clicking one opens its screen through
 * PuzzleBoxScreens. Player clones and logins copy and sync the stored puzzle-box data.
 */
package com.belbevan.mia.puzzlebox;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PuzzleBoxEvents {
    private PuzzleBoxEvents() {}

    @SubscribeEvent public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!PuzzleBoxAccess.isPuzzleBox(event.getItemStack())) return;
        // Where the level test is true, the use is always cancelled as a success without opening
        // anything, so the item's own use does not run there.
        if (event.getEntity().m_9236_().m_5776_()) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true); return;
        }
        // For a server player, the event is cancelled only when PuzzleBoxScreens.open reports
        // success; otherwise the use proceeds.
        if (event.getEntity() instanceof ServerPlayer player && PuzzleBoxScreens.open(player, event.getItemStack())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent public static void onClone(PlayerEvent.Clone event) {
        PuzzleBoxPlayerData.copy(event.getOriginal(), event.getEntity());
        PuzzleBoxRuntimeData.copy(event.getOriginal(), event.getEntity());
        // Syncing after both copies sends the data just copied from the original player.
        if (event.getEntity() instanceof ServerPlayer player) PuzzleBoxPlayerData.sync(player);
    }

    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) PuzzleBoxPlayerData.sync(player);
    }
}
