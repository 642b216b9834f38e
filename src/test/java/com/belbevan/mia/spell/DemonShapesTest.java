/*
 * Casts Blazing Waltz and Beast Drive with SCORCHING_RAY and follows the entities they spawn
 * across ticks. Blazing Waltz puts a channel controller at the caster that emits flame vortices;
 * these move toward a hostile and vanish once the caster dies. Beast Drive makes a maw tied to the
 * id of the mob in sight, which bites that mob and then dissolves. A PRECISION attribute of 1 on
 * Beast Drive must spawn no maw.
 */
package com.belbevan.mia.spell;

import static com.belbevan.mia.spell.ShapeCasts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.demon.BeastDriveMawEntity;
import com.belbevan.mia.spell.demon.BlazingFlameVortexEntity;
import com.belbevan.mia.spell.demon.BlazingWaltzChannelController;
import com.mna.api.spells.attributes.Attribute;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The demon shapes: Blazing Waltz and Beast Drive. */
class DemonShapesTest {

    @Test
    void blazingWaltzChannelSpawnsFlameVorticesThatHomeOnAHostileAndEndWithTheCaster() {
        ServerPlayer player = caster("waltz");

        cast(player, recipe(SpellRegistry.BLAZING_WALTZ, SpellRegistry.SCORCHING_RAY));

        assertEquals(1, near(player, BlazingWaltzChannelController.class, 4).size());
        // The first vortex is read with no TestWorld.tick after the cast, so it must exist on the
        // cast's own tick.
        BlazingFlameVortexEntity vortex = near(player, BlazingFlameVortexEntity.class, 16).get(0);
        assertEquals(1, near(player, BlazingFlameVortexEntity.class, 16).size(), "the first vortex at once");
        Dummy hostile = mobAhead(player, 0.0);
        // The hostile is placed 4 blocks along x from the vortex, and both distances are measured
        // at the vortex's own height, so only the horizontal gap decides whether it homed.
        hostile.m_6034_(vortex.m_20185_() + 4, vortex.m_20186_(), vortex.m_20189_());
        double before = vortex.m_20275_(hostile.m_20185_(), vortex.m_20186_(), hostile.m_20189_());
        TestWorld.tick(10);
        assertTrue(vortex.m_20275_(hostile.m_20185_(), vortex.m_20186_(), hostile.m_20189_()) < before, "homes on the hostile");
        // After 40 ticks in all, the channel must have added vortices beyond the first.
        TestWorld.tick(30);
        assertTrue(near(player, BlazingFlameVortexEntity.class, 16).size() > 1);
        // Calling m_6074_ on the caster and then ticking once must remove every vortex within 16
        // blocks.
        player.m_6074_();
        TestWorld.tick(1);
        assertTrue(near(player, BlazingFlameVortexEntity.class, 16).isEmpty(), "they end with their caster");
        hostile.m_146870_();
    }

    @Test
    void beastDriveSummonsAMawOnTheMobInSightThatBitesItAndDissolves() {
        ServerPlayer player = caster("beast_drive");
        Dummy target = mobAhead(player, 8.0);

        cast(player, recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.SCORCHING_RAY));

        BeastDriveMawEntity maw = near(player, BeastDriveMawEntity.class, 16).get(0);
        assertEquals(1, near(player, BeastDriveMawEntity.class, 16).size());
        // The maw holds the target's m_20148_ value, so it is bound to that mob, not to a
        // position.
        assertEquals(target.m_20148_(), maw.targetId());
        TestWorld.tick(20);
        assertEquals(BeastDriveMawEntity.Contact.LIVING, maw.contact());
        assertTrue(target.m_21223_() < target.m_21233_(), "bitten");
        // DISSOLVE_TICKS counts from the 20-tick bite check, so removal is asserted at 20 plus
        // DISSOLVE_TICKS ticks after the cast.
        TestWorld.tick(BeastDriveMawEntity.DISSOLVE_TICKS);
        assertTrue(maw.m_213877_());
        target.m_146870_();
    }

    @Test
    void beastDriveWithPrecisionSummonsNoMaw() {
        ServerPlayer player = caster("beast_drive_precision");

        cast(player, with(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.SCORCHING_RAY), Attribute.PRECISION, 1));

        assertTrue(near(player, BeastDriveMawEntity.class, 16).isEmpty());
    }
}
