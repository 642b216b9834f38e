/*
 * Applies the mod's mob effects through the game's own add, remove, hurt and heal paths, and
 * checks the attribute values, health or event amounts that result. Two helpers post a
 * LivingHurtEvent built from a damage type with no attacker, which lets the damage listeners be
 * tested without applying damage. Many expected numbers assume a fresh test player at 20 health.
 * Tests that touch the cleanse and removal rules also go through MIAEffectProtection, whose
 * authorised removal is the only path shown to succeed for a protected effect.
 */
package com.belbevan.mia.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.combat.FrostStatusService;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.flesh.MIAAttributes;
import com.belbevan.mia.registry.MIAAttributeRegistry;
import com.belbevan.mia.registry.MIADamageTypes;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.ShapeCasts;
import com.belbevan.mia.spell.arcane_archer.ArcaneArrowState;
import com.belbevan.mia.spell.spellblade.etching.ApothicAttributes;
import com.belbevan.mia.util.MIAEffectProtection;
import com.mna.api.entities.DamageHelper;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** The mod's mob effects as the game applies them (addEffect, hurt, heal, removal), one group per effect family. */
class MobEffectsTest {

    /**
     * The source has no causing or direct entity; `at` only supplies the level whose registry
     * resolves the type key.
     */
    static DamageSource source(LivingEntity at, ResourceKey<DamageType> type) {
        return new DamageSource(at.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(type), null, null);
    }

    /**
     * Returns the amount left by the hurt listeners without changing health, so type-based
     * multipliers can be read directly.
     */
    static float hurt(LivingEntity target, ResourceKey<DamageType> type, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(target, source(target, type), amount);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }

    @Test
    void fireEtchingStanceMultipliesTheHoldersMeleeHits() {
        ServerPlayer attacker = TestWorld.newPlayer("etch_fire");
        ServerPlayer target = TestWorld.newPlayer("etch_fire_target");
        // Amplifier 1 is the second level. The 5-point melee hit takes 15, leaving 20 − 15 = 5, a
        // factor of 3.
        attacker.m_7292_(new MobEffectInstance(MIAEffectRegistry.ETCHING_FIRE.get(), 400, 1));

        target.m_6469_(attacker.m_269291_().m_269075_(attacker), 5.0F);

        assertEquals(20.0F - 15.0F, target.m_21223_(), 1.0E-4F);
    }

    @Test
    void loadedArrowEffectHandsItsPayloadToTheNextArrowAndLosingItDropsThePayload() {
        ServerPlayer archer = ShapeCasts.caster("archer");
        ShapeCasts.cast(archer, ShapeCasts.recipe(SpellRegistry.ARROW_OF_SLAYING, SpellRegistry.SCORCHING_RAY));
        assertTrue(archer.m_21023_(MIAEffectRegistry.LOADED_ARROW_OF_AQUATIC_SLAYING.get()));

        // The arrow uses a bare entity type built here, and its owner is set to the archer. It is
        // added to the level, which is when the loaded payload is handed over, and then removed
        // before its payload is read.
        Arrow arrow = new Arrow(new EntityType<>(null, MobCategory.MISC, EntityDimensions.m_20395_(0.5F, 0.5F), 4, 20,
                "minecraft:arrow"), archer.m_9236_());
        arrow.m_5602_(archer);
        archer.m_9236_().m_7967_(arrow);
        arrow.m_146870_();
        assertEquals(ArcaneArrowState.SLAY_AQUATIC, ArcaneArrowState.getArrowPayload(arrow).m_128461_(ArcaneArrowState.MODE));

        // Removing the loaded-arrow effect must empty the player's compound under
        // ArcaneArrowState.PLAYER_DATA, so no later arrow takes the payload.
        archer.m_21195_(MIAEffectRegistry.LOADED_ARROW_OF_AQUATIC_SLAYING.get());
        assertTrue(archer.getPersistentData().m_128469_(ArcaneArrowState.PLAYER_DATA).m_128456_());
    }

    @Test
    void gemstoneChainEffectsRaiseCritAttributesPerLevelAndResistRemoval() {
        ServerPlayer player = TestWorld.newPlayer("gem_chain");
        Attribute critDamage = ApothicAttributes.critDamage();
        Attribute critChance = ApothicAttributes.critChance();
        double damage0 = player.m_21133_(critDamage);
        double chance0 = player.m_21133_(critChance);

        // Amplifier 1 reads index 1 of the configured buster table, and amplifier 0 reads index 0
        // of the quick table.
        player.m_7292_(new MobEffectInstance(MIAEffectRegistry.BUSTER_CHAIN_CRIT_DAMAGE_UP.get(), 200, 1));
        player.m_7292_(new MobEffectInstance(MIAEffectRegistry.QUICK_CHAIN_CRIT_CHANCE_UP.get(), 200, 0));
        assertEquals(damage0 + MIACommonConfig.GEMSTONE_BUSTER[1].get(), player.m_21133_(critDamage), 1.0E-9);
        assertEquals(chance0 + MIACommonConfig.GEMSTONE_QUICK[0].get(), player.m_21133_(critChance), 1.0E-9);
        // Amplifiers past the third level read the third level's amount.
        player.m_7292_(new MobEffectInstance(MIAEffectRegistry.BUSTER_CHAIN_CRIT_DAMAGE_UP.get(), 200, 6));
        assertEquals(damage0 + MIACommonConfig.GEMSTONE_BUSTER[2].get(), player.m_21133_(critDamage), 1.0E-9);

        // Plain removal is refused and returns false. Only removeAuthorized takes the effect off,
        // and crit damage then returns to its starting value.
        assertFalse(player.m_21195_(MIAEffectRegistry.BUSTER_CHAIN_CRIT_DAMAGE_UP.get()));
        assertTrue(MIAEffectProtection.removeAuthorized(player, MIAEffectRegistry.BUSTER_CHAIN_CRIT_DAMAGE_UP.get()));
        assertEquals(damage0, player.m_21133_(critDamage), 1.0E-9);
    }

    @Test
    void runicShieldGivesTenPercentReductionPerLevel() {
        ServerPlayer player = TestWorld.newPlayer("runic_shield");
        // Amplifier 2 is level 3, giving 0.3 reduction, so a 10-point hit costs 7 and leaves 13.
        player.m_7292_(new MobEffectInstance(MIAEffectRegistry.RUNIC_SHIELD.get(), 200, 2));

        assertEquals(0.3D, player.m_21133_(MIAAttributeRegistry.DAMAGE_REDUCTION.get()), 1.0E-9);
        player.m_6469_(source(player, DamageTypes.f_268511_), 10.0F);
        assertEquals(20.0F - 7.0F, player.m_21223_(), 1.0E-4F);
    }

    @Test
    void steadyStridesSlowsFivePercentPerLevelUpToTheCapAndStaysOnThroughCleansing() {
        ServerPlayer player = TestWorld.newPlayer("steady");
        double speed = player.m_21133_(Attributes.f_22279_);

        // A duration of -1 keeps the effect without timing out. Amplifier 3 is four levels at 5%,
        // so speed becomes 0.8 of the base.
        player.m_7292_(new MobEffectInstance(MIAEffectRegistry.STEADY_STRIDES.get(), -1, 3));
        assertEquals(speed * 0.8D, player.m_21133_(Attributes.f_22279_), 1.0E-9);
        // Amplifier 40 reads back as 18, the cap. Nineteen levels × 5% = 95% slower, so 0.05 of
        // the base speed is left.
        player.m_7292_(new MobEffectInstance(MIAEffectRegistry.STEADY_STRIDES.get(), -1, 40));
        assertEquals(18, player.m_21124_(MIAEffectRegistry.STEADY_STRIDES.get()).m_19564_());
        assertEquals(speed * 0.05D, player.m_21133_(Attributes.f_22279_), 1.0E-9);

        // The cleanse call is expected to return false and leave steady strides in place.
        assertFalse(player.m_21219_());
        assertTrue(player.m_21023_(MIAEffectRegistry.STEADY_STRIDES.get()));
    }

    @Test
    void theBlackGrailCapsAmplifierHealthAndHealingAndBoostsAttack() {
        ServerPlayer player = TestWorld.newPlayer("grail");
        player.m_21051_(Attributes.f_22281_).m_22100_(4.0D);

        // Amplifier 2 is three levels at 5% each, so attack 4 becomes 4 × 1.15.
        player.m_7292_(new MobEffectInstance(MIAEffectRegistry.THE_BLACK_GRAIL.get(), -1, 2));
        assertEquals(4.0D * 1.15D, player.m_21133_(Attributes.f_22281_), 1.0E-9);
        // The attributes add-on's spell damage multiplier (1 for a player) gets the same bonus.
        assertEquals(1.15D, player.m_21133_(MIAAttributes.spellDamageMultiplier()), 1.0E-9);
        // Level 3 allows 70% of the 20 maximum: 14, trimmed on the next tick and on every heal.
        TestWorld.tick(1);
        assertEquals(14.0F, player.m_21223_(), 1.0E-4F);
        // Health is set to 12 and then healed by 5. The heal would reach 17 but is trimmed back to
        // the 14 cap.
        player.m_21153_(12.0F);
        player.m_5634_(5.0F);
        assertEquals(14.0F, player.m_21223_(), 1.0E-4F);

        // Amplifier 30 is capped to 8, nine levels, so the attack bonus is 1.45. Plain removal is
        // refused, as for the chain effects.
        player.m_7292_(new MobEffectInstance(MIAEffectRegistry.THE_BLACK_GRAIL.get(), -1, 30));
        assertEquals(8, player.m_21124_(MIAEffectRegistry.THE_BLACK_GRAIL.get()).m_19564_());
        assertEquals(4.0D * 1.45D, player.m_21133_(Attributes.f_22281_), 1.0E-9);
        assertFalse(player.m_21195_(MIAEffectRegistry.THE_BLACK_GRAIL.get()));
    }

    @Test
    void frostStatusesStackEncrustingIntoAFreezeAndBrittleDoublesBluntHits() {
        ServerPlayer target = TestWorld.newPlayer("encrusted");
        // Amplifier 2 counts as 3 encrusted stacks.
        target.m_7292_(new MobEffectInstance(MIAEffectRegistry.ENCRUSTED_WITH_FROST.get(), 200, 2));
        assertEquals(3, FrostStatusService.getEncrustedStacks(target));
        assertEquals(2, target.m_21124_(MIAEffectRegistry.ENCRUSTED_WITH_FROST.get()).m_19564_());

        // Amplifier 6 pushes the stacks over the threshold into the frozen state, and the stack
        // count is reset to 0.
        target.m_7292_(new MobEffectInstance(MIAEffectRegistry.ENCRUSTED_WITH_FROST.get(), 200, 6));
        assertTrue(FrostStatusService.isIdeaFrozen(target));
        assertEquals(0, FrostStatusService.getEncrustedStacks(target));

        ServerPlayer brittle = TestWorld.newPlayer("brittle");
        brittle.m_7292_(new MobEffectInstance(MIAEffectRegistry.BRITTLE.get(), 200, 0));
        // Brittle doubles bludgeoning, 4 to 8, and leaves the other damage type tested at 4.
        assertEquals(8.0F, hurt(brittle, MIADamageTypes.BLUDGEONING, 4.0F), 1.0E-4F);
        assertEquals(4.0F, hurt(brittle, DamageTypes.f_268511_, 4.0F), 1.0E-4F);
    }

    @Test
    void nightmareRemovalForgetsTheDamageTypesSeenSoFar() {
        ServerPlayer target = TestWorld.newPlayer("nightmare_cleared");
        target.m_7292_(new MobEffectInstance(MIAEffectRegistry.NIGHTMARE.get(), 400, 0));
        // Only the attack event is posted, so the psychic type is recorded without dealing damage.
        // The removal on the next line must forget it.
        MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(target, source(target, MIADamageTypes.PSYCHIC), 1.0F));

        target.m_21195_(MIAEffectRegistry.NIGHTMARE.get());
        target.m_7292_(new MobEffectInstance(MIAEffectRegistry.NIGHTMARE.get(), 400, 0));
        target.m_6469_(source(target, MIADamageTypes.NECROTIC), 10.0F);

        // Only the necrotic hit counts now: 1 + 1 * 0.03.
        assertEquals(20.0F - 10.3F, target.m_21223_(), 1.0E-4F);
    }

    @Test
    void arsonistsOilMakesChilledTargetsBurnHarderAndTakesAwayFrostVulnerability() {
        ServerPlayer oiled = TestWorld.newPlayer("oiled");
        oiled.m_7292_(new MobEffectInstance(MIAEffectRegistry.CHILLED.get(), 200, 0));
        oiled.m_7292_(new MobEffectInstance(MIAEffectRegistry.ARSONISTS_OIL.get(), 200, 0));

        // Chilled plus oil doubles the fire hit, 4 to 8, while frost stays at 4.
        assertEquals(8.0F, hurt(oiled, DamageTypes.f_268631_, 4.0F), 1.0E-4F);
        assertEquals(4.0F, hurt(oiled, DamageHelper.FROST, 4.0F), 1.0E-4F);
        // Oil alone (no chill, soak or fire) changes nothing.
        ServerPlayer dry = TestWorld.newPlayer("oiled_dry");
        dry.m_7292_(new MobEffectInstance(MIAEffectRegistry.ARSONISTS_OIL.get(), 200, 0));
        assertEquals(4.0F, hurt(dry, DamageTypes.f_268631_, 4.0F), 1.0E-4F);
    }

    @Test
    void effectProtectionKeepsChainStatesAndGuardedBuffsThroughCleansing() {
        ServerPlayer player = TestWorld.newPlayer("protected");
        MobEffect buff = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("magichem", "equanimity"));
        MobEffect harm = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("mna", "entangle"));
        // Buff removal resistance guards the magichem buff through a plain cleanse, while the
        // mana-and-artifice harmful effect is still removed.
        player.m_7292_(new MobEffectInstance(MIAEffectRegistry.BUFF_REMOVAL_RESISTANCE_UP.get(), 200, 0));
        player.m_7292_(new MobEffectInstance(MIAEffectRegistry.RUNIC_SHIELD.get(), 200, 0));
        player.m_7292_(new MobEffectInstance(buff, 200, 0));
        player.m_7292_(new MobEffectInstance(harm, 200, 0));

        player.m_21219_();
        assertFalse(player.m_21023_(harm));
        assertTrue(player.m_21023_(buff) && player.m_21023_(MIAEffectRegistry.RUNIC_SHIELD.get()));

        // A cure scope (milk and the like) may strip the guarded buff, never the chain states.
        MIAEffectProtection.Scope scope = MIAEffectProtection.openCurePotionEffectsScope(player);
        try {
            player.m_21219_();
        } finally {
            scope.close();
        }
        assertFalse(player.m_21023_(buff));
        assertTrue(player.m_21023_(MIAEffectRegistry.RUNIC_SHIELD.get())
                && player.m_21023_(MIAEffectRegistry.BUFF_REMOVAL_RESISTANCE_UP.get()));
        // Authorised removal takes runic shield off, and the damage reduction it granted drops
        // back to 0.
        assertTrue(MIAEffectProtection.removeAuthorized(player, MIAEffectRegistry.RUNIC_SHIELD.get()));
        assertNull(player.m_21124_(MIAEffectRegistry.RUNIC_SHIELD.get()));
        assertEquals(0.0D, player.m_21133_(MIAAttributeRegistry.DAMAGE_REDUCTION.get()), 1.0E-9);
    }
}
