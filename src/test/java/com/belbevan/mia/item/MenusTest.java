/*
 * Opens the mod's two item menus the way play does: a right-click event for the puzzle box, and
 * the item's use method for the goblet. Each test then checks the server menu on the player and
 * the client menu rebuilt through the registered MenuType. The puzzle box test also runs the
 * unlock command and claims a pending analysis. The goblet test edits the droplet slot and closes
 * the menu so the count is written back to the stack.
 */
package com.belbevan.mia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.gui.GobletMenu;
import com.belbevan.mia.puzzlebox.PuzzleBoxAccess;
import com.belbevan.mia.puzzlebox.PuzzleBoxClaims;
import com.belbevan.mia.puzzlebox.PuzzleBoxMenu;
import com.belbevan.mia.puzzlebox.PuzzleBoxPlayerData;
import com.belbevan.mia.puzzlebox.PuzzleBoxProcess;
import com.belbevan.mia.registry.ItemRegistry;
import com.belbevan.mia.registry.MenuRegistry;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;

import launcher.Launcher;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

/** The mod's menus, opened on the server by their items and rebuilt on the client through their registered MenuType. */
class MenusTest {

    static AbstractContainerMenu clientMenu() {
        return Minecraft.m_91087_().f_91074_.f_36096_;
    }

    @Test
    void puzzleBoxRightClickClaimsPendingAnalysesAndOpensItsMenuWithThem() {
        ServerPlayer player = TestWorld.newPlayer("puzzler");
        Launcher launcher = TestWorld.boot();
        // Runs the unlock command as the player at permission level 4; this is what makes
        // unlockedSlots read 1 below.
        launcher.server.m_129892_().m_230957_(new CommandSourceStack(launcher.server, launcher.level, player, 4), "mia puzzle_box unlock coloration");
        ItemStack box = new ItemStack(PuzzleBoxAccess.puzzleBoxItem());
        CompoundTag pending = new CompoundTag();
        pending.m_128379_(PuzzleBoxProcess.manaweaving.key(), true);
        // Marks the manaweaving analysis as pending on the box's tag, under the key
        // PuzzleBoxClaims defines.
        box.m_41784_().m_128365_(PuzzleBoxClaims.PENDING_ANALYSES, pending);
        player.m_21008_(InteractionHand.MAIN_HAND, box);

        // Forge's post returns whether a listener canceled the event, so true here means the box
        // handler took the click.
        assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)));

        // Claiming removes the pending tag from the box and reveals the analysis in the player's
        // data.
        assertFalse(box.m_41782_() && box.m_41783_().m_128441_(PuzzleBoxClaims.PENDING_ANALYSES));
        assertTrue(PuzzleBoxPlayerData.analysis(player, PuzzleBoxProcess.manaweaving).revealed());
        PuzzleBoxMenu server = assertInstanceOf(PuzzleBoxMenu.class, player.f_36096_);
        PuzzleBoxMenu client = assertInstanceOf(PuzzleBoxMenu.class, clientMenu());
        assertSame(MenuRegistry.PUZZLE_BOX_MENU.get(), client.m_6772_());
        // Both menus must agree with the player data for every process and show one unlocked slot.
        for (PuzzleBoxMenu menu : new PuzzleBoxMenu[] {server, client}) {
            for (PuzzleBoxProcess process : PuzzleBoxProcess.values())
                assertEquals(PuzzleBoxPlayerData.analysis(player, process), menu.analysis(process), process.key());
            assertEquals(1, menu.unlockedSlots());
        }
        // Nine relic nodes, then the 36 inventory slots.
        assertEquals(45, client.f_38839_.size());
        // Any other item is left to its normal use.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42590_));
        assertFalse(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)));
    }

    /**
     * With the M&A modifier flag set on the player's magic capability, using the goblet from the
     * off hand opens the droplet menu.
     */
    @Test
    void gobletWithTheModifierHeldOpensItsDropletMenuAndClosingWritesTheCountBack() {
        ServerPlayer player = TestWorld.newPlayer("goblet_filler");
        player.getCapability(PlayerMagicProvider.MAGIC).orElseThrow(AssertionError::new).setModifierPressed(true);
        ItemStack goblet = new ItemStack(ItemRegistry.GOBLET.get());
        GobletItem.setDropletCount(goblet, 2);
        player.m_21008_(InteractionHand.OFF_HAND, goblet);

        goblet.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.OFF_HAND);

        GobletMenu server = assertInstanceOf(GobletMenu.class, player.f_36096_);
        GobletMenu client = assertInstanceOf(GobletMenu.class, clientMenu());
        assertSame(MenuRegistry.GOBLET_MENU.get(), client.m_6772_());
        // The server slot shows the two stored droplets as a stack while the client copy's slot is
        // empty. The slot refuses a goblet, and m_6641_ reports 16.
        assertEquals(2, server.m_38853_(0).m_7993_().m_41613_());
        assertTrue(client.m_38853_(0).m_7993_().m_41619_());
        assertFalse(server.m_38853_(0).m_5857_(new ItemStack(ItemRegistry.GOBLET.get())));
        assertEquals(16, server.m_38853_(0).m_6641_());

        // Putting five droplets in and calling m_6877_ on the server menu stores 5 on the off-hand
        // goblet.
        server.m_38853_(0).m_5852_(new ItemStack(ItemRegistry.CRIMSON_DROPLET.get(), 5));
        server.m_6877_(player);
        assertEquals(5, GobletItem.getDropletCount(goblet));

        // A goblet holding blood does not open the menu.
        GobletItem.setBlood(goblet, 250);
        // Resetting f_36096_ to f_36095_ first means any menu opened by the next use would show up
        // as a change.
        player.f_36096_ = player.f_36095_;
        goblet.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.OFF_HAND);
        assertSame(player.f_36095_, player.f_36096_);
    }
}
