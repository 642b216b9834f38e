package com.belbevan.mia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.gui.GobletMenu;
import com.belbevan.mia.puzzlebox.PuzzleBoxMenu;
import com.belbevan.mia.puzzlebox.PuzzleBoxPlayerData;
import com.belbevan.mia.puzzlebox.PuzzleBoxProcess;
import com.belbevan.mia.recipe.ShippedData;
import com.belbevan.mia.registry.ItemRegistry;
import com.belbevan.mia.registry.MenuRegistry;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

/** The mod's menus, opened on the server by their items and rebuilt on the client through their registered MenuType. */
class MenusTest {

    static AbstractContainerMenu clientMenu() {
        return Minecraft.m_91087_().f_91074_.f_36096_;
    }

    @Test
    void puzzleBoxRightClickOpensItsMenuWithTheRevealedAnalyses() {
        ServerPlayer player = TestWorld.newPlayer("puzzler");
        ResourceLocation puzzle = new ResourceLocation("minecraft", "heart_of_the_sea");
        PuzzleBoxPlayerData.assign(player, PuzzleBoxProcess.sublimation, puzzle);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ShippedData.item("magichem", "fractalline_puzzle_box")));

        assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)));

        PuzzleBoxMenu server = assertInstanceOf(PuzzleBoxMenu.class, player.f_36096_);
        PuzzleBoxMenu client = assertInstanceOf(PuzzleBoxMenu.class, clientMenu());
        assertSame(MenuRegistry.PUZZLE_BOX_MENU.get(), client.m_6772_());
        for (PuzzleBoxMenu menu : new PuzzleBoxMenu[] {server, client}) {
            assertEquals(puzzle, menu.analysis(PuzzleBoxProcess.sublimation).puzzle());
            assertFalse(menu.analysis(PuzzleBoxProcess.coloration).revealed());
            assertEquals(PuzzleBoxPlayerData.unlockedSlots(player), menu.unlockedSlots());
        }
        // Nine relic nodes, then the 36 inventory slots.
        assertEquals(45, client.f_38839_.size());
    }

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
        assertEquals(2, server.m_38853_(0).m_7993_().m_41613_());
        assertTrue(client.m_38853_(0).m_7993_().m_41619_());
        assertFalse(server.m_38853_(0).m_5857_(new ItemStack(ItemRegistry.GOBLET.get())));
        assertEquals(16, server.m_38853_(0).m_6641_());

        server.m_38853_(0).m_5852_(new ItemStack(ItemRegistry.CRIMSON_DROPLET.get(), 5));
        server.m_6877_(player);
        assertEquals(5, GobletItem.getDropletCount(goblet));

        // A goblet holding blood does not open the menu.
        GobletItem.setBlood(goblet, 250);
        player.f_36096_ = player.f_36095_;
        goblet.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.OFF_HAND);
        assertSame(player.f_36095_, player.f_36096_);
    }
}
