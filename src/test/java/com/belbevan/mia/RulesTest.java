/*
 * Checks the pure rules beneath several features. These are anvil level adjustments under two
 * enchantment tags, the moon's direction frame by time of day, the Beast Drive volley schedule and
 * retarget deadline, Celestial Axis pitch easing with its direction and precision helpers, Stellar
 * Guidance ray and pulse geometry, and private cooldown scaling by Quick Charge. Most tests call
 * static functions with fixed inputs and compare exact numbers, or compare within EPS. The anvil
 * and cooldown tests need the booted world from TestWorld. The anvil test rebinds global
 * enchantment tags and restores them in finally.
 */
package com.belbevan.mia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.enchantment.AnvilEnchantmentRules;
import com.belbevan.mia.registry.MIAEnchantmentRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;
import com.belbevan.mia.spell.council.CelestialAxisGeometry;
import com.belbevan.mia.spell.council.FirmamentLinkageShape;
import com.belbevan.mia.spell.council.StellarGuidanceGeometry;
import com.belbevan.mia.spell.demon.BeastDriveVolleyPlan;
import com.belbevan.mia.util.MoonGeometry;
import com.mna.Registries;
import com.mna.spells.crafting.SpellRecipe;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistryTagManager;

import org.junit.jupiter.api.Test;

/** The pure rules that the anvil, goblet, Beast Drive, council shapes and private cooldowns rest on. */
class RulesTest {
    /**
     * Tolerance for the double comparisons of geometry results.
     */
    private static final double EPS = 1.0E-6;

    @Test
    void anvilMergeAndCatalystLevelsFollowTheDarkAnvilTags() {
        // Boots first so the registries and tags exist before any enchantment is read.
        TestWorld.boot();
        Enchantment never = MIAEnchantmentRegistry.RUNIC_AEGIS.get();
        Enchantment atMax = Enchantments.f_44978_; // smite, max level 5
        Enchantment plain = Enchantments.f_44980_;
        // The cast exposes bind, which rewrites the contents of the two tags for this test.
        ForgeRegistryTagManager<Enchantment> tags = (ForgeRegistryTagManager<Enchantment>) ForgeRegistries.ENCHANTMENTS.tags();
        // The current tag contents are saved so finally can put them back, because the tags are
        // global and shared with other tests.
        List<Enchantment> neverBefore = tags.getTag(AnvilEnchantmentRules.NEVER_UPGRADE).stream().toList();
        List<Enchantment> atMaxBefore = tags.getTag(AnvilEnchantmentRules.UPGRADE_ONLY_AT_MAX_LEVEL).stream().toList();
        // Each tag now holds exactly one enchantment, so the rules under test see only these two
        // as tagged.
        tags.bind(AnvilEnchantmentRules.NEVER_UPGRADE, List.of(never));
        tags.bind(AnvilEnchantmentRules.UPGRADE_ONLY_AT_MAX_LEVEL, List.of(atMax));
        try {
            // Untagged: the anvil's own proposal stands.
            assertEquals(2, AnvilEnchantmentRules.adjustMergedLevel(plain, 1, 1, 2));
            assertEquals(2, AnvilEnchantmentRules.adjustCatalystLevel(plain, 1, 2));
            // Never upgraded: equal levels stay put; a one-sided merge keeps the proposal.
            assertEquals(1, AnvilEnchantmentRules.adjustMergedLevel(never, 1, 1, 2));
            assertEquals(1, AnvilEnchantmentRules.adjustMergedLevel(never, 0, 1, 1));
            assertEquals(1, AnvilEnchantmentRules.adjustCatalystLevel(never, 1, 2));
            // Upgrade only at max (5): 4+4 stays 4, 5+5 gives 6, 6+6 stays 6; unequal or absent keeps the proposal.
            assertEquals(4, AnvilEnchantmentRules.adjustMergedLevel(atMax, 4, 4, 5));
            // Worked numbers: 5 and 5 equal the max of 5, so the result is 6 even though the anvil
            // proposed only 5. With 6 and 6, the inputs are past the max, so no further upgrade
            // happens.
            assertEquals(6, AnvilEnchantmentRules.adjustMergedLevel(atMax, 5, 5, 5));
            assertEquals(6, AnvilEnchantmentRules.adjustMergedLevel(atMax, 6, 6, 6));
            assertEquals(5, AnvilEnchantmentRules.adjustMergedLevel(atMax, 4, 5, 5));
            assertEquals(3, AnvilEnchantmentRules.adjustMergedLevel(atMax, 0, 0, 3));
            // Catalyst: up by one only from exactly the max; a missing enchantment keeps the proposal.
            assertEquals(6, AnvilEnchantmentRules.adjustCatalystLevel(atMax, 5, 5));
            assertEquals(4, AnvilEnchantmentRules.adjustCatalystLevel(atMax, 4, 5));
            assertEquals(6, AnvilEnchantmentRules.adjustCatalystLevel(atMax, 6, 7));
            assertEquals(3, AnvilEnchantmentRules.adjustCatalystLevel(atMax, 0, 3));
        } finally {
            // Restores the saved contents even when an assertion above fails, so later tests see
            // the original tags.
            tags.bind(AnvilEnchantmentRules.NEVER_UPGRADE, neverBefore);
            tags.bind(AnvilEnchantmentRules.UPGRADE_ONLY_AT_MAX_LEVEL, atMaxBefore);
        }
    }

    @Test
    void moonFrameFollowsTheTimeOfDay() {
        // A fresh client level whose time is set directly. The second argument to frame is a
        // partial tick.
        ClientLevel level = new ClientLevel(Level.f_46428_);
        // Noon: the moon is straight below; midnight: straight above (the goblet needs y > 0).
        level.setGameTime(6000);
        // At 6000 ticks the direction is (0,-1,0).
        assertVec(0, -1, 0, MoonGeometry.frame(level, 0).direction());
        level.setGameTime(18000);
        assertVec(0, 1, 0, MoonGeometry.frame(level, 0).direction());
        // Sunrise: the moon sets in the west (-x); sunset: it rises in the east (+x).
        level.setGameTime(0);
        assertVec(-1, 0, 0, MoonGeometry.frame(level, 0).direction());
        level.setGameTime(12000);
        MoonGeometry.Frame dusk = MoonGeometry.frame(level, 0);
        assertVec(1, 0, 0, dusk.direction());
        // A new day repeats the sky; the axes stay unit length and square to the direction.
        level.setGameTime(24000 + 18000);
        assertVec(0, 1, 0, MoonGeometry.frame(level, 0).direction());
        // Both the dusk frame and one taken at a partial tick of 0.5 must have right and up at
        // zero dot product with the direction, and up of length 1.
        for (MoonGeometry.Frame frame : List.of(dusk, MoonGeometry.frame(level, 0.5F))) {
            assertEquals(0, frame.direction().m_82526_(frame.right()), EPS);
            assertEquals(0, frame.direction().m_82526_(frame.up()), EPS);
            assertEquals(1, frame.up().m_82553_(), EPS);
        }
    }

    @Test
    void beastDriveVolleyFiresEveryOtherTickAndFreezesALostTarget() {
        // The volley starts at tick 100 with 3 shots, one on each even offset. Ticks 100, 102 and
        // 104 give indices 0, 1 and 2, while odd ticks and 106 give -1.
        BeastDriveVolleyPlan plan = new BeastDriveVolleyPlan(100, 3, UUID.randomUUID(), "minecraft:overworld", 16, Vec3.f_82478_);
        assertEquals(-1, plan.shotIndex(99));
        assertEquals(0, plan.shotIndex(100));
        assertEquals(-1, plan.shotIndex(101));
        assertEquals(1, plan.shotIndex(102));
        assertEquals(2, plan.shotIndex(104));
        assertEquals(-1, plan.shotIndex(106));
        // complete turns true at 106, the slot after the last shot at 104.
        assertFalse(plan.complete(105));
        assertTrue(plan.complete(106));
        // Shot counts of 0 and 6 are rejected, while 3 and 5 are accepted. With 5 shots from tick
        // 0, index 4 falls on tick 8.
        assertThrows(IllegalArgumentException.class, () -> new BeastDriveVolleyPlan(0, 0, UUID.randomUUID(), "d", 1, Vec3.f_82478_));
        assertThrows(IllegalArgumentException.class, () -> new BeastDriveVolleyPlan(0, 6, UUID.randomUUID(), "d", 1, Vec3.f_82478_));
        assertEquals(4, new BeastDriveVolleyPlan(0, 5, UUID.randomUUID(), "d", 1, Vec3.f_82478_).shotIndex(8));

        Vec3 seen = new Vec3(1, 2, 3);
        // Once loseTargetAt has run, a later track call does not replace the frozen point, so
        // lastTarget stays (4,5,6).
        plan.track(seen);
        plan.loseTargetAt(new Vec3(4, 5, 6));
        plan.track(seen);
        assertTrue(plan.targetLost());
        assertEquals(new Vec3(4, 5, 6), plan.lastTarget());

        // A found target keeps the deadline; a miss pushes it out, but never earlier.
        assertEquals(50, BeastDriveVolleyPlan.retargetDeadline(50, 40, true, 20));
        assertEquals(60, BeastDriveVolleyPlan.retargetDeadline(50, 40, false, 20));
        assertEquals(100, BeastDriveVolleyPlan.retargetDeadline(100, 40, false, 20));
    }

    @Test
    void celestialAxisPitchEasesToLevelThenClamps() {
        // The second argument is a tick. Up to 29.9 the result eases from the third argument down
        // to 0: 60 at tick 0, 30 at 5, and 0 from 10 on, with a third argument of 120 capped at
        // 90. At tick 30 the first argument is clamped to ±45: 80 gives 45, -60 gives -45, and 20
        // is unchanged.
        assertEquals(60, CelestialAxisGeometry.constrainedPitch(10, 0, 60), EPS);
        // Smoothstep at half way (tick 5) is one half.
        assertEquals(30, CelestialAxisGeometry.constrainedPitch(10, 5, 60), EPS);
        assertEquals(0, CelestialAxisGeometry.constrainedPitch(10, 10, 60), EPS);
        assertEquals(0, CelestialAxisGeometry.constrainedPitch(10, 29.9F, 60), EPS);
        assertEquals(90, CelestialAxisGeometry.constrainedPitch(10, 0, 120), EPS);
        assertEquals(45, CelestialAxisGeometry.constrainedPitch(80, 30, 60), EPS);
        assertEquals(-45, CelestialAxisGeometry.constrainedPitch(-60, 30, 60), EPS);
        assertEquals(20, CelestialAxisGeometry.constrainedPitch(20, 30, 60), EPS);

        // null and zero-length input both fall back to +z. Otherwise the input is normalised, so
        // (3,0,4), of length 5, becomes (0.6,0,0.8).
        assertVec(0, 0, 1, CelestialAxisGeometry.safeDirection(null));
        assertVec(0, 0, 1, CelestialAxisGeometry.safeDirection(Vec3.f_82478_));
        assertVec(0.6, 0, 0.8, CelestialAxisGeometry.safeDirection(new Vec3(3, 0, 4)));
        // 0.5 and 7 map to 1, while 0.49 and -2 map to 0, so for these inputs the result stays
        // within 0 and 1.
        assertEquals(1, CelestialAxisGeometry.precision(0.5F));
        assertEquals(0, CelestialAxisGeometry.precision(0.49F));
        assertEquals(1, CelestialAxisGeometry.precision(7));
        assertEquals(0, CelestialAxisGeometry.precision(-2));
    }

    @Test
    void stellarGuidanceRaysAndOrbsStayInsideTheField() {
        // With a first argument of 4, precision 0 gives 14 rays and 3 gives 28. Precision 9 gives
        // no more than 28, and a third argument of 20 caps the count at 20. A zero in either the
        // first or third argument still yields one ray.
        assertEquals(14, StellarGuidanceGeometry.rayCount(4, 0, 100));
        assertEquals(28, StellarGuidanceGeometry.rayCount(4, 3, 100));
        assertEquals(28, StellarGuidanceGeometry.rayCount(4, 9, 100));
        assertEquals(20, StellarGuidanceGeometry.rayCount(4, 3, 20));
        assertEquals(1, StellarGuidanceGeometry.rayCount(4, 0, 0));
        assertEquals(1, StellarGuidanceGeometry.rayCount(0, 0, 100));

        Vec3 impact = new Vec3(10, 64, -5);
        float radius = 4;
        // Seed 42 with 28 rays. The same seed gives an equal list and seed 43 differs, so the rays
        // depend only on the inputs.
        List<StellarGuidanceGeometry.RayDefinition> rays = StellarGuidanceGeometry.rays(impact, radius, 42L, 28);
        assertEquals(rays, StellarGuidanceGeometry.rays(impact, radius, 42L, 28));
        assertNotEquals(rays, StellarGuidanceGeometry.rays(impact, radius, 43L, 28));
        assertEquals(1, StellarGuidanceGeometry.rays(impact, radius, 42L, 0).size());
        for (StellarGuidanceGeometry.RayDefinition ray : rays) {
            // Origins are taken relative to the impact, which puts them 4 to 6 blocks above it.
            Vec3 origin = ray.origin().m_82546_(impact);
            assertTrue(origin.f_82480_ >= 4 && origin.f_82480_ <= 6);
            // The horizontal offset stays within 90% of the radius, 3.6 for a radius of 4.
            assertTrue(Math.hypot(origin.f_82479_, origin.f_82481_) <= radius * 0.90 + EPS);
            assertTrue(ray.direction().f_82480_ < 0);
            // Where the ray meets the ground (0.05 above the impact) it is still inside the field.
            double t = (origin.f_82480_ - 0.05) / -ray.direction().f_82480_;
            Vec3 ground = origin.m_82549_(ray.direction().m_82490_(t));
            // The landing point stays within 96% of the radius, 3.84 here, so no ray ends outside
            // the field.
            assertTrue(Math.hypot(ground.f_82479_, ground.f_82481_) <= radius * 0.96 + 1.0E-4);
        }

        // Precision 0 gives 20-tick rounds, while 3 and 7 both give 5, so precision above 3 does
        // not shorten rounds further.
        assertEquals(20, StellarGuidanceGeometry.orbRoundInterval(0));
        assertEquals(5, StellarGuidanceGeometry.orbRoundInterval(3));
        assertEquals(5, StellarGuidanceGeometry.orbRoundInterval(7));
        // The pulse count depends on the radius: 4 gives 3, both 8 and 100 give 6, and 0.1 gives
        // 2.
        assertEquals(3, StellarGuidanceGeometry.pulses(impact, 4, 0, 7L, 0).size());
        assertEquals(6, StellarGuidanceGeometry.pulses(impact, 8, 0, 7L, 0).size());
        assertEquals(6, StellarGuidanceGeometry.pulses(impact, 100, 0, 7L, 0).size());
        assertEquals(2, StellarGuidanceGeometry.pulses(impact, 0.1F, 0, 7L, 0).size());
        // Precision 3: 5-tick rounds, stagger 0..2; precision 0: 20-tick rounds, stagger 0..4.
        for (int[] c : new int[][] {{3, 5, 2}, {0, 20, 4}}) {
            // The last argument is 2, and the first active tick is 2·interval+2. Precision 3 gives
            // ticks 12 to 14, and precision 0 gives 42 to 46. Each pulse also stays within 8 of
            // the impact with a radius of 0.5 to 1.
            for (StellarGuidanceGeometry.PulseDefinition pulse : StellarGuidanceGeometry.pulses(impact, 8, c[0], 7L, 2)) {
                int first = 2 * c[1] + 2;
                assertTrue(pulse.impactActiveTick() >= first && pulse.impactActiveTick() <= first + c[2], pulse.toString());
                assertTrue(pulse.position().m_82554_(impact) <= 8 + EPS);
                assertTrue(pulse.radius() >= 0.5F && pulse.radius() <= 1.0F);
            }
        }
    }

    @Test
    void privateCooldownScalesWithQuickChargeAndRejectsInWholeSeconds() {
        // A fresh player, so cooldowns from other tests do not carry over.
        ServerPlayer player = TestWorld.newPlayer("QuickCharger");
        SpellRecipe firmament = new SpellRecipe();
        firmament.setShape(Registries.Shape.get().getValue(SpellRegistry.FIRMAMENT_LINKAGE));

        // Base 12000; Quick Charge 2 takes 20% off.
        PrivateSpellCooldownService.markActivation(player, firmament, quickCharged(2));
        // 12000 · 0.8 = 9600 ticks remaining.
        assertEquals(9600, PrivateSpellCooldownService.remainingTicks(player, FirmamentLinkageShape.PRIVATE_COOLDOWN_ID));
        // Returns true when the cast is held back and sends a message. Its argument is whole
        // seconds: 9600 / 20 = 480.
        assertTrue(PrivateSpellCooldownService.rejectIfCoolingDown(player, firmament));
        assertEquals("message.mia.firmament_linkage.in_cd 480", player.sentMessages.get(player.sentMessages.size() - 1).getString());

        // Quick Charge 10 or more leaves no cooldown at all, so the next cast is not rejected.
        PrivateSpellCooldownService.markActivation(player, firmament, quickCharged(10));
        // Marking again replaces the earlier 9600 with 0.
        assertEquals(0, PrivateSpellCooldownService.remainingTicks(player, FirmamentLinkageShape.PRIVATE_COOLDOWN_ID));
        assertFalse(PrivateSpellCooldownService.rejectIfCoolingDown(player, firmament));

        // A shape without a private cooldown is never held back.
        SpellRecipe storm = new SpellRecipe();
        storm.setShape(Registries.Shape.get().getValue(SpellRegistry.STORM));
        // Marking a shape that has no private cooldown still leaves its next cast unrejected.
        PrivateSpellCooldownService.markActivation(player, storm, ItemStack.f_41583_);
        assertFalse(PrivateSpellCooldownService.rejectIfCoolingDown(player, storm));
    }

    /**
     * Enchants a new stack at the given level through EnchantmentHelper. The stack is then passed
     * to markActivation as the casting item.
     */
    private static ItemStack quickCharged(int level) {
        ItemStack stack = new ItemStack(Items.f_42385_);
        EnchantmentHelper.m_44865_(Map.of(Enchantments.f_44960_, level), stack);
        return stack;
    }

    /**
     * Compares each component within EPS. The supplier builds the vector's text only for a failure
     * message.
     */
    private static void assertVec(double x, double y, double z, Vec3 actual) {
        assertEquals(x, actual.f_82479_, EPS, actual::toString);
        assertEquals(y, actual.f_82480_, EPS, actual::toString);
        assertEquals(z, actual.f_82481_, EPS, actual::toString);
    }
}
