/*
 * Sends server-bound messages through PacketRegistry.CHANNEL as a chosen ServerPlayer and checks
 * what the server did to that player: its open f_36096_ menu, its codex stack or its Firmament
 * field. sendAs puts the sender into the static NetworkEvent.Context.clientPlayer for the length
 * of one send, so each test can act as its own fresh player from TestWorld.newPlayer. The
 * Firmament test works the other way round. It posts a client key event on the Forge bus and lets
 * the client side decide whether to send the close message, using the booted world's player paired
 * with the client's LocalPlayer.
 */
package com.belbevan.mia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.gui.CodexSummonMenu;
import com.belbevan.mia.item.CodexSummonItem;
import com.belbevan.mia.puzzlebox.PuzzleBoxAccess;
import com.belbevan.mia.puzzlebox.PuzzleBoxMenu;
import com.belbevan.mia.recipe.ShippedData;
import com.belbevan.mia.recipe.SummonEntryRecipe;
import com.belbevan.mia.registry.ItemRegistry;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.council.FirmamentLinkageService;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import com.mna.Registries;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** The server-bound messages, sent through the mod's channel by the one client, act for their sender. */
class ServerBoundPacketsTest {

    /** Sends as the client would, with the given player as the client's own player (restored afterwards). */
    private static void sendAs(ServerPlayer sender, Object message) {
        // The previous sender is kept so that any send made after this one still sees whoever was
        // set before this call.
        ServerPlayer previous = NetworkEvent.Context.clientPlayer;
        NetworkEvent.Context.clientPlayer = sender;
        try {
            // The server side takes its sender from clientPlayer while this call runs, so the swap
            // must be in place before sending.
            PacketRegistry.CHANNEL.sendToServer(message);
        } finally {
            // Restoring in finally keeps a failing send from leaving this test's player as the
            // sender for every later message.
            NetworkEvent.Context.clientPlayer = previous;
        }
    }

    @Test
    void openPuzzleBoxOpensTheCarriedBoxOrSaysThereIsNone() {
        ServerPlayer player = TestWorld.newPlayer("T5Box");
        // The fresh player carries nothing yet, so this first send must answer with the no_box
        // feedback key and leave f_36096_ as something other than a PuzzleBoxMenu.
        sendAs(player, new OpenPuzzleBoxC2SPacket());
        assertTrue(player.sentMessages.contains(Component.m_237115_("feedback.mia.puzzle_box.no_box")));
        assertFalse(player.f_36096_ instanceof PuzzleBoxMenu);

        // After the m_36054_ call places a puzzle box stack on m_150109_, the same empty message
        // is expected to open the menu instead of sending feedback.
        player.m_150109_().m_36054_(new ItemStack(PuzzleBoxAccess.puzzleBoxItem()));
        sendAs(player, new OpenPuzzleBoxC2SPacket());
        assertInstanceOf(PuzzleBoxMenu.class, player.f_36096_);
    }

    @Test
    void selectSummonStoresAKnownRecipeOnTheOpenCodex() {
        ServerPlayer player = TestWorld.newPlayer("T5Codex");
        ItemStack codex = new ItemStack(ItemRegistry.CODEX_SUMMON.get());
        player.m_21008_(InteractionHand.MAIN_HAND, codex);
        // Calling m_7203_ on the codex in the main hand is what leaves a CodexSummonMenu in
        // f_36096_; the select message acts on that open menu, so this step must come first.
        codex.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        CodexSummonMenu menu = assertInstanceOf(CodexSummonMenu.class, player.f_36096_);
        ResourceLocation id = new ResourceLocation("mia", "summon_entry/t5");
        ResourceLocation wise = new ResourceLocation("mia", "summon_entry/t5_wise");

        // The two recipes passed after the lambda are known only while it runs, so every send and
        // check that relies on them sits inside it.
        ShippedData.withRecipes(player.m_9236_(), () -> {
            // This id matches neither recipe passed in, so it must not set a selection.
            sendAs(player, new SelectSummonC2SPacket(new ResourceLocation("mia", "summon_entry/t5_missing")));
            // The wise recipe differs from id only in its third constructor argument, 4 against 0,
            // which the assertion message ties to wisdom this fresh player lacks.
            sendAs(player, new SelectSummonC2SPacket(wise));
            assertNull(menu.getNbtSelectedSummon(), "unknown recipe and unmet wisdom select nothing");

            sendAs(player, new SelectSummonC2SPacket(id));
            // A successful select writes the id both to the open menu and to the codex ItemStack
            // held in the hand, so it is checked on both.
            assertEquals(id, menu.getNbtSelectedSummon());
            assertEquals(id, CodexSummonItem.getSelectedSummon(codex));
            // With the codex gone from the hand, the menu is no longer valid.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            assertFalse(menu.m_6875_(player));
        }, new SummonEntryRecipe(id, EntityType.f_20532_, 0, 1, NonNullList.m_122779_()),
                new SummonEntryRecipe(wise, EntityType.f_20532_, 4, 1, NonNullList.m_122779_()));
    }

    /**
     * The use key, pressed by the client's own player while its field is open and the Firmament container is
     * ready, sends the close message; the server closes that player's field.
     */
    @Test
    void firmamentCloseFromTheUseKeyClosesTheOpenField() {
        ServerPlayer dev = TestWorld.boot().player;
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // Hand contents, and below them the client clock, are saved so the finally block can hand
        // the shared booted players back unchanged to later tests.
        ItemStack devMain = dev.m_21205_(), devOff = dev.m_21206_(), localMain = local.m_21205_();
        SpellRecipe recipe = new SpellRecipe();
        recipe.setShape(Registries.Shape.get().getValue(SpellRegistry.FIRMAMENT_LINKAGE));
        recipe.addComponent(Registries.SpellEffect.get().getValue(SpellRegistry.WIND_BLADE));
        ItemStack spell = recipe.createAsSpell();
        long clientTime = Minecraft.m_91087_().f_91073_.m_46467_();
        try {
            dev.m_21008_(InteractionHand.MAIN_HAND, spell);
            // The off-hand magichem sunburn stack is the reagent the cast consumes; the null check
            // on Illumination.from after the cast proves it was used up.
            dev.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("magichem", "sunburn"))));
            // The key event is a client input event handled against LocalPlayer, not dev, so the
            // local player needs a spell stack in its main hand too.
            local.m_21008_(InteractionHand.MAIN_HAND, spell.m_41777_());
            SpellCaster.PlayerCast(spell, dev, InteractionHand.MAIN_HAND, dev.m_146892_(), dev.m_20154_(), dev.m_9236_(), false, false);
            assertTrue(FirmamentLinkageService.hasActive(dev), "the cast opens the field");
            // The field state reaches the LocalPlayer without any tick in between, so the
            // client-side check has an open field to act on.
            assertTrue(FirmamentLinkageService.hasActive(local), "the client learns of its own field");
            assertNull(FirmamentLinkageService.Illumination.from(dev.m_21206_()), "the reagent is spent");

            // While the container cools down, the use key does not close the field.
            InputEvent.InteractionKeyMappingTriggered early = new InputEvent.InteractionKeyMappingTriggered(true, InteractionHand.MAIN_HAND);
            // This press comes right after the cast, inside the container's cool-down, so nothing
            // is sent and the field on dev must stay open.
            MinecraftForge.EVENT_BUS.post(early);
            assertTrue(FirmamentLinkageService.hasActive(dev));
            // 25 server ticks carry the world past the cool-down; the close that is expected
            // afterwards shows that 25 is enough.
            TestWorld.tick(25);
            // The client's clock moves on with the ticks (the launcher does not tick the client level).
            Minecraft.m_91087_().f_91073_.setGameTime(dev.m_9236_().m_46467_());
            local.m_21008_(InteractionHand.MAIN_HAND, spell.m_41777_());

            InputEvent.InteractionKeyMappingTriggered use = new InputEvent.InteractionKeyMappingTriggered(true, InteractionHand.MAIN_HAND);
            MinecraftForge.EVENT_BUS.post(use);
            // The client handler cancels the key event when it sends the close, so the press is
            // taken by the close rather than acting as an ordinary use.
            assertTrue(use.isCanceled(), "the use is taken by the close");
            // The message is sent and handled within the post call, so the server field is already
            // closed here and the client has heard of it too.
            assertFalse(FirmamentLinkageService.hasActive(dev), "the server closed the field");
            assertFalse(FirmamentLinkageService.hasActive(local));
        } finally {
            dev.m_21008_(InteractionHand.MAIN_HAND, devMain);
            dev.m_21008_(InteractionHand.OFF_HAND, devOff);
            local.m_21008_(InteractionHand.MAIN_HAND, localMain);
            // The client level's game time goes back to its saved value, undoing the setGameTime
            // call made for the tick wait.
            Minecraft.m_91087_().f_91073_.setGameTime(clientTime);
        }
    }
}
