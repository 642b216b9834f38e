/*
 * Exercises the combat handlers, either by posting Forge events on the game bus or by hitting test
 * players from TestWorld, and then checks the damage, effects and stack counts that result. The
 * two helpers work together: one builds a damage source from a registry key and an optional
 * attacker, and the other posts a bare LivingHurtEvent and reads back the amount the listeners
 * leave on it. The tests cover the reduction attribute with earth stance, teleport and dimension
 * locks, frost reactions, nightmare scaling and the shadow curse's darkness bonus. Each test makes
 * its own named players, and tests that change shared state restore it in finally blocks.
 */
package com.belbevan.mia.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.MIAAttributeRegistry;
import com.belbevan.mia.registry.MIADamageTypes;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.spell.spellblade.etching.EtchingState;
import com.mna.api.effects.MAEffects;
import com.mna.api.entities.DamageHelper;

import com.aranaira.magichem.registry.BlockRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** Game-bus combat handlers: damage reduction, suppression, frost, nightmare and shadow curse. */
class CombatEventsTest {

    /**
     * Looks the damage type up by key in the level's registry and passes the attacker as both the
     * direct and the causing entity. Passing null gives a source with no attacker, which the
     * unattributed earth stance test depends on.
     */
    static DamageSource source(LivingEntity at, ResourceKey<DamageType> type, Entity attacker) {
        return new DamageSource(at.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(type), attacker, attacker);
    }

    /**
     * Posts only the hurt event, so the returned amount shows just what the listeners did to it,
     * with none of the entity's other damage handling run.
     */
    static float hurt(LivingEntity target, DamageSource source, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(target, source, amount);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }

    /**
     * The 0.2 reduction gives a factor of 0.8 and the earth stance a factor of 0.75, and they
     * multiply: 10 * 0.8 * 0.75 = 6, so 20 - 6 = 14 is the expected value. The attributed hit also
     * spends one of the three stacks.
     */
    @Test
    void damageReductionAndEarthStanceMultiplyAndTheHitErodesAStack() {
        ServerPlayer victim = TestWorld.newPlayer("dr_victim");
        ServerPlayer attacker = TestWorld.newPlayer("dr_attacker");
        victim.m_21051_(MIAAttributeRegistry.DAMAGE_REDUCTION.get()).m_22100_(0.2D);
        victim.m_7292_(new MobEffectInstance(MIAEffectRegistry.ETCHING_EARTH.get(), 400, 0));
        // The stance works from the stacks in EtchingState as well as the effect, and three stacks
        // are set so that using one up can be seen.
        EtchingState.get(victim).earthStacks = 3;

        // Goes through the full damage call with the attacker as the source, unlike the hurt
        // helper, so the per-hit stack loss tied to an attacker can take place.
        victim.m_6469_(attacker.m_269291_().m_269075_(attacker), 10.0F);

        assertEquals(20.0F - 10.0F * 0.8F * 0.75F, victim.m_21223_(), 1.0E-4F);
        assertEquals(2, EtchingState.get(victim).earthStacks);
    }

    /**
     * With no attacker the stance neither reduces the damage nor spends a stack. The 0.5 reduction
     * alone gives 10 * 0.5 = 5, and all three stacks remain.
     */
    @Test
    void earthStanceIgnoresHitsWithoutAnAttackerAndReductionNeverMakesDamageNegative() {
        ServerPlayer victim = TestWorld.newPlayer("dr_unattributed");
        victim.m_21051_(MIAAttributeRegistry.DAMAGE_REDUCTION.get()).m_22100_(0.5D);
        victim.m_7292_(new MobEffectInstance(MIAEffectRegistry.ETCHING_EARTH.get(), 400, 0));
        EtchingState.get(victim).earthStacks = 3;

        assertEquals(5.0F, hurt(victim, source(victim, DamageTypes.f_268511_, null), 10.0F), 1.0E-4F);
        assertEquals(3, EtchingState.get(victim).earthStacks);
        // The attribute's range stops at 0.99, so a value set above 1 still leaves damage positive.
        victim.m_21051_(MIAAttributeRegistry.DAMAGE_REDUCTION.get()).m_22100_(5.0D);
        // Clamped at 0.99, the most that comes off is 99%, so 10 becomes 10 * 0.01 = 0.1, the
        // upper bound here; the lower bound checks that the result is not negative.
        float reduced = hurt(victim, source(victim, DamageTypes.f_268511_, null), 10.0F);
        assertTrue(reduced >= 0.0F && reduced <= 0.1F + 1.0E-4F, "reduced to " + reduced);
    }

    /**
     * A post that returns true means a listener cancelled the event: the frozen player's teleport
     * and the contained player's dimension change are both cancelled, while the free player's
     * teleport is not.
     */
    @Test
    void frozenOrContainedEntitiesCannotTeleportOrChangeDimension() {
        ServerPlayer frozen = TestWorld.newPlayer("lock_frozen");
        ServerPlayer contained = TestWorld.newPlayer("lock_contained");
        ServerPlayer free = TestWorld.newPlayer("lock_free");
        FrostStatusService.applyFrozen(frozen, 100, null);
        PhysicalContainmentService.setSuppressed(contained, true);
        try {
            assertTrue(MinecraftForge.EVENT_BUS.post(new EntityTeleportEvent(frozen, 0, 80, 0)));
            assertTrue(MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(contained, Level.f_46429_)));
            assertFalse(MinecraftForge.EVENT_BUS.post(new EntityTeleportEvent(free, 0, 80, 0)));
        } finally {
            // Cleared in finally so that a failed assertion does not leave this player suppressed.
            PhysicalContainmentService.setSuppressed(contained, false);
        }
    }

    /**
     * Adding soaked to a chilled target triggers a reaction that consumes both effects and applies
     * frozen with FROZEN_FROM_REACTION as its length. The frozen player then cannot land a hit, so
     * the call returns false and the victim's value stays at 20.
     */
    @Test
    void soakingAChilledTargetFreezesItAndFrozenAttackersCannotStrike() {
        ServerPlayer target = TestWorld.newPlayer("frost_target");
        target.m_7292_(new MobEffectInstance(MIAEffectRegistry.CHILLED.get(), 200, 0));

        target.m_7292_(new MobEffectInstance(MAEffects.SOAKED, 200, 0));

        assertFalse(target.m_21023_(MAEffects.SOAKED));
        assertFalse(target.m_21023_(MIAEffectRegistry.CHILLED.get()));
        assertEquals(FrostStatusService.FROZEN_FROM_REACTION, target.m_21124_(MIAEffectRegistry.FROZEN.get()).m_19557_());

        ServerPlayer victim = TestWorld.newPlayer("frost_victim");
        assertFalse(victim.m_6469_(target.m_269291_().m_269075_(target), 4.0F));
        assertEquals(20.0F, victim.m_21223_());
    }

    /**
     * Chilled doubles frost damage from 4 to 8. On a frozen target, bludgeoning doubles from 4 to
     * 8, and the same hit ends the freeze.
     */
    @Test
    void frostDamageDoublesOnChilledAndBludgeoningDoublesThenShattersAFreeze() {
        ServerPlayer chilled = TestWorld.newPlayer("frost_chilled");
        chilled.m_7292_(new MobEffectInstance(MIAEffectRegistry.CHILLED.get(), 200, 0));
        assertEquals(8.0F, hurt(chilled, source(chilled, DamageHelper.FROST, null), 4.0F), 1.0E-4F);
        // Fire on a chilled target is halved.
        assertEquals(2.0F, hurt(chilled, source(chilled, DamageTypes.f_268631_, null), 4.0F), 1.0E-4F);

        ServerPlayer frozen = TestWorld.newPlayer("frost_frozen");
        FrostStatusService.applyFrozen(frozen, 100, null);
        assertEquals(8.0F, hurt(frozen, source(frozen, MIADamageTypes.BLUDGEONING, null), 4.0F), 1.0E-4F);
        assertFalse(FrostStatusService.isEffectivelyFrozen(frozen));
    }

    @Test
    void nightmareAddsThreePercentPerRecentDamageTypePerLevel() {
        ServerPlayer target = TestWorld.newPlayer("nightmare");
        target.m_7292_(new MobEffectInstance(MIAEffectRegistry.NIGHTMARE.get(), 400, 1));
        // An attack event with psychic damage, posted without dealing that damage, records psychic
        // as a recent type. The necrotic hit that follows is then the second distinct type.
        MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(target, source(target, MIADamageTypes.PSYCHIC, null), 1.0F));

        // Uses the full damage call, so the nightmare multiplier is included in the value checked
        // below.
        target.m_6469_(source(target, MIADamageTypes.NECROTIC, null), 10.0F);

        // Two types at amplifier 1: 1 + 2 * 2 * 0.03 = 1.12.
        assertEquals(20.0F - 11.2F, target.m_21223_(), 1.0E-4F);
    }

    /**
     * The player is moved far out, at 7000, with a block placed 26 above it as a roof. The curse
     * first adds 10% (10 to 11), and after the wait it adds 20% (10 to 12).
     */
    @Test
    void shadowCurseDoublesItsBonusAfterSixSecondsInTheDark() {
        ServerPlayer target = TestWorld.newPlayer("shadow");
        target.m_6034_(7000.5D, 64.0D, 7000.5D);
        BlockPos roof = new BlockPos(7000, 90, 7000);
        // The roof is set here and removed in finally, so later tests at this spot do not find it.
        target.m_9236_().m_7731_(roof, BlockRegistry.CENTRIFUGE.get().m_49966_(), 3);
        try {
            target.m_7292_(new MobEffectInstance(MIAEffectRegistry.SHADOW_CURSE.get(), 1000, 0));
            assertEquals(11.0F, hurt(target, source(target, DamageTypes.f_268511_, null), 10.0F), 1.0E-4F);
            // 120 ticks is six seconds at 20 ticks a second, the time in the dark that doubles the
            // bonus.
            TestWorld.tick(120);
            assertEquals(12.0F, hurt(target, source(target, DamageTypes.f_268511_, null), 10.0F), 1.0E-4F);
        } finally {
            target.m_9236_().m_7731_(roof, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
