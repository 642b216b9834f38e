/*
 * Casts the silver off-field shapes with SCORCHING_RAY. Skyfire locks the mob in sight and spawns
 * IdeaBurn entities that move onto it. Storm and Blade Mill are toggled fields that damage mobs
 * near the caster. A running field gives the caster MANA_STUNT, and that effect must be gone once
 * the field ends, whether by a repeat cast of Storm or Blade Mill or by a Skyfire cast with no
 * target. Each test switches its fields off or removes its dummies before returning.
 */
package com.belbevan.mia.spell;

import static com.belbevan.mia.spell.ShapeCasts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.offfield.IdeaBurn;
import com.mna.api.spells.attributes.Attribute;
import com.mna.effects.EffectInit;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The silver off-field shapes: Skyfire locks a target, Storm and Blade Mill are toggled fields around the caster. */
class OffFieldShapesTest {

    @Test
    void skyfireLocksTheTargetInSightAndRainsIdeaBurnsOnIt() {
        ServerPlayer player = caster("skyfire");
        Dummy target = mobAhead(player, 8.0);

        cast(player, with(recipe(SpellRegistry.SKYFIRE, SpellRegistry.SCORCHING_RAY), Attribute.HEIGHT, 5));
        TestWorld.tick(3);
        // The search radius is 40 blocks, and get(0) requires at least one burn to exist by tick
        // 3.
        IdeaBurn burn = near(player, IdeaBurn.class, 40).get(0);
        Vec3 at = burn.m_20182_();
        TestWorld.tick(1);
        // Between two consecutive ticks, the burn's m_20182_ position moves by 1.0 within 1.0E-6,
        // so a burn travels one block per tick.
        assertEquals(1.0, at.m_82554_(burn.m_20182_()), 1.0E-6, "a block a tick");
        TestWorld.tick(5);

        // Five ticks later the burn has hit the target, and that hit removes it.
        assertTrue(burn.m_213877_(), "the hit ends the burn");
        assertTrue(target.m_21223_() < target.m_21233_(), "burned");
        assertTrue(player.m_21023_(EffectInit.MANA_STUNT.get()), "casting is stunted while a field runs");
        IdeaBurn last = near(player, IdeaBurn.class, 40).get(0);
        target.m_146870_();
        // With the target removed so nothing ends the burn early, this waits until the burn's
        // 40-tick limit, counted from its f_19797_. It must still exist then and be removed two
        // ticks later. For example, if f_19797_ is 3, the wait is 37 ticks.
        TestWorld.tick(40 - last.f_19797_);
        assertFalse(last.m_213877_());
        TestWorld.tick(2);
        assertTrue(last.m_213877_(), "a burn that hits nothing ends after 40 ticks");
    }

    @Test
    void skyfireCastAtNothingEndsTheLock() {
        ServerPlayer player = caster("skyfire_miss");
        Dummy target = mobAhead(player, 8.0);
        cast(player, recipe(SpellRegistry.SKYFIRE, SpellRegistry.SCORCHING_RAY));
        TestWorld.tick(3);

        // The recast after m_146922_(180.0F) is the cast at nothing named in the test.
        player.m_146922_(180.0F);
        cast(player, recipe(SpellRegistry.SKYFIRE, SpellRegistry.SCORCHING_RAY));
        // Longer than a burn lives, so any burn left was spawned after the miss.
        TestWorld.tick(45);

        assertTrue(near(player, IdeaBurn.class, 40).isEmpty(), "no new burns");
        assertFalse(player.m_21023_(EffectInit.MANA_STUNT.get()));
        target.m_146870_();
    }

    @Test
    void stormStrikesMobsInsideItsBoxWithTheSpellEveryTenTicks() {
        ServerPlayer player = caster("storm");
        // Mobs placed 2 and 6 blocks ahead fall on either side of the field's box, which the
        // assertion message gives as 3 blocks wide.
        Dummy inside = mobAhead(player, 2.0);
        Dummy outside = mobAhead(player, 6.0);

        cast(player, recipe(SpellRegistry.STORM, SpellRegistry.SCORCHING_RAY));
        // Eleven ticks cover the first ten-tick pulse with one tick to spare.
        TestWorld.tick(11);

        assertTrue(inside.m_21223_() < inside.m_21233_(), "struck inside the 3-block width");
        assertEquals(outside.m_21233_(), outside.m_21223_());
        assertTrue(player.m_21023_(EffectInit.MANA_STUNT.get()));
        // Casting Storm again switches it off, so the field does not keep running into later
        // tests.
        cast(player, recipe(SpellRegistry.STORM, SpellRegistry.SCORCHING_RAY));
    }

    @Test
    void bladeMillGrindsMobsAroundTheCaster() {
        ServerPlayer player = caster("blade_mill");
        Dummy target = mobAhead(player, 2.0);

        cast(player, recipe(SpellRegistry.BLADE_MILL, SpellRegistry.SCORCHING_RAY));
        TestWorld.tick(4);

        assertTrue(target.m_21223_() < target.m_21233_());
        // The second cast switches Blade Mill off before the test ends.
        cast(player, recipe(SpellRegistry.BLADE_MILL, SpellRegistry.SCORCHING_RAY));
    }

    @Test
    void aSecondCastTurnsStormAndBladeMillOff() {
        ServerPlayer player = caster("fields_off");
        Dummy target = mobAhead(player, 2.0);
        // Each field is switched on, and each is then cast a second time to switch it off, with no
        // tick in between.
        cast(player, recipe(SpellRegistry.STORM, SpellRegistry.SCORCHING_RAY));
        cast(player, recipe(SpellRegistry.BLADE_MILL, SpellRegistry.SCORCHING_RAY));

        cast(player, recipe(SpellRegistry.STORM, SpellRegistry.SCORCHING_RAY));
        cast(player, recipe(SpellRegistry.BLADE_MILL, SpellRegistry.SCORCHING_RAY));
        // Twelve ticks exceed Storm's ten-tick pulse, so a field still running would have hit the
        // target 2 blocks ahead.
        TestWorld.tick(12);

        assertEquals(target.m_21233_(), target.m_21223_(), "no pulse after switching off");
        assertFalse(player.m_21023_(EffectInit.MANA_STUNT.get()));
    }
}
