/*
 * Tests the flesh organs by installing them on test players through FleshSublimationState and then
 * posting the events each organ reacts to. Damage counts as spell damage only when it is posted
 * inside SpellDamageContext.run. Rote progress counts as coming from a cast only between
 * RoteProgressContext's begin and end calls. For that reason the tests wrap events in these
 * contexts and compare the results against unwrapped events. Expected numbers are computed from
 * the live MIACommonConfig values, and any value a test changes is restored in a finally block.
 */
package com.belbevan.mia.flesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.registry.MIADamageTypes;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.ShapeCasts;
import com.mna.Registries;
import com.mna.api.capabilities.resource.ICastingResource;
import com.mna.spells.crafting.SpellRecipe;
import com.mna.api.events.RoteProgressGainedEvent;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;
import com.mna.capabilities.worlddata.WorldMagicProvider;
import com.mna.entities.EntityInit;
import com.mna.entities.constructs.animated.Construct;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** Flesh organs: lich marrow bonus and kill stacks, purgatorial blood follow-up, arcane brain rote speed, clone. */
class FleshSublimationEventsTest {

    /**
     * Builds a source of the mod's necrotic damage type, looked up in the level's damage-type
     * registry, with the caster as both the direct and the causing entity.
     */
    static DamageSource spellSource(ServerPlayer caster) {
        return new DamageSource(caster.m_9236_().m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_268580_)
                .m_246971_(MIADamageTypes.NECROTIC), caster, caster);
    }

    /**
     * Posts the hurt event without hurting the target, so only listeners' changes to the amount
     * show. Health moves only if a listener deals damage of its own. Returns the amount after all
     * listeners have run.
     */
    static float spellHurt(ServerPlayer caster, LivingEntity target, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(target, spellSource(caster), amount);
        SpellDamageContext.run(caster, () -> MinecraftForge.EVENT_BUS.post(event));
        return event.getAmount();
    }

    @Test
    void lichMarrowScalesSpellDamageByHarmfulLevelsAndPurgatorialBloodAddsAFollowUpHit() {
        ServerPlayer caster = TestWorld.newPlayer("flesh_caster");
        ServerPlayer target = TestWorld.newPlayer("flesh_target");
        FleshSublimationState.install(caster, FleshOrgan.LICH_MARROW);
        FleshSublimationState.install(caster, FleshOrgan.PURGATORIAL_BLOOD);
        // Amplifier 1 gives two harmful levels on the target, hence the factor 2 in the expected
        // bonus.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200, 1));

        float amount = spellHurt(caster, target, 10.0F);

        double bonus = 2 * MIACommonConfig.FLESH_LICH_MARROW_SPELL_DAMAGE_PER_NEGATIVE_EFFECT_LEVEL.get();
        // Worked example: with a per-level value of 0.1, the bonus is 0.2 and the hit becomes 10 ×
        // 1.2 = 12.
        assertEquals(10.0F * (1.0F + bonus), amount, 1.0E-4F);
        double extra = amount * MIACommonConfig.FLESH_PURGATORIAL_BLOOD_PURGATORIAL_DAMAGE_RATIO.get();
        // The main hit was only posted, never applied, so the drop from 20 health is the follow-up
        // hit alone: the amount × the purgatorial ratio.
        assertEquals(20.0F - extra, target.m_21223_(), 1.0E-3F);
        // Melee (no spell context) gets neither.
        ServerPlayer other = TestWorld.newPlayer("flesh_melee_target");
        LivingHurtEvent melee = new LivingHurtEvent(other, spellSource(caster), 10.0F);
        MinecraftForge.EVENT_BUS.post(melee);
        assertEquals(10.0F, melee.getAmount());
        assertEquals(20.0F, other.m_21223_());
    }

    /** Through the game's hurt path the follow-up lands inside the main hit's hurt cooldown, which its damage type bypasses. */
    @Test
    void purgatorialBloodFollowUpLandsThroughTheHurtCooldown() {
        ServerPlayer caster = TestWorld.newPlayer("flesh_hurt_caster");
        ServerPlayer target = TestWorld.newPlayer("flesh_hurt_target");
        FleshSublimationState.install(caster, FleshOrgan.PURGATORIAL_BLOOD);

        // Through the real hurt path both hits land, giving 20 − 10 − 10 × ratio. Lich marrow is
        // not installed here, so the main hit stays at 10.
        SpellDamageContext.run(caster, () -> target.m_6469_(spellSource(caster), 10.0F));

        double extra = 10.0F * MIACommonConfig.FLESH_PURGATORIAL_BLOOD_PURGATORIAL_DAMAGE_RATIO.get();
        assertEquals(10.0F - extra, target.m_21223_(), 1.0E-3F);
    }

    @Test
    void lichMarrowGainsAStackForKillingItsLastSpellTarget() {
        ServerPlayer caster = TestWorld.newPlayer("lich_killer");
        FleshSublimationState.install(caster, FleshOrgan.LICH_MARROW);
        caster.getCapability(PlayerMagicProvider.MAGIC).ifPresent(magic -> magic.setMagicLevel(5));
        int typesPerStack = MIACommonConfig.FLESH_LICH_MARROW_NON_UNDEAD_TYPES_PER_STACK.get();
        // One distinct non-undead kill type per stack. The previous value is restored in finally
        // because the config is global.
        MIACommonConfig.FLESH_LICH_MARROW_NON_UNDEAD_TYPES_PER_STACK.set(1);
        try {
            Construct victim = EntityInit.ANIMATED_CONSTRUCT.get().m_20615_(caster.m_9236_());
            assertNotNull(victim);
            // The spell hit makes the construct the caster's last spell target, which the death
            // event then credits.
            spellHurt(caster, victim, 1.0F);

            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(victim, spellSource(caster)));

            assertEquals(1, FleshSublimationState.lichStacks(caster));
            assertFalse(caster.sentMessages.isEmpty());
            // A single stack yields exactly the flat per-stack spell damage, read through the
            // spellDamage attribute.
            assertEquals(MIACommonConfig.FLESH_LICH_MARROW_FLAT_SPELL_DAMAGE_PER_STACK.get(),
                    caster.m_21133_(MIAAttributes.spellDamage()), 1.0E-6);
            // A second kill of the same type adds nothing; one of another type adds a stack.
            Construct again = EntityInit.ANIMATED_CONSTRUCT.get().m_20615_(caster.m_9236_());
            spellHurt(caster, again, 1.0F);
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(again, spellSource(caster)));
            assertEquals(1, FleshSublimationState.lichStacks(caster));
            ServerPlayer other = TestWorld.newPlayer("lich_victim");
            spellHurt(caster, other, 1.0F);
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(other, spellSource(caster)));
            assertEquals(2, FleshSublimationState.lichStacks(caster));
        } finally {
            MIACommonConfig.FLESH_LICH_MARROW_NON_UNDEAD_TYPES_PER_STACK.set(typesPerStack);
        }
    }

    @Test
    void arcaneBrainSpeedsRoteProgressOnlyFromSpellCasts() {
        ServerPlayer player = TestWorld.newPlayer("arcane_brain");
        FleshSublimationState.install(player, FleshOrgan.ARCANE_BRAIN);
        var component = Registries.SpellEffect.get().getValue(SpellRegistry.SHADOW_DRAIN);

        RoteProgressGainedEvent outside = new RoteProgressGainedEvent(player, component, 2.0F);
        MinecraftForge.EVENT_BUS.post(outside);
        RoteProgressGainedEvent cast = new RoteProgressGainedEvent(player, component, 2.0F);
        // Only progress gained between begin and end counts as coming from a spell cast. end sits
        // in finally so the flag is cleared even if a listener throws.
        RoteProgressContext.beginSpellCastProgress();
        try {
            MinecraftForge.EVENT_BUS.post(cast);
        } finally {
            RoteProgressContext.endSpellCastProgress();
        }

        assertEquals(2.0F, outside.getAmount());
        // The event posted outside the context keeps its 2.0, while the one inside is multiplied
        // by the configured speed.
        assertEquals(2.0F * MIACommonConfig.FLESH_ARCANE_BRAIN_ROTE_PROGRESSION_SPEED.get(), cast.getAmount(), 1.0E-4);
    }

    @Test
    void faeryEyeRefundsPartOfTheManaAStormPulseTakes() {
        ServerPlayer player = ShapeCasts.caster("faery_eye");
        ServerPlayer plain = ShapeCasts.caster("faery_eye_missing");
        FleshSublimationState.install(player, FleshOrgan.FAERY_EYE);
        // The same storm spell is cast by the organ holder and by a player without the organ.
        SpellRecipe storm = ShapeCasts.recipe(SpellRegistry.STORM, SpellRegistry.SCORCHING_RAY);
        // The player's wellsprings double their Eldrin generation for the spell's affinity.
        player.m_9236_().getCapability(WorldMagicProvider.MAGIC).ifPresent(magic -> magic.getWellspringRegistry()
                .setEldrinGenerationMultiplier(player.m_20148_(), storm.getHighestAffinity().getShiftAffinity(), 2.0F));
        ServerPlayer[] both = {player, plain};
        for (ServerPlayer p : both) {
            ShapeCasts.cast(p, storm);
            // Mana is reset to 100 after each cast, so any mana missing later is the pulse's cost
            // alone.
            mana(p).setAmount(100.0F);
        }

        // The storm's first pulse, 10 ticks on, pays a quarter of the spell's cost.
        TestWorld.tick(11);
        float paid = 100.0F - mana(plain).getAmount();
        assertTrue(paid > 0.0F);
        // The refund rate is the multiplier 2 times the per-multiplier refund, capped at the
        // maximum refund.
        double rate = Math.min(MIACommonConfig.FLESH_FAERY_EYE_MAX_MANA_REFUND.get(),
                2.0D * MIACommonConfig.FLESH_FAERY_EYE_MANA_REFUND_PER_GENERATION_MULTIPLIER.get());
        // Worked example: if the plain caster paid 8 and the rate is 0.25, the organ holder ends
        // at 100 − 8 + 2 = 94.
        assertEquals(100.0F - paid + paid * (float) rate, mana(player).getAmount(), 1.0E-3F);
        for (ServerPlayer p : both) ShapeCasts.cast(p, storm);
    }

    /**
     * Throws IllegalStateException when the player lacks the magic capability.
     */
    static ICastingResource mana(ServerPlayer player) {
        return player.getCapability(PlayerMagicProvider.MAGIC).orElseThrow(IllegalStateException::new).getCastingResource();
    }

    @Test
    void installedOrgansSurviveRespawn() {
        ServerPlayer original = TestWorld.newPlayer("flesh_original");
        ServerPlayer respawned = TestWorld.newPlayer("flesh_respawned");
        FleshSublimationState.install(original, FleshOrgan.FAERY_EYE);

        // A clone after a death (true); the installed organ must carry over to the new player.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, original, true));

        assertTrue(FleshSublimationState.has(respawned, FleshOrgan.FAERY_EYE));
    }
}
