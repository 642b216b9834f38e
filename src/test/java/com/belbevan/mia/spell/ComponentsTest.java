/*
 * Applies each registered spell component straight to a target through its ApplyEffect, without a
 * full cast, and checks the damage, the effects and the damage type. It then checks rules that
 * span components: reactions with burning or freezing targets, the undead bonus, hits through
 * invulnerability frames, effects driven by the shape, and the per-cast cloud budget. A static
 * block boots the test world and adds a lowest-priority LivingDamageEvent listener that records
 * each entity's last damage source in LAST_HIT, which assertHit reads. Expected values assume the
 * target starts at 20, for example 20 less a base 5.
 */
package com.belbevan.mia.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.combat.AcidAreaEntity;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.registry.MIADamageTypes;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.gemstone.GemstoneCharge;
import com.belbevan.mia.spell.gemstone.GemstoneDefinition;
import com.belbevan.mia.spell.gemstone.GemstoneDefinitions;
import com.mna.Registries;
import com.mna.api.effects.MAEffects;
import com.mna.api.entities.DamageHelper;
import com.mna.api.events.SpellCastEvent;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.SpellCastingResultCode;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;


import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/**
 * Each registered spell component reached through the magic mod's component registry and applied
 * to a target in the launcher's level, then the rules those components rest on.
 */
class ComponentsTest {
    /**
     * Tolerance for float comparisons, which include products such as 5 × 1.09.
     */
    private static final float EPS = 1.0E-4F;
    /** The damage source of the last hit that reached each entity's health. */
    private static final Map<Entity, DamageSource> LAST_HIT = new WeakHashMap<>();
    /**
     * Shared across all tests; near uses it to cycle through eight spots.
     */
    private static int nextSpot;

    static {
        // Runs once when the class loads, before any test looks up a registry or applies a
        // component.
        TestWorld.boot();
        // LOWEST priority with receiveCanceled false records only damage events that no other
        // listener cancelled, so the recorded source belongs to damage that went on to be applied.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDamageEvent.class,
                event -> LAST_HIT.put(event.getEntity(), event.getSource()));
    }

    // ---- the components, one test each ----

    @Test
    void castPotionAppliesTheReagentCapturedOnCastScaledByMagnitude() {
        ServerPlayer caster = caster("cp");
        ServerPlayer target = near(caster, "cp_target");
        // The reagent is a potion with Chilled at amplifier 0 for 200 ticks, placed in the
        // caster's main hand.
        ItemStack potion = PotionUtils.m_43552_(new ItemStack(Items.f_42589_),
                List.of(new MobEffectInstance(MIAEffectRegistry.CHILLED.get(), 200, 0)));
        caster.m_21008_(InteractionHand.MAIN_HAND, potion);
        SpellRecipe recipe = recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.CAST_POTION);
        SpellContext context = new SpellContext(caster.m_9236_(), recipe);

        // Posting the cast event is what captures the reagent into this context; the event must
        // not be cancelled.
        assertFalse(MinecraftForge.EVENT_BUS.post(new SpellCastEvent(new SpellSource(caster, InteractionHand.MAIN_HAND), recipe, context)));
        assertTrue(caster.m_21205_().m_41619_(), "the reagent is taken from the hand on cast");
        // Magnitude is set to 1 after the capture; the expected Chilled is amplifier 1 for 100
        // ticks, against the potion's 0 and 200.
        recipe.getComponent(0).setValue(Attribute.MAGNITUDE, 1.0F);

        // The same context is passed in, because the captured reagent lives in it.
        assertEquals(ComponentApplicationResult.SUCCESS, apply(recipe, context, caster, target));
        MobEffectInstance chilled = target.m_21124_(MIAEffectRegistry.CHILLED.get());
        assertNotNull(chilled);
        assertEquals(1, chilled.m_19564_());
        assertEquals(100, chilled.m_19557_());
    }

    @Test
    void baneCursesATargetSoThatItsAttackDeliversTheTemplateTheBestowCurseCastStored() {
        ServerPlayer caster = caster("bane");
        ServerPlayer target = near(caster, "bane_target");
        ServerPlayer victim = near(caster, "bane_victim");
        SpellRecipe bane = recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.BANE);
        // Before any Bestow Curse cast there is no stored template, so Bane fails.
        assertEquals(ComponentApplicationResult.FAIL, apply(bane, caster, target), "no template yet");

        // A full Bestow Curse cast with Torrent stores the template; type id 10 is the NBT
        // compound tag.
        ShapeCasts.cast(caster, recipe(SpellRegistry.BESTOW_CURSE, SpellRegistry.TORRENT));
        assertTrue(caster.getPersistentData().m_128425_("mia_curse_template", 10), "kept with the player's data");
        assertEquals(ComponentApplicationResult.SUCCESS, apply(bane, caster, target));
        // Precision 0: nothing lands until the cursed target attacks, and then on the target, not its victim.
        assertEquals(20.0F, target.m_21223_(), EPS);

        // The cursed target hits the victim for 1. The target then takes the template's Torrent
        // hit, 20 down to 10 as in the Torrent test, and the victim loses only the 1.
        victim.m_6469_(target.m_269291_().m_269075_(target), 1.0F);
        assertEquals(10.0F, target.m_21223_(), EPS);
        assertEquals(19.0F, victim.m_21223_(), EPS);
        assertHit(target, MIADamageTypes.SPELL_PIERCING);
    }

    @Test
    void manualAutomationCollectsNothingWithoutAnActiveAutomationCast() {
        ServerPlayer caster = caster("ma");
        SpellRecipe recipe = recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.MANUAL_AUTOMATION);
        IModifiedSpellPart<SpellEffect> part = recipe.getComponent(0);
        // A block target at the caster's x, y 63 and z 0.
        SpellTarget block = new SpellTarget(BlockPos.m_274561_(caster.m_20185_(), 63, 0), null);

        assertEquals(ComponentApplicationResult.FAIL, part.getPart().ApplyEffect(new SpellSource(caster, InteractionHand.MAIN_HAND),
                block, part, new SpellContext(caster.m_9236_(), recipe)));
        // SpellCaster returns results keyed by part; the entry for this part must be FAIL for an
        // entity target.
        assertEquals(ComponentApplicationResult.FAIL, SpellCaster.ApplyComponents(recipe, new SpellSource(caster, InteractionHand.MAIN_HAND),
                new SpellTarget(caster), new SpellContext(caster.m_9236_(), recipe)).get(part.getPart()), "it never targets entities");
    }

    @Test
    void arrowOfManyTargetsLoadsOnlyTheCaster() {
        ServerPlayer caster = caster("aomt");
        ServerPlayer other = near(caster, "aomt_other");
        SpellRecipe recipe = recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.ARROW_OF_MANY_TARGETS);

        // Applied to another player it fails and adds no effect; applied to the caster it succeeds
        // with a 1200-tick effect.
        assertEquals(ComponentApplicationResult.FAIL, apply(recipe, caster, other));
        assertFalse(other.m_21023_(MIAEffectRegistry.LOADED_ARROW_OF_MANY_TARGETS.get()));
        assertEquals(ComponentApplicationResult.SUCCESS, apply(recipe, caster, caster));
        assertEquals(1200, caster.m_21124_(MIAEffectRegistry.LOADED_ARROW_OF_MANY_TARGETS.get()).m_19557_());
    }

    @Test
    void torrentDealsSpellPiercingDamage() {
        ServerPlayer caster = caster("torrent");
        ServerPlayer target = near(caster, "torrent_target");
        assertEquals(ComponentApplicationResult.SUCCESS, apply(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.TORRENT), caster, target));
        // 20 less a 10-point hit leaves 10.
        assertEquals(10.0F, target.m_21223_(), EPS);
        assertHit(target, MIADamageTypes.SPELL_PIERCING);
    }

    @Test
    void hydroImpactBludgeonsAndSoaksForTheBaseDamageInSeconds() {
        ServerPlayer caster = caster("hydro");
        ServerPlayer target = near(caster, "hydro_target");
        apply(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.HYDRO_IMPACT), caster, target);
        // 20 less a base 5 leaves 15, and Soaked lasts 100 ticks, 5 seconds at 20 ticks a second,
        // matching the base damage.
        assertEquals(15.0F, target.m_21223_(), EPS);
        assertHit(target, MIADamageTypes.BLUDGEONING);
        assertEquals(100, target.m_21124_(MAEffects.SOAKED).m_19557_());
    }

    @Test
    void windBladeSlashesAndSpreadsSoakedToNeighbours() {
        ServerPlayer caster = caster("wind");
        ServerPlayer target = near(caster, "wind_target");
        ServerPlayer neighbour = TestWorld.newPlayer("wind_neighbour");
        // The neighbour stands half a block along x from the target.
        neighbour.m_6034_(target.m_20185_() + 0.5D, target.m_20186_(), target.m_20189_());
        target.m_7292_(new MobEffectInstance(MAEffects.SOAKED, 200, 0));

        apply(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.WIND_BLADE), caster, target);

        // A 4-point hit. The target's pre-existing 200-tick soak now reads 100, while the
        // neighbour gets a full 200.
        assertEquals(16.0F, target.m_21223_(), EPS);
        assertHit(target, MIADamageTypes.SLASHING);
        assertEquals(100, target.m_21124_(MAEffects.SOAKED).m_19557_());
        assertEquals(200, neighbour.m_21124_(MAEffects.SOAKED).m_19557_());
    }

    @Test
    void wintersBreathChillsAndDealsFrostDamage() {
        ServerPlayer caster = caster("winter");
        ServerPlayer target = near(caster, "winter_target");
        apply(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.WINTERS_BREATH), caster, target);
        // On a target that is not burning, Chilled lasts 240 ticks and no Brittle is added; the
        // burning case is in waterAndFrostReactWithBurningAndFreezingTargets.
        assertEquals(240, target.m_21124_(MIAEffectRegistry.CHILLED.get()).m_19557_());
        assertFalse(target.m_21023_(MIAEffectRegistry.BRITTLE.get()));
        assertEquals(20.0F - 5.0F * 2, target.m_21223_(), EPS, "the chill lands first, so the frost hit is doubled");
        assertHit(target, DamageHelper.FROST);
    }

    @Test
    void sonicBoomDealsSonicBoomDamage() {
        ServerPlayer caster = caster("sonic");
        ServerPlayer target = near(caster, "sonic_target");
        apply(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.SONIC_BOOM), caster, target);
        assertEquals(15.0F, target.m_21223_(), EPS);
        assertHit(target, DamageTypes.f_268679_);
    }

    @Test
    void coronalRadianceDealsRadiantDamage() {
        ServerPlayer caster = caster("coronal");
        ServerPlayer target = near(caster, "coronal_target");
        apply(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.CORONAL_RADIANCE), caster, target);
        assertEquals(15.0F, target.m_21223_(), EPS);
        assertHit(target, MIADamageTypes.RADIANT);
    }

    @Test
    void disintegrateDealsForceDamage() {
        ServerPlayer caster = caster("disint");
        // The target is a TestMob of the ordinary type instead of a player.
        Mob target = mob(caster, false);
        apply(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.DISINTEGRATE), caster, target);
        assertEquals(10.0F, target.m_21223_(), EPS);
        assertHit(target, MIADamageTypes.FORCE);
    }

    @Test
    void fracturedAwarenessGivesNightmareAndPsychicDamage() {
        ServerPlayer caster = caster("fract");
        ServerPlayer target = near(caster, "fract_target");
        SpellRecipe recipe = recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.FRACTURED_AWARENESS);
        // Magnitude 3 gives Nightmare amplifier 2 for 100 ticks, and 5 × 1.09 = 5.45 leaves 14.55.
        recipe.getComponent(0).setValue(Attribute.MAGNITUDE, 3.0F);
        apply(recipe, caster, target);
        assertEffect(target, MIAEffectRegistry.NIGHTMARE.get(), 2, 100);
        assertEquals(20.0F - 5.0F * 1.09F, target.m_21223_(), EPS, "the nightmare lands first and deepens the hit");
        assertHit(target, MIADamageTypes.PSYCHIC);
    }

    @Test
    void shadowDrainCursesAndDealsNecroticDamage() {
        ServerPlayer caster = caster("shadow");
        ServerPlayer target = near(caster, "shadow_target");
        SpellRecipe recipe = recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.SHADOW_DRAIN);
        // Duration 10 gives a 200-tick curse, 10 seconds at 20 ticks, and 5 × 1.1 = 5.5 leaves
        // 14.5.
        recipe.getComponent(0).setValue(Attribute.DURATION, 10.0F);
        apply(recipe, caster, target);
        assertEffect(target, MIAEffectRegistry.SHADOW_CURSE.get(), 0, 200);
        assertEquals(20.0F - 5.0F * 1.1F, target.m_21223_(), EPS, "the curse lands first and deepens the hit");
        assertHit(target, MIADamageTypes.NECROTIC);
    }

    @Test
    void vitriolicSphereDealsAcidDamageAndLeavesAnAcidPoolUnderTheTarget() {
        ServerPlayer caster = caster("acid");
        ServerPlayer target = near(caster, "acid_target");
        // A plain block is placed under the target at y 63 so the pool has ground to form on; flag
        // 3 is the standard update flag.
        caster.m_9236_().m_7731_(BlockPos.m_274561_(target.m_20185_(), 63, target.m_20189_()),
                new Block(BlockBehaviour.Properties.m_284310_()).m_49966_(), 3);
        target.m_6853_(true);

        apply(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.VITRIOLIC_SPHERE), caster, target);

        assertEquals(15.0F, target.m_21223_(), EPS);
        assertHit(target, MIADamageTypes.ACID);
        // The pool must be within 2 blocks of the target, that is, a squared distance under 4.
        assertTrue(caster.m_9236_().allEntities().stream().anyMatch(e -> e instanceof AcidAreaEntity
                && e.m_20182_().m_82557_(target.m_20182_()) < 4.0D), "an acid pool is spawned at the target");
    }

    @Test
    void serpentStingStacksPoisonAndDealsMoreDamagePerLevel() {
        ServerPlayer caster = caster("sting");
        ServerPlayer target = near(caster, "sting_target");
        SpellRecipe recipe = recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.SERPENT_STING);
        // Magnitude 3: the first hit, 5 × 1.1 = 5.5, leaves 14.5; after the second application the
        // effect stands at amplifier 1 for 120 ticks.
        recipe.getComponent(0).setValue(Attribute.MAGNITUDE, 3.0F);

        apply(recipe, caster, target);
        assertEquals(20.0F - 5.0F * 1.1F, target.m_21223_(), EPS);
        assertHit(target, MIADamageTypes.POISON);
        apply(recipe, caster, target);
        assertEffect(target, MobEffects.f_19614_, 1, 120);
    }

    @Test
    void numerologyCrestStrikesWithLightning() {
        ServerPlayer caster = caster("crest");
        ServerPlayer target = near(caster, "crest_target");
        apply(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.NUMEROLOGY_CREST), caster, target);
        assertEquals(15.0F, target.m_21223_(), EPS);
        assertHit(target, DamageHelper.LIGHTNING);
    }

    @Test
    void scorchingRaySumsItsRaysIntoOneFireHit() {
        ServerPlayer caster = caster("ray");
        ServerPlayer target = near(caster, "ray_target");
        apply(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.SCORCHING_RAY), caster, target);
        // Three rays of 2 are summed into one hit: 20 − 6 = 14.
        assertEquals(20.0F - 2.0F * 3, target.m_21223_(), EPS);
        assertHit(target, DamageTypes.f_268631_);
    }

    @Test
    void myPaceTogglesSteadyStridesOnTheCasterWithTheLevelFromSpeed() {
        ServerPlayer caster = caster("pace");
        SpellRecipe recipe = recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.MY_PACE);
        // Speed 90 gives Steady Strides at amplifier 1 with duration −1, the game's infinite
        // duration; a second application removes it.
        recipe.getComponent(0).setValue(Attribute.SPEED, 90.0F);

        assertEquals(ComponentApplicationResult.SUCCESS, apply(recipe, caster, caster));
        assertEffect(caster, MIAEffectRegistry.STEADY_STRIDES.get(), 1, -1);
        apply(recipe, caster, caster);
        assertFalse(caster.m_21023_(MIAEffectRegistry.STEADY_STRIDES.get()));
    }

    @Test
    void aureaPoculumTogglesTheBlackGrailWithTheLevelFromPrecision() {
        ServerPlayer caster = caster("grail");
        SpellRecipe recipe = recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.AUREA_POCULUM);
        // Precision 3 gives The Black Grail at amplifier 2, infinite; a second application removes
        // it.
        recipe.getComponent(0).setValue(Attribute.PRECISION, 3.0F);

        assertEquals(ComponentApplicationResult.SUCCESS, apply(recipe, caster, caster));
        assertEffect(caster, MIAEffectRegistry.THE_BLACK_GRAIL.get(), 2, -1);
        apply(recipe, caster, caster);
        assertFalse(caster.m_21023_(MIAEffectRegistry.THE_BLACK_GRAIL.get()));
    }

    @Test
    void manaBurstGemsHitsOnlyThroughAChargedGemScaledByItsPerformance() {
        ServerPlayer caster = ShapeCasts.caster("gems");
        Mob target = ShapeCasts.mobAhead(caster, 2.0);
        SpellRecipe spell = ShapeCasts.recipe(new ResourceLocation("mna", "shapes/touch"), SpellRegistry.MANA_BURST_GEMS);
        // A full cast with the touch shape is used, because the gem check refuses the cast itself
        // when no gem is held.
        assertEquals(SpellCastingResultCode.CANCELED_BY_EVENT, ShapeCasts.cast(caster, spell).getCode(), "no gem");

        ItemStack diamond = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "diamond")));
        GemstoneDefinition gem = GemstoneDefinitions.find(diamond);
        // The diamond is charged to its gem's full mana capacity and held in the off hand.
        GemstoneCharge.add(diamond, gem, gem.manaCapacity());
        caster.m_21008_(InteractionHand.OFF_HAND, diamond);
        float health = target.m_21223_();

        assertEquals(SpellCastingResultCode.SUCCESS, ShapeCasts.cast(caster, spell).getCode());
        // The hit is a base 10 scaled by the gem's performance multiplier.
        assertEquals(health - 10.0F * gem.performanceMultiplier(), target.m_21223_(), EPS);
        assertHit(target, DamageTypes.f_268515_);
        assertTrue(caster.m_21206_().m_41619_(), "the gem is spent");
    }

    // ---- rules the components rest on ----

    @Test
    void castPotionLingeringCloudsStopAtTheConfiguredBudgetPerCast() {
        ServerPlayer caster = caster("cp_linger");
        ServerPlayer target = near(caster, "cp_linger_target");
        // The reagent is a potion whose lingering clouds this test counts against the budget.
        caster.m_21008_(InteractionHand.MAIN_HAND, PotionUtils.m_43552_(new ItemStack(Items.f_42739_),
                List.of(new MobEffectInstance(MIAEffectRegistry.CHILLED.get(), 200, 0))));
        SpellRecipe recipe = recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.CAST_POTION);
        SpellContext context = new SpellContext(caster.m_9236_(), recipe);
        MinecraftForge.EVENT_BUS.post(new SpellCastEvent(new SpellSource(caster, InteractionHand.MAIN_HAND), recipe, context));
        // The budget comes from the common config; the first budget applications each succeed and
        // the next one fails.
        int budget = MIACommonConfig.CAST_POTION_MAX_ENTITIES_PER_CAST.get();

        for (int i = 0; i < budget; i++) assertEquals(ComponentApplicationResult.SUCCESS, apply(recipe, context, caster, target));
        assertEquals(ComponentApplicationResult.FAIL, apply(recipe, context, caster, target));
        // Clouds within 1 block of the target (squared distance under 1) are counted; exactly
        // budget of them must exist.
        assertEquals(budget, caster.m_9236_().allEntities().stream().filter(e -> e instanceof AreaEffectCloud
                && e.m_20182_().m_82557_(target.m_20182_()) < 1.0D).count());
    }

    @Test
    void coronalRadianceDoublesAgainstTheUndead() {
        ServerPlayer caster = caster("coronal_undead");
        // A TestMob flagged undead takes the base 5 doubled: 20 − 10.
        Mob undead = mob(caster, true);
        apply(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.CORONAL_RADIANCE), caster, undead);
        assertEquals(20.0F - 5.0F * 2, undead.m_21223_(), EPS);
    }

    @Test
    void disintegrateLandsThroughInvulnerabilityFramesThatStopAnOrdinaryHit() {
        ServerPlayer caster = caster("iframes");
        Mob target = mob(caster, false);
        SpellRecipe torrent = recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.TORRENT);
        // The same Torrent is applied twice in a row to one mob.
        apply(torrent, caster, target);
        apply(torrent, caster, target);
        assertEquals(10.0F, target.m_21223_(), EPS, "the second ordinary hit is absorbed by i-frames");

        // The value is reset to 20 while the frames from the Torrent hits are still running.
        target.m_21153_(20.0F);
        apply(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.DISINTEGRATE), caster, target);
        assertEquals(10.0F, target.m_21223_(), EPS);
        assertTrue(target.f_19802_ > 10, "the target's i-frames are kept for later hits");
    }

    @Test
    void waterAndFrostReactWithBurningAndFreezingTargets() {
        ServerPlayer caster = caster("react");
        ServerPlayer burning = near(caster, "react_burning");
        // On a burning target, Hydro Impact doubles its 5 to 10, puts the fire out, and leaves no
        // Soaked.
        burning.m_7311_(100);
        apply(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.HYDRO_IMPACT), caster, burning);
        assertEquals(20.0F - 5.0F * 2, burning.m_21223_(), EPS);
        assertEquals(0, burning.m_20094_());
        assertFalse(burning.m_21023_(MAEffects.SOAKED));

        ServerPlayer freezing = near(caster, "react_freezing");
        // On a freezing target, Hydro Impact adds Frozen for 120 ticks.
        freezing.m_146917_(40);
        apply(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.HYDRO_IMPACT), caster, freezing);
        assertEquals(120, freezing.m_21124_(MIAEffectRegistry.FROZEN.get()).m_19557_());

        ServerPlayer chilledFire = near(caster, "react_breath");
        // On a burning target, Winter's Breath puts the fire out and gives Brittle for 360 ticks
        // instead of Chilled.
        chilledFire.m_7311_(100);
        apply(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.WINTERS_BREATH), caster, chilledFire);
        assertEquals(0, chilledFire.m_20094_());
        assertEquals(360, chilledFire.m_21124_(MIAEffectRegistry.BRITTLE.get()).m_19557_());
        assertFalse(chilledFire.m_21023_(MIAEffectRegistry.CHILLED.get()));
    }

    @Test
    void shapeDrivenDamageRulesForNumerologyAndScorchingRay() {
        ServerPlayer caster = caster("shape_rules");
        ServerPlayer crestTarget = near(caster, "shape_rules_crest");
        apply(recipe(SpellRegistry.WATER_MIRROR, SpellRegistry.NUMEROLOGY_CREST), caster, crestTarget);
        assertEquals(20.0F - 5.0F * 2, crestTarget.m_21223_(), EPS, "water mirror strikes are always azure");

        ServerPlayer rayTarget = near(caster, "shape_rules_ray");
        // With the Blazing Waltz shape, Scorching Ray's hit carries conflagrate damage instead of
        // its usual fire type.
        apply(recipe(SpellRegistry.BLAZING_WALTZ, SpellRegistry.SCORCHING_RAY), caster, rayTarget);
        assertHit(rayTarget, DamageHelper.CONFLAGRATE);
    }

    // ---- helpers ----

    static SpellEffect component(ResourceLocation id) {
        // Fails with the id as the message when the component is not registered.
        SpellEffect effect = Registries.SpellEffect.get().getValue(id);
        assertNotNull(effect, id.toString());
        return effect;
    }

    /**
     * Components are added in order, so component 0, the one apply uses, is the first id given.
     */
    static SpellRecipe recipe(ResourceLocation shape, ResourceLocation... components) {
        SpellRecipe recipe = new SpellRecipe();
        recipe.setShape(Registries.Shape.get().getValue(shape));
        for (ResourceLocation id : components) recipe.addComponent(component(id));
        return recipe;
    }

    /**
     * Builds a fresh context on each call; tests that need state captured in a context, such as
     * Cast Potion's reagent or its budget, call the overload below instead.
     */
    static ComponentApplicationResult apply(SpellRecipe recipe, LivingEntity caster, Entity target) {
        return apply(recipe, new SpellContext(caster.m_9236_(), recipe), caster, target);
    }

    static ComponentApplicationResult apply(SpellRecipe recipe, SpellContext context, LivingEntity caster, Entity target) {
        // Only the first component is applied, always with the caster's main hand as the source.
        IModifiedSpellPart<SpellEffect> part = recipe.getComponent(0);
        return part.getPart().ApplyEffect(new SpellSource(caster, InteractionHand.MAIN_HAND), new SpellTarget(target), part, context);
    }

    /** A fresh player standing alone, far from every other test's entities. */
    static ServerPlayer caster(String name) {
        return ShapeCasts.caster(name);
    }

    static ServerPlayer near(ServerPlayer caster, String name) {
        ServerPlayer player = TestWorld.newPlayer(name);
        // Offsets of 20 to 160 along x at y 64, z 0: call k lands at 20 × (1 + k mod 8), so the
        // first gets +20, the eighth +160, and the ninth +20 again.
        player.m_6034_(caster.m_20185_() + 20.0D * (1 + nextSpot++ % 8), 64.0D, 0.0D);
        return player;
    }

    static Mob mob(ServerPlayer caster, boolean undead) {
        TestMob mob = new TestMob(caster.m_9236_(), undead);
        // Placed 10 blocks along x from the caster and added to the caster's level.
        mob.m_6034_(caster.m_20185_() + 10.0D, 64.0D, 0.0D);
        caster.m_9236_().m_7967_(mob);
        return mob;
    }

    static void assertHit(LivingEntity target, ResourceKey<DamageType> type) {
        // Fails when no damage event reached the target, then checks the recorded source against
        // the type key.
        DamageSource source = LAST_HIT.get(target);
        assertNotNull(source, "no damage reached the target");
        assertTrue(source.m_276093_(type), "expected " + type.m_135782_() + " but was " + source);
    }

    /**
     * Tests pass −1 as the duration when they expect an infinite effect.
     */
    static void assertEffect(LivingEntity target, MobEffect effect, int amplifier, int duration) {
        MobEffectInstance instance = target.m_21124_(effect);
        assertNotNull(instance);
        assertEquals(amplifier, instance.m_19564_());
        assertEquals(duration, instance.m_19557_());
    }

    /** A mob as the game has it. */
    static final class TestMob extends Mob {
        /**
         * A type built in place with a null factory, category MISC, a 0.6 by 1.95 size and the id
         * string "minecraft:zombie".
         */
        private static final EntityType<TestMob> TYPE = new EntityType<>(null, MobCategory.MISC,
                EntityDimensions.m_20395_(0.6F, 1.95F), 8, 3, "minecraft:zombie");
        private final boolean undead;

        TestMob(Level level, boolean undead) {
            super(TYPE, level);
            this.undead = undead;
        }

        /**
         * The mob type follows the constructor flag; coronalRadianceDoublesAgainstTheUndead
         * depends on it.
         */
        @Override
        public MobType m_6336_() {
            return undead ? MobType.f_21641_ : MobType.f_21640_;
        }
    }
}
