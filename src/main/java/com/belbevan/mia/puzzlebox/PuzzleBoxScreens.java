/*
 * Opens the puzzle box screen on the server. open checks the config switch and that the stack is a
 * puzzle box, claims the box for the player, and opens the menu along with opening data written
 * for that player. openAccessible looks up the player's accessible box, or sends feedback when
 * there is none.
 */
package com.belbevan.mia.puzzlebox;

import com.belbevan.mia.config.MIACommonConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

public final class PuzzleBoxScreens {
    private PuzzleBoxScreens() {
    }

    public static boolean open(final ServerPlayer player, final ItemStack physicalBox) {
        if (!MIACommonConfig.PUZZLE_BOX_ENABLED.get() || !PuzzleBoxAccess.isPuzzleBox(physicalBox)) {
            return false;
        }

        // The claim is made before the screen opens, so the menu is shown for a box already
        // claimed by this player.
        PuzzleBoxClaims.claim(physicalBox, player);
        NetworkHooks.openScreen(player,
            new SimpleMenuProvider((id, inventory, ignored) -> PuzzleBoxMenu.server(id, inventory),
                Component.m_237115_("gui.mia.puzzle_box.title")),
            buffer -> PuzzleBoxMenu.writeOpeningData(buffer, player));
        return true;
    }

    public static boolean openAccessible(final ServerPlayer player) {
        ItemStack box = PuzzleBoxAccess.accessible(player);
        if (box.m_41619_()) {
            // The player gets a translated message, and false is returned so the caller knows
            // nothing was opened.
            player.m_213846_(Component.m_237115_("feedback.mia.puzzle_box.no_box"));
            return false;
        }
        return open(player, box);
    }
}
