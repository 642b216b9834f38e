/*
 * Exercises the wisdom-slot curio handling and the tooltip listener through the game's own entry
 * points. Stones are looked up by id in the item registry and written into slot 0 of the player's
 * "wisdom" curio handler, and the shield level is read back after each write. The tooltip case
 * posts an ItemTooltipEvent and searches the lines the listeners add.
 */
package com.belbevan.mia.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.MIAEffectRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** Wisdom stones worn in the "wisdom" curio slot grant a runic shield that follows the stone worn. */
class MagiChemWisdomStoneEffectsTest {

    /**
     * Builds a one-item stack from a magichem-namespace id, so the named items must be registered
     * before a test calls this.
     */
    static ItemStack stone(String name) {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("magichem", name)));
    }

    /**
     * Writes over slot 0 instead of adding, so each call replaces the stone worn before, and an
     * empty stack acts as taking it off. If the player has no curios inventory or no wisdom
     * handler, nothing happens and the later assertions fail instead.
     */
    static void wear(ServerPlayer player, ItemStack stack) {
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> curios.getStacksHandler("wisdom")
                .ifPresent(handler -> handler.getStacks().setStackInSlot(0, stack)));
    }

    @Test
    void runicShieldFollowsTheWornStoneAndEndsWhenItIsRemoved() {
        ServerPlayer player = TestWorld.newPlayer("wisdom_wearer");

        wear(player, stone("wisdom_stone_albedo"));
        assertEquals(3, player.m_21124_(MIAEffectRegistry.RUNIC_SHIELD.get()).m_19564_());
        // Albedo reads back 3 and nigredo 1, so a second stone replaces the level in place rather
        // than keeping the higher one.
        wear(player, stone("wisdom_stone_nigredo"));
        assertEquals(1, player.m_21124_(MIAEffectRegistry.RUNIC_SHIELD.get()).m_19564_());
        wear(player, ItemStack.f_41583_);
        assertFalse(player.m_21023_(MIAEffectRegistry.RUNIC_SHIELD.get()));
    }

    @Test
    void stonesGetATooltipLine() {
        TestWorld.boot();
        List<Component> tooltip = new ArrayList<>();
        // The player argument is null, so the listener has to build its line from the stack alone.
        // The check accepts either the resolved text or the raw translation key, because the key
        // may not resolve in a test environment.
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stone("philosophers_stone"), null, tooltip));
        assertTrue(tooltip.stream().anyMatch(line -> line.getString().contains("philosophers_stone")
                || line.toString().contains("tooltip.mia.magichem.philosophers_stone")), tooltip.toString());
    }
}
