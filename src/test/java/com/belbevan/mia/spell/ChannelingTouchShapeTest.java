/*
 * Casts a Channeling Touch spell carrying Scorching Ray at a mob two blocks ahead, then checks by
 * tick counts when hits land while the channel is held, and that none land after it is released.
 * Both tests use the ShapeCasts helpers and TestWorld ticking, and each ends the channel and
 * removes its target at the end.
 */
package com.belbevan.mia.spell;

import static com.belbevan.mia.spell.ShapeCasts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.SpellRegistry;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

/** Channeling Touch applies its components to what the caster touches while the channel is held. */
class ChannelingTouchShapeTest {

    @Test
    void channelingTouchPulsesTheSpellIntoTheMobWithinReachEveryTenTicks() {
        ServerPlayer player = caster("touch");
        Dummy target = mobAhead(player, 2.0);

        cast(player, recipe(SpellRegistry.CHANNELING_TOUCH, SpellRegistry.SCORCHING_RAY));
        player.m_6672_(InteractionHand.MAIN_HAND);
        // Nothing lands in the first 9 ticks, the first pulse has landed by tick 11, and a second
        // lands 10 ticks later.
        TestWorld.tick(9);
        assertEquals(target.m_21233_(), target.m_21223_());
        TestWorld.tick(2);
        float afterOne = target.m_21223_();
        assertTrue(afterOne < target.m_21233_());
        TestWorld.tick(10);
        assertTrue(target.m_21223_() < afterOne, "a second pulse");
        player.m_5810_();
        target.m_146870_();
    }

    @Test
    void channelingTouchStopsPulsingOnceTheChannelIsReleased() {
        ServerPlayer player = caster("touch_release");
        Dummy target = mobAhead(player, 2.0);
        cast(player, recipe(SpellRegistry.CHANNELING_TOUCH, SpellRegistry.SCORCHING_RAY));
        player.m_6672_(InteractionHand.MAIN_HAND);

        TestWorld.tick(3);
        player.m_5810_();
        // One tick after the release the channel is taken up again and held for 20 ticks, two
        // pulse periods, and no hit may land.
        TestWorld.tick(1);
        // Taking the channel up again does not revive the ended cast.
        player.m_6672_(InteractionHand.MAIN_HAND);
        TestWorld.tick(20);

        assertEquals(target.m_21233_(), target.m_21223_());
        player.m_5810_();
        target.m_146870_();
    }
}
