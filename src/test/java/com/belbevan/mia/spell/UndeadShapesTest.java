/*
 * Casts the crimson-blood shapes through the real player cast and checks the services that hold
 * their state. That state covers the blood amount, the frost field, frost stacks on a mob, the
 * private cooldown and the Star of Calvaria stages. Each player is first given wisdom
 * advancements, which set the blood capacity, and then a blood amount; the world is then ticked so
 * timed pulses and preparation run. Refused casts are checked to leave blood and state as they
 * were.
 */
package com.belbevan.mia.spell;

import static com.belbevan.mia.spell.ShapeCasts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.combat.DistantSeaOfFrostService;
import com.belbevan.mia.combat.FrostStatusService;
import com.belbevan.mia.combat.StarOfCalvariaService;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;
import com.belbevan.mia.spell.undead.DistantSeaOfFrostShape;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** The undead shapes paid in crimson blood: the Distant Sea of Frost field and the Star of Calvaria preparation. */
class UndeadShapesTest {

    @Test
    void distantSeaOfFrostOpensForItsBloodEncrustsMobsInsideMakesMeleeHitsGrowStacksAndStartsItsPrivateCooldown() {
        ServerPlayer player = caster("frost_sea");
        // Wisdom is granted before the blood is set, because wisdom sets the blood capacity.
        wisdom(player, 1);
        CrimsonBloodService.setAmount(player, 1000);
        Dummy target = mobAhead(player, 6.0);

        cast(player, recipe(SpellRegistry.DISTANT_SEA_OF_FROST, SpellRegistry.SCORCHING_RAY));
        // 21 ticks let one 20-tick pulse run, which is worth two stacks.
        TestWorld.tick(21);

        assertTrue(DistantSeaOfFrostService.hasActive(player));
        // The whole 1000 blood is spent on opening the field.
        assertEquals(0, CrimsonBloodService.getAmount(player));
        assertEquals(2, FrostStatusService.getEncrustedStacks(target), "two stacks each 20-tick pulse");
        // More than 11000 ticks of cooldown is over nine minutes.
        assertTrue(PrivateSpellCooldownService.remainingTicks(player, DistantSeaOfFrostShape.PRIVATE_COOLDOWN_ID) > 11_000);
        // The owner's melee hit inside takes a stack more, and each stack raises the damage.
        target.m_6469_(player.m_269291_().m_269075_(player), 10.0F);
        // The hit adds its stack first and is then scaled by all three stacks. For example, at 0.1
        // per stack, 10 × 1.3 = 13 damage, leaving 987 health.
        assertEquals(1000.0F - 10.0F * (1 + 3 * MIACommonConfig.MELEE_VULNERABILITY_PER_FROST_STACK.get().floatValue()), target.m_21223_(), 1.0E-3F);
        assertEquals(3, FrostStatusService.getEncrustedStacks(target));
        // A second cast closes the field, as the next test shows.
        cast(player, recipe(SpellRegistry.DISTANT_SEA_OF_FROST, SpellRegistry.SCORCHING_RAY));
        target.m_146870_();
    }

    @Test
    void distantSeaOfFrostSecondCastClosesItAndTheNextIsRefusedByThePrivateCooldown() {
        ServerPlayer player = caster("frost_sea_cd");
        wisdom(player, 1);
        CrimsonBloodService.setAmount(player, 2000);
        // With 2000 blood, the first cast leaves 1000, the amount the final checks are measured
        // against.
        cast(player, recipe(SpellRegistry.DISTANT_SEA_OF_FROST, SpellRegistry.SCORCHING_RAY));
        TestWorld.tick(21);

        // The second cast closes the open field rather than opening another.
        cast(player, recipe(SpellRegistry.DISTANT_SEA_OF_FROST, SpellRegistry.SCORCHING_RAY));
        assertFalse(DistantSeaOfFrostService.hasActive(player), "closed");
        TestWorld.tick(21);
        clearMessages(player);
        // The third cast is refused by the cooldown the first one started. Blood staying at 1000
        // also shows that closing cost nothing.
        cast(player, recipe(SpellRegistry.DISTANT_SEA_OF_FROST, SpellRegistry.SCORCHING_RAY));

        assertFalse(DistantSeaOfFrostService.hasActive(player));
        assertEquals(1000, CrimsonBloodService.getAmount(player), "a refused cast costs no blood");
        assertTrue(messages(player).stream().anyMatch(m -> m.startsWith("message.mia.distant_sea_of_frost.in_cd")), messages(player).toString());
    }

    @Test
    void starOfCalvariaSpendsItsBloodIsReadyAfterThreeMinutesOfPreparationAndEndsWithTheCastersDeath() {
        ServerPlayer player = caster("calvaria");
        // Wisdom 4 is granted and blood is set to exactly BLOOD_COST, so spending it leaves 0.
        wisdom(player, 4);
        CrimsonBloodService.setAmount(player, StarOfCalvariaService.BLOOD_COST);

        cast(player, recipe(SpellRegistry.STAR_OF_CALVARIA, SpellRegistry.SCORCHING_RAY));

        assertTrue(StarOfCalvariaService.isPreparing(player));
        assertEquals(0, CrimsonBloodService.getAmount(player));
        // One tick past PREPARATION_TICKS moves the preparation to ready.
        TestWorld.tick(StarOfCalvariaService.PREPARATION_TICKS + 1);
        assertTrue(StarOfCalvariaService.isReady(player));
        // The death event is posted directly; the player is not actually killed.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, player.m_269291_().m_269075_(player)));
        assertFalse(StarOfCalvariaService.isReady(player));
    }

    @Test
    void starOfCalvariaRefusesACasterShortOfBloodAndARecastWhilePreparing() {
        ServerPlayer poor = caster("calvaria_poor");
        // This caster has no wisdom and no blood, so the cast is refused with the blood message.
        cast(poor, recipe(SpellRegistry.STAR_OF_CALVARIA, SpellRegistry.SCORCHING_RAY));
        assertFalse(StarOfCalvariaService.isPreparing(poor));
        assertTrue(messages(poor).contains("message.mia.insufficient_crimson_blood"));

        ServerPlayer player = caster("calvaria_recast");
        wisdom(player, 4);
        CrimsonBloodService.setAmount(player, StarOfCalvariaService.BLOOD_COST);
        cast(player, recipe(SpellRegistry.STAR_OF_CALVARIA, SpellRegistry.SCORCHING_RAY));
        TestWorld.tick(21);
        // Blood is refilled, so only the ongoing preparation can account for the refusal.
        CrimsonBloodService.setAmount(player, StarOfCalvariaService.BLOOD_COST);
        cast(player, recipe(SpellRegistry.STAR_OF_CALVARIA, SpellRegistry.SCORCHING_RAY));

        assertTrue(StarOfCalvariaService.isPreparing(player));
        // Blood still equals BLOOD_COST, so the recast took none.
        assertEquals(StarOfCalvariaService.BLOOD_COST, CrimsonBloodService.getAmount(player), "the recast takes no blood");
    }
}
