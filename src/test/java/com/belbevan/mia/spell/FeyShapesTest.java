/*
 * Casts the four fey shapes with SCORCHING_RAY and checks their timed lifecycles through
 * TestWorld.tick. Breath of the Planet runs a channel that fires short-lived slashes. Water Mirror
 * forms for about 15 s before it activates and sets a private cooldown. The Court of Bliss ends
 * when its DURATION attribute runs out, and Thundering Symphony is toggled by repeat casts. The
 * water-mirror tests read the client's sky stage by reflection and rely on one formation per
 * dimension. After a mirror is cancelled, the tests wait out its fade so later tests find the
 * dimension free.
 */
package com.belbevan.mia.spell;

import static com.belbevan.mia.spell.ShapeCasts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.client.WaterMirrorClient;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;
import com.belbevan.mia.spell.fey.BreathChannelController;
import com.belbevan.mia.spell.fey.BreathSlashProjectile;
import com.belbevan.mia.spell.fey.CourtOfBlissService;
import com.belbevan.mia.spell.fey.ThunderingSymphonyService;
import com.belbevan.mia.spell.fey.WaterMirrorFormationController;
import com.belbevan.mia.spell.fey.WaterMirrorService;
import com.belbevan.mia.spell.fey.WaterMirrorShape;
import com.mna.api.spells.attributes.Attribute;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** The fey shapes: Breath of the Planet, Water Mirror, The Court of Bliss and Thundering Symphony. */
class FeyShapesTest {

    @Test
    void breathOfThePlanetChannelFiresWindSlashesIntoTheMobAhead() {
        ServerPlayer player = caster("breath");
        Dummy target = mobAhead(player, 5.0);

        cast(player, recipe(SpellRegistry.BREATH_OF_THE_PLANET, SpellRegistry.SCORCHING_RAY));
        BreathChannelController controller = near(player, BreathChannelController.class, 4).get(0);
        assertEquals(1, near(player, BreathChannelController.class, 4).size());
        // After two ticks, the first slashes must already be within 8 blocks.
        TestWorld.tick(2);
        List<BreathSlashProjectile> slashes = near(player, BreathSlashProjectile.class, 8);
        assertFalse(slashes.isEmpty());
        // By tick 16, every slash captured at tick 2 must be removed, which fits a 12-tick
        // lifetime.
        TestWorld.tick(14);
        assertTrue(slashes.stream().allMatch(Entity::m_213877_), "slashes last 12 ticks");
        TestWorld.tick(14);

        // Damage is checked at tick 30, after several slashes have had time to reach the target 5
        // blocks ahead.
        assertTrue(target.m_21223_() < target.m_21233_(), "slashed");
        // At tick 70 the controller must be gone; a 3 s channel is 60 ticks at 20 ticks per
        // second.
        TestWorld.tick(40);
        assertTrue(controller.m_213877_(), "the 3 s channel is over");
        target.m_146870_();
    }

    @Test
    void waterMirrorFormsForFifteenSecondsThenActivatesAndStartsItsPrivateCooldown() {
        ServerPlayer player = caster("water_mirror");

        cast(player, recipe(SpellRegistry.WATER_MIRROR, SpellRegistry.SCORCHING_RAY));
        WaterMirrorFormationController controller = near(player, WaterMirrorFormationController.class, 4).get(0);
        // Forming is 15 s, or 300 ticks, so the mirror is not active at tick 290 and is active at
        // tick 305.
        TestWorld.tick(290);
        assertFalse(WaterMirrorService.hasActive(player), "still forming");
        TestWorld.tick(15);

        assertTrue(controller.m_213877_());
        assertTrue(WaterMirrorService.hasActive(player));
        assertTrue(PrivateSpellCooldownService.remainingTicks(player, WaterMirrorShape.PRIVATE_COOLDOWN_ID) > 11_000);
        // Cancelling and then waiting FADE_TICKS + 1 lets the fade finish, which frees the
        // dimension for the next water-mirror test.
        WaterMirrorService.cancelIfActive(player);
        TestWorld.tick(WaterMirrorService.FADE_TICKS + 1);
    }

    @Test
    void waterMirrorAllowsOneFormationPerDimension() throws ReflectiveOperationException {
        ServerPlayer first = caster("water_mirror_first");
        ServerPlayer second = caster("water_mirror_second");
        cast(first, recipe(SpellRegistry.WATER_MIRROR, SpellRegistry.SCORCHING_RAY));
        // Both casters share one dimension, so the second cast must find it occupied and form
        // nothing.
        assertEquals("FORMING", sky(first));

        cast(second, recipe(SpellRegistry.WATER_MIRROR, SpellRegistry.SCORCHING_RAY));

        assertTrue(near(second, WaterMirrorFormationController.class, 4).isEmpty());
        assertTrue(messages(second).contains("message.mia.water_mirror.dimension_occupied"));
        // Calling m_146870_ on the first caster's formation controllers cuts the formation short,
        // and the client sky must then show FADING, not an active mirror.
        near(first, WaterMirrorFormationController.class, 4).forEach(c -> c.m_146870_());
        assertEquals("FADING", sky(first), "a formation cut short fades");
        // One tick past the fade length, the dimension has no mirror and the client's cache has no
        // entry for it.
        TestWorld.tick(WaterMirrorService.FADE_TICKS + 1);
        assertFalse(WaterMirrorService.hasAny(first.m_9236_()), "an interrupted formation fades and frees the dimension");
        assertNull(sky(first), "and clears the client's sky");
    }

    /** The stage of the client's water-mirror sky over the player's dimension, from the client's private cache. */
    private static String sky(ServerPlayer player) throws ReflectiveOperationException {
        // SKIES is read by reflection as a static field, so get takes a null receiver, and the map
        // is keyed by the dimension's m_46472_().m_135782_() value. If the field is missing,
        // getDeclaredField throws and the test fails.
        Field skies = WaterMirrorClient.class.getDeclaredField("SKIES");
        skies.setAccessible(true);
        Object sky = ((Map<?, ?>) skies.get(null)).get(player.m_9236_().m_46472_().m_135782_());
        // No entry means no sky over that dimension, and this method reports that as null.
        if (sky == null) return null;
        Field stage = sky.getClass().getDeclaredField("stage");
        stage.setAccessible(true);
        // String.valueOf gives the stage's toString text, which the tests compare against FORMING
        // and FADING.
        return String.valueOf(stage.get(sky));
    }

    @Test
    void courtOfBlissStaysActiveForItsDurationAndThenEnds() {
        ServerPlayer player = caster("court");

        // DURATION 60 is 60 s, or 1200 ticks, so the court is still active at tick 1190 and ended
        // by tick 1202.
        cast(player, with(recipe(SpellRegistry.THE_COURT_OF_BLISS, SpellRegistry.SCORCHING_RAY), Attribute.DURATION, 60));
        TestWorld.tick(1190);
        assertTrue(CourtOfBlissService.hasActive(player));
        TestWorld.tick(12);
        assertFalse(CourtOfBlissService.hasActive(player), "60 s later");
    }

    @Test
    void thunderingSymphonyIsToggledOnAndASecondCastEndsIt() {
        ServerPlayer player = caster("symphony");

        cast(player, recipe(SpellRegistry.THUNDERING_SYMPHONY, SpellRegistry.SCORCHING_RAY));
        // The symphony is checked after twenty ticks, so it must stay on over time, not just on
        // the cast tick.
        TestWorld.tick(20);
        assertTrue(ThunderingSymphonyService.hasActive(player));
        // A second cast of the same recipe must turn the symphony off with no tick in between.
        cast(player, recipe(SpellRegistry.THUNDERING_SYMPHONY, SpellRegistry.SCORCHING_RAY));
        assertFalse(ThunderingSymphonyService.hasActive(player));
    }
}
