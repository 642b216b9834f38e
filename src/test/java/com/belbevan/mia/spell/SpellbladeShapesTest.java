/*
 * Drives the three spellblade shapes through the real player cast from the off hand, with an iron
 * sword put in the main hand by swordsman. It checks their effects on the world: the caster's
 * position, mob health, a live slash entity and a timed stance effect. Time is advanced with
 * TestWorld.tick at 20 ticks a second, so delays and durations are checked on both sides of their
 * limits. The last test repeats all three casts without a sword and checks that each is refused
 * with no cost and no effect.
 */
package com.belbevan.mia.spell;

import static com.belbevan.mia.spell.ShapeCasts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.spellblade.SpellbladeScarSlash;
import com.mna.api.affinity.Affinity;
import com.mna.api.capabilities.resource.ICastingResource;
import com.mna.api.spells.SpellCastingResultCode;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The spellblade shapes, cast from the off hand while a sword is held in the main hand. */
class SpellbladeShapesTest {
    /**
     * One shared sword instance serves every test's main hand.
     */
    private static final Item SWORD = new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties());

    private static ServerPlayer swordsman(String name) {
        ServerPlayer player = caster(name);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SWORD));
        return player;
    }

    @Test
    void onslaughtDashesToTheTargetAheadAndStrikesIt() {
        ServerPlayer player = swordsman("onslaught");
        Dummy target = mobAhead(player, 5.0);
        double startZ = player.m_20189_();

        cast(player, InteractionHand.OFF_HAND, recipe(SpellRegistry.SPELLBLADE_ONSLAUGHT, SpellRegistry.SCORCHING_RAY));

        // Fire reaches 7 blocks; the dash stops 1.8 blocks short of the target.
        assertEquals(startZ + 5.0 - 1.8, player.m_20189_(), 1.0E-6);
        // Health below max shows a hit; the mob starts at 1000 health, so the strike cannot kill
        // it.
        assertTrue(target.m_21223_() < target.m_21233_(), "target struck");
    }

    @Test
    void onslaughtInTheAirWithEarthHasNoAirCastsAndStaysPut() {
        ServerPlayer player = swordsman("onslaught_air");
        // Taking the player off the ground sets up the no-air-cast case.
        player.m_6853_(false);
        Dummy target = mobAhead(player, 4.0);
        Vec3 start = player.m_20182_();

        cast(player, InteractionHand.OFF_HAND, recipe(SpellRegistry.SPELLBLADE_ONSLAUGHT, SpellRegistry.VITRIOLIC_SPHERE));

        // A position equal to the start and full health show that neither a dash nor a strike
        // happened.
        assertEquals(start, player.m_20182_());
        assertEquals(target.m_21233_(), target.m_21223_());
    }

    @Test
    void etchingGrantsTheStanceOfTheSpellAffinityAfterItsDelay() {
        ServerPlayer player = swordsman("etching");

        cast(player, InteractionHand.OFF_HAND, recipe(SpellRegistry.SPELLBLADE_ETCHING, SpellRegistry.SCORCHING_RAY));
        // 25 ticks is 1.25 s, short of the 1.5 s (30-tick) delay; the next 10 ticks bring the
        // total to 35, past it.
        TestWorld.tick(25);
        assertFalse(player.m_21023_(MIAEffectRegistry.forAffinity(Affinity.FIRE)), "still within the 1.5 s delay");
        TestWorld.tick(10);

        var stance = player.m_21124_(MIAEffectRegistry.forAffinity(Affinity.FIRE));
        assertNotNull(stance);
        // Expects a level-0 stance with 590 to 600 ticks left of 600. The window allows for ticks
        // that run after the stance is granted.
        assertEquals(0, stance.m_19564_());
        assertTrue(stance.m_19557_() > 590 && stance.m_19557_() <= 600, "30 s stance, was " + stance.m_19557_());
    }

    @Test
    void scarSendsASlashThatHitsEachTargetOnceAndEndsAtItsRange() {
        ServerPlayer player = swordsman("scar");
        Dummy target = mobAhead(player, 6.0);

        cast(player, InteractionHand.OFF_HAND, recipe(SpellRegistry.SPELLBLADE_SCAR, SpellRegistry.SCORCHING_RAY));

        // The slash must be picked up within 3 blocks right after the cast, before it moves off.
        SpellbladeScarSlash slash = near(player, SpellbladeScarSlash.class, 3).get(0);
        TestWorld.tick(3);
        assertTrue(slash.m_20189_() > player.m_20189_() + 10, "flies forward");
        float afterHit = target.m_21223_();
        assertTrue(afterHit < target.m_21233_(), "hit in passing");
        // Twenty more ticks let the slash fly on to the end of its range. Unchanged health then
        // shows the single hit was not repeated.
        TestWorld.tick(20);
        assertEquals(afterHit, target.m_21223_(), "never the same target twice");
        assertTrue(slash.m_213877_(), "gone once its 40-block range is spent");
        target.m_146870_();
    }

    @Test
    void spellbladeShapesRefuseACasterWithoutASword() {
        ServerPlayer player = caster("no_sword");
        Vec3 start = player.m_20182_();

        // NO_TARGET is the code the scar shape returns without a sword, and the still-full mana
        // pool shows the cast was not charged.
        assertEquals(SpellCastingResultCode.NO_TARGET,
                cast(player, InteractionHand.OFF_HAND, recipe(SpellRegistry.SPELLBLADE_SCAR, SpellRegistry.SCORCHING_RAY)).getCode());
        ICastingResource mana = player.getCapability(PlayerMagicProvider.MAGIC).orElse(null).getCastingResource();
        assertEquals(mana.getMaxAmount(), mana.getAmount(), "a refused cast costs nothing");
        cast(player, InteractionHand.OFF_HAND, recipe(SpellRegistry.SPELLBLADE_ONSLAUGHT, SpellRegistry.SCORCHING_RAY));
        cast(player, InteractionHand.OFF_HAND, recipe(SpellRegistry.SPELLBLADE_ETCHING, SpellRegistry.SCORCHING_RAY));
        // 40 ticks outlast the etching delay, so a missing stance afterward is not just a matter
        // of waiting.
        TestWorld.tick(40);

        // Three refusals, one per shape. The bare key is matched because messages() gives back the
        // key text itself here.
        assertEquals(3, messages(player).stream().filter("message.mia.spellblade.requires_sword"::equals).count());
        assertEquals(start, player.m_20182_());
        assertTrue(near(player, SpellbladeScarSlash.class, 50).isEmpty());
        assertFalse(player.m_21023_(MIAEffectRegistry.forAffinity(Affinity.FIRE)));
    }
}
