/*
 * Checks the goblet's use rules in one sequence on one player. It is first refused at noon, then
 * refused under a roof at midnight with a chat message, and finally starts under open sky but
 * breaks off once the player looks level for too long. The player stands far out at pitch -90
 * holding a goblet with two droplets. All steps share the sentMessages list, so their order is
 * what gives the final message count its meaning.
 */
package com.belbevan.mia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aranaira.magichem.registry.BlockRegistry;
import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.ItemRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** When the goblet's moon conversion may start and what ends it. */
class GobletRulesTest {

    /**
     * Moves game time forward only, to the next tick whose value modulo 24000 equals time. For now
     * = 30000 and time = 18000, floorMod(-12000, 24000) = 12000, so the level lands on 42000.
     */
    static void timeOfDay(ServerLevel level, long time) {
        long now = level.m_46467_();
        level.setGameTime(now + Math.floorMod(time - now, 24000L));
    }

    @Test
    void conversionNeedsTheMoonUpAnOpenSkyAndASteadyAim() {
        ServerPlayer player = TestWorld.newPlayer("moon_watcher");
        player.m_6034_(-9100.5D, 100.0D, -9100.5D);
        player.m_146926_(-90.0F);
        ServerLevel level = (ServerLevel) player.m_9236_();
        ItemStack goblet = new ItemStack(ItemRegistry.GOBLET.get());
        GobletItem.setDropletCount(goblet, 2);
        player.m_21008_(InteractionHand.MAIN_HAND, goblet);
        GobletItem item = (GobletItem) goblet.m_41720_();

        // At noon the moon is below the horizon: refused without a message.
        timeOfDay(level, 6000L);
        assertEquals(InteractionResult.FAIL, item.m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_());
        assertFalse(player.m_6117_());
        assertTrue(player.sentMessages.isEmpty());

        // At midnight a roof hides the moon.
        timeOfDay(level, 18000L);
        // floor(-9100.5) is -9101, so this block sits ten above the player's own column. Any
        // non-air block serves as the roof.
        BlockPos roof = new BlockPos(-9101, 110, -9101);
        level.m_7731_(roof, BlockRegistry.CENTRIFUGE.get().m_49966_(), 3);
        try {
            assertEquals(InteractionResult.FAIL, item.m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_());
        } finally {
            // Clearing the roof in finally keeps a failed assertion from leaving it over the
            // open-sky step.
            level.m_7731_(roof, Blocks.f_50016_.m_49966_(), 3);
        }
        assertEquals("message.mia.obscured_moon", player.sentMessages.get(0).getString());

        // Under an open sky it starts; looking away is forgiven for five ticks, the sixth ends it.
        item.m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertTrue(player.m_6117_());
        player.m_146926_(0.0F);
        for (int remaining = 60; remaining > 55; remaining--) item.m_5929_(level, player, goblet, remaining);
        assertTrue(player.m_6117_());
        // The call at 55 is the sixth level-pitch tick, and it ends the use.
        item.m_5929_(level, player, goblet, 55);
        assertFalse(player.m_6117_());
        // Breaking off converts nothing: the two droplets remain and no blood appears.
        assertEquals(2, GobletItem.getDropletCount(goblet));
        assertEquals(0, GobletItem.getBlood(goblet));
        // The only message is the one from the roofed attempt; neither the noon refusal nor the
        // break-off adds one.
        assertEquals(1, player.sentMessages.size());
    }
}
