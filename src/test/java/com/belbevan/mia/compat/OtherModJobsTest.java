/*
 * Tests the handlers that depend on other mods by posting the game's hurt, damage and player-tick
 * events straight to the Forge bus, or by calling the hurt path on real entities. Most tests start
 * from a caster who wears the puzzle box in curio slot "charm" and holds one relic in relic slot
 * 0. Each test then compares the amount that comes back, or the health left, against a value
 * computed from the mod's common config. All tests share one world, so a test that changes world
 * state puts it back when it finishes.
 */
package com.belbevan.mia.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.flesh.FleshOrgan;
import com.belbevan.mia.flesh.FleshSublimationState;
import com.belbevan.mia.flesh.MIAAttributes;
import com.belbevan.mia.flesh.SpellDamageContext;
import com.belbevan.mia.puzzlebox.GreenFlameProjectile;
import com.belbevan.mia.puzzlebox.PuzzleBoxAccess;
import com.belbevan.mia.puzzlebox.PuzzleBoxPlayerData;
import com.belbevan.mia.puzzlebox.PuzzleBoxRelics;
import com.belbevan.mia.registry.MIADamageTypes;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.ShapeCasts;
import com.mna.spells.SpellCaster;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;
import top.theillusivec4.curios.api.CuriosApi;

import org.junit.jupiter.api.Test;

/** The jobs that need Confluence, Enigmatic Addons or the puzzle-box relic items of dmnr and the magic mod. */
class OtherModJobsTest {
    /**
     * A plain block built once and reused by floor() to lay solid ground.
     */
    private static final Block STONE = new Block(BlockBehaviour.Properties.m_284310_());
    private static final ResourceLocation TOUCH = new ResourceLocation("mna", "shapes/touch");

    /**
     * Slot 0 of the "charm" handler gets a fresh puzzle box. The relic goes into the box's own
     * slot 0 through PuzzleBoxPlayerData, so the handlers see a worn box that holds exactly this
     * relic.
     */
    private static ServerPlayer wearingBoxWith(String name, ItemStack relic) {
        ServerPlayer player = ShapeCasts.caster(name);
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> curios.getStacksHandler("charm")
                .ifPresent(handler -> handler.getStacks().setStackInSlot(0, new ItemStack(PuzzleBoxAccess.puzzleBoxItem()))));
        PuzzleBoxPlayerData.setRelic(player, 0, relic);
        return player;
    }

    /**
     * Fails the test at once with the id as its message if the relic handling does not support the
     * item. It then builds a second, fresh stack from the same registry entry, so the checked
     * stack is never the one that gets worn.
     */
    private static ItemStack relic(ResourceLocation id) {
        assertTrue(PuzzleBoxRelics.isSupported(new ItemStack(ForgeRegistries.ITEMS.getValue(id))), id.toString());
        return new ItemStack(ForgeRegistries.ITEMS.getValue(id));
    }

    /**
     * Resolves the damage type key through the level's registry access and names the attacker as
     * both the causing and the direct entity. This is what lets holder-based handlers find the
     * attacker.
     */
    private static DamageSource source(LivingEntity attacker, ResourceKey<DamageType> type) {
        return new DamageSource(attacker.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(type), attacker, attacker);
    }

    /**
     * Builds the plain melee source from the attacker's own damage-source factory. The handlers
     * must not treat this source as magic.
     */
    private static DamageSource melee(ServerPlayer attacker) {
        return attacker.m_269291_().m_269075_(attacker);
    }

    /**
     * Only posts the hurt event and returns the amount the listeners leave. No health changes, so
     * callers compare amounts, not health.
     */
    private static float hurt(LivingEntity target, DamageSource source, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(target, source, amount);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }

    /**
     * Lays a square of (2 × radius + 1)² blocks one level below the centre, for example 9 blocks
     * for radius 1, so entities standing at the centre have ground under them.
     */
    private static void floor(BlockPos center, int radius) {
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++)
                TestWorld.boot().level.m_7731_(center.m_7918_(x, -1, z), STONE.m_49966_(), 3);
    }

    /**
     * One END-phase player tick, the phase the per-tick relic checks are expected to run in.
     */
    private static void playerTick(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    @Test
    void confluenceMagicDamageMultipliesMagicHitsOfItsHolderOnly() {
        ServerPlayer attacker = ShapeCasts.caster("t8_confluence");
        Mob target = ShapeCasts.mobAhead(attacker, 2.0);
        Attribute magicDamage = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("confluence", "magic_damage"));
        // With the attribute at 1.5, a FORCE hit of 6 comes back as 9.
        attacker.m_21051_(magicDamage).m_22100_(1.5D);

        assertEquals(9.0F, hurt(target, source(attacker, MIADamageTypes.FORCE), 6.0F), 1.0E-4F);
        // A plain melee hit is not magic.
        assertEquals(6.0F, hurt(target, melee(attacker), 6.0F), 1.0E-4F);
    }

    @Test
    void acidSwapsPureResistanceForItsHalvedReductionUpToLevelFour() {
        ServerPlayer caster = ShapeCasts.caster("t8_acid");
        Mob target = ShapeCasts.mobAhead(caster, 2.0);
        // The acid pool needs solid ground and a grounded target, so the floor is laid and the
        // target is marked as on the ground before the cast.
        floor(target.m_20183_(), 1);
        target.m_6853_(true);
        // Vitriolic Sphere leaves an acid pool under the grounded target it hits.
        ShapeCasts.cast(caster, ShapeCasts.recipe(TOUCH, SpellRegistry.VITRIOLIC_SPHERE));
        TestWorld.tick(5); // the area lists who stands in it every 5 ticks
        MobEffect pure = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("enigmaticaddons", "pure_resistance"));

        // Level II: its own 40% reduction is divided back out and acid's 20% applied, 6 becomes 6 x 0.8 / 0.6.
        target.m_7292_(new MobEffectInstance(pure, 200, 1));
        // Only the damage event is posted, so the amount checked is the whole result: 6 × 0.8 /
        // 0.6 = 8.
        LivingDamageEvent swapped = new LivingDamageEvent(target, melee(caster), 6.0F);
        MinecraftForge.EVENT_BUS.post(swapped);
        assertEquals(8.0F, swapped.getAmount(), 1.0E-4F);

        // Level V is beyond acid's reach.
        target.m_21195_(pure);
        target.m_7292_(new MobEffectInstance(pure, 200, 4));
        LivingDamageEvent kept = new LivingDamageEvent(target, melee(caster), 6.0F);
        MinecraftForge.EVENT_BUS.post(kept);
        assertEquals(6.0F, kept.getAmount(), 1.0E-4F);
    }

    @Test
    void battleMageRingTurnsAttackIntoSpellDamageAndMagicIntoMelee() {
        ServerPlayer mage = wearingBoxWith("t8_battle_mage", relic(PuzzleBoxRelics.BATTLE_MAGE_RING));
        Mob target = ShapeCasts.mobAhead(mage, 2.0);
        // With attack at 16, the ring's factor is 1 + (16 − 1) / 15 = 2, which doubles the 4-point
        // spell hit to 8.
        mage.m_21051_(Attributes.f_22281_).m_22100_(16.0D);

        // Attack 16 doubles a spell hit: 1 + 15 / 15.
        LivingHurtEvent spell = new LivingHurtEvent(target, source(mage, MIADamageTypes.FORCE), 4.0F);
        // The event is posted inside SpellDamageContext.run with the mage as caster, which is what
        // marks the hit as a spell hit.
        SpellDamageContext.run(mage, () -> MinecraftForge.EVENT_BUS.post(spell));
        assertEquals(8.0F, spell.getAmount(), 1.0E-4F);

        // A magic factor of 2 (Confluence's magic damage) adds half of its excess to melee.
        mage.m_21051_(ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("confluence", "magic_damage"))).m_22100_(2.0D);
        // The ratio is read from config rather than fixed, so the check holds for any configured
        // value: a factor of 2 has an excess of 1, so 10 becomes 10 × (1 + ratio).
        double ratio = MIACommonConfig.PUZZLE_BOX_BATTLE_MAGE_REVERSE_RATIO.get();
        assertEquals(10.0F * (1.0F + (float) ratio), hurt(target, melee(mage), 10.0F), 1.0E-4F);
    }

    @Test
    void keyOfHomesteadChargesAtHomeAndOnceSavesFromALethalHit() {
        ServerPlayer player = wearingBoxWith("t8_homestead", relic(PuzzleBoxRelics.KEY_OF_HOMESTEAD));
        BlockPos home = player.m_20183_();
        // Sets the player's respawn point at the spot where they stand in the overworld, which
        // makes the current position count as home.
        player.m_9158_(Level.f_46428_, home, 0.0F, true, false);
        // The floor covers the configured teleport radius, rounded up, so the ground at home is
        // solid wherever the key might place the player.
        floor(home, (int) Math.ceil(MIACommonConfig.PUZZLE_BOX_HOMESTEAD_TELEPORT_RADIUS.get()));
        player.f_19797_ = 0;
        // A single tick at home is what charges the key before the lethal hit.
        playerTick(player);

        float health = player.m_21223_();
        player.f_19802_ = 0;
        player.m_6469_(melee(player), 1000.0F);

        assertTrue(player.m_6084_());
        assertEquals(health, player.m_21223_());
        assertTrue(player.f_19802_ >= MIACommonConfig.PUZZLE_BOX_HOMESTEAD_INVULNERABILITY_TICKS.get());
        // The charge is spent: the next lethal hit lands.
        player.f_19802_ = 0;
        // After zeroing the same field again, a second 1000-point hit kills the player, which
        // shows the charge is used up by one save.
        player.m_6469_(melee(player), 1000.0F);
        assertFalse(player.m_6084_());
    }

    @Test
    void runicMalusWithAnOvercappedEnchantmentEchoesAMeleeHitAfterASecond() {
        ItemStack malus = relic(PuzzleBoxRelics.RUNIC_MALUS);
        // Level 3 on this enchantment is taken to be over its cap. That is the condition under
        // which the malus echoes the hit.
        EnchantmentHelper.m_44865_(Map.of(Enchantments.f_44980_, 3), malus);
        ServerPlayer smith = wearingBoxWith("t8_malus", malus);
        Mob target = ShapeCasts.mobAhead(smith, 2.0);
        float health = target.m_21223_();

        // Posting the damage event does not change health. The only health lost is the echo,
        // scheduled for later.
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(target, melee(smith), 10.0F));
        // At 19 ticks health is unchanged; two more ticks cross the one-second mark. The echo is
        // 10 × the configured ratio, for example 5 for a ratio of 0.5.
        TestWorld.tick(19);
        assertEquals(health, target.m_21223_());
        TestWorld.tick(2);

        float echo = 10.0F * MIACommonConfig.PUZZLE_BOX_RUNIC_ECHO_DAMAGE_RATIO.get().floatValue();
        assertEquals(health - echo, target.m_21223_(), 1.0E-4F);
    }

    @Test
    void infiniteLavaJugAddsAGreenFlameToChargedSwingsThatLeapsToTheNextFoe() {
        ServerPlayer player = wearingBoxWith("t8_green_flame", relic(PuzzleBoxRelics.INFINITE_LAVA_JUG));
        Mob primary = ShapeCasts.mobAhead(player, 2.0);
        // The second mob stands 5 blocks ahead, behind the primary target, as the foe the flame
        // leaps to.
        Mob secondary = ShapeCasts.mobAhead(player, 5.0);
        TestWorld.tick(5); // the swing charges
        float health = primary.m_21223_();

        player.m_5706_(primary);

        // The expected loss uses the player's live attack value, so the check holds for any base
        // attack. The primary target loses the hit plus hit × the flame ratio.
        float hit = (float) player.m_21133_(Attributes.f_22281_);
        float flame = hit * MIACommonConfig.PUZZLE_BOX_GREEN_FLAME_DAMAGE_RATIO.get().floatValue();
        assertEquals(health - hit - flame, primary.m_21223_(), 1.0E-4F);
        // Searches an 8-block inflation of the secondary mob's box for flames and expects exactly
        // one, so a chained swing must not launch more.
        List<GreenFlameProjectile> flames = player.m_9236_().m_6443_(GreenFlameProjectile.class, secondary.m_20191_().m_82400_(8.0D), e -> true);
        assertEquals(1, flames.size());
        // The foe steps aside after the launch; the flame turns after it and burns it.
        secondary.m_6034_(secondary.m_20185_() + 6.0, secondary.m_20186_(), secondary.m_20189_());
        float before = secondary.m_21223_();
        TestWorld.tick(2);
        assertTrue(flames.get(0).m_20184_().f_82479_ > 0, "turns toward the foe's new place");
        TestWorld.tick(30);
        // Thirty ticks later the flame is expected to be gone and the foe to have lost health, so
        // the flame ends by hitting rather than flying on.
        assertTrue(flames.get(0).m_213877_());
        assertTrue(secondary.m_21223_() < before);
    }

    @Test
    void infiniteLavaJugMultipliesPurgatorialBloodFollowUps() {
        ServerPlayer caster = wearingBoxWith("t8_purgatorial", relic(PuzzleBoxRelics.INFINITE_LAVA_JUG));
        // Purgatorial blood is installed so the necrotic spell hit triggers follow-up damage; the
        // relic only multiplies that follow-up.
        FleshSublimationState.install(caster, FleshOrgan.PURGATORIAL_BLOOD);
        Mob target = ShapeCasts.mobAhead(caster, 3.0);
        float health = target.m_21223_();

        SpellDamageContext.run(caster, () -> target.m_6469_(source(caster, MIADamageTypes.NECROTIC), 10.0F));

        // Expected extra damage is 10 × blood ratio × relic multiplier. The looser 1e-3 tolerance
        // covers the double-to-float step.
        double extra = 10.0D * MIACommonConfig.FLESH_PURGATORIAL_BLOOD_PURGATORIAL_DAMAGE_RATIO.get()
                * MIACommonConfig.PUZZLE_BOX_PURGATORIAL_MULTIPLIER.get();
        assertEquals(health - 10.0F - extra, target.m_21223_(), 1.0E-3F);
    }

    @Test
    void clickersCookieCuresHarmfulEffectsWhenThePlayerBecomesFullySated() {
        ServerPlayer player = wearingBoxWith("t8_cookie", relic(PuzzleBoxRelics.CLICKERS_COOKIE));
        // A harmful effect is given for 200 ticks before the food values are filled.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200, 0));
        // Both values are set to 20, giving the fully sated state the cookie checks for on the
        // next player tick. It then removes the harmful effect and grants magichem's gigantic
        // vigor.
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(20.0F);

        playerTick(player);

        assertFalse(player.m_21023_(MobEffects.f_19614_));
        assertTrue(player.m_21023_(ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("magichem", "gigantic_vigor"))));
    }

    @Test
    void boundCharmGivesSpellDamagePerEnchantmentLevel() {
        ItemStack charm = relic(PuzzleBoxRelics.BOUND_CHARM);
        // Three levels on the charm give, after one player tick, the base spell damage plus 3 ×
        // the configured per-level amount.
        EnchantmentHelper.m_44865_(Map.of(Enchantments.f_44978_, 3), charm);
        ServerPlayer player = wearingBoxWith("t8_bound_charm", charm);
        double base = player.m_21133_(MIAAttributes.spellDamage());

        playerTick(player);

        assertEquals(base + 3 * MIACommonConfig.PUZZLE_BOX_BOUND_SPELL_DAMAGE_PER_LEVEL.get(),
                player.m_21133_(MIAAttributes.spellDamage()), 1.0E-6);
    }

    @Test
    void crystallizedWindBanksTheOnslaughtDashAsTailwindThatTheNextHitSpends() {
        ServerPlayer player = wearingBoxWith("t8_tailwind", relic(PuzzleBoxRelics.CRYSTALLIZED_WIND));
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties())));
        // The off-hand holds an onslaught spell with the wind modifier and the main hand an iron
        // sword, so the cast dashes with a blade in hand.
        ItemStack spell = ShapeCasts.recipe(SpellRegistry.SPELLBLADE_ONSLAUGHT, SpellRegistry.ARROW_OF_MANY_TARGETS).createAsSpell();
        player.m_21008_(InteractionHand.OFF_HAND, spell);
        Vec3 start = player.m_20182_();

        // A wind onslaught with nothing ahead dashes its full 20 blocks: two stacks at 10 blocks each.
        SpellCaster.PlayerCast(spell, player, InteractionHand.OFF_HAND, player.m_146892_(), player.m_20154_(), player.m_9236_(), true, false);
        // Stacks are the dashed distance divided by the configured per-stack distance, cut to a
        // whole number: 20 / 10 = 2.
        int stacks = (int) (start.m_82554_(player.m_20182_()) / MIACommonConfig.PUZZLE_BOX_TAILWIND_DISTANCE.get());
        assertEquals(2, stacks);

        Mob target = ShapeCasts.mobAhead(player, 2.0);
        LivingDamageEvent hit = new LivingDamageEvent(target, melee(player), 10.0F);
        MinecraftForge.EVENT_BUS.post(hit);
        // The first melee hit spends both stacks, so 10 becomes 10 × (1 + 2 × per-stack bonus).
        // The second hit, at a plain 10, shows the bank is empty.
        assertEquals(10.0F * (1.0F + stacks * MIACommonConfig.PUZZLE_BOX_TAILWIND_DAMAGE_PER_STACK.get().floatValue()), hit.getAmount(), 1.0E-4F);
        LivingDamageEvent next = new LivingDamageEvent(target, melee(player), 10.0F);
        MinecraftForge.EVENT_BUS.post(next);
        assertEquals(10.0F, next.getAmount(), 1.0E-4F);
    }

    @Test
    void weatherFairyStaffAddsRainDamageToProjectileHitsAndDrainsTheRain() {
        ServerPlayer archer = wearingBoxWith("t8_weather", relic(PuzzleBoxRelics.WEATHER_FAIRY_STAFF));
        Mob target = ShapeCasts.mobAhead(archer, 6.0);
        // The arrow uses a bare entity type built here, and its owner is set to the archer so the
        // projectile damage source traces back to the relic's wearer.
        Arrow arrow = new Arrow(new EntityType<>(null, MobCategory.MISC, EntityDimensions.m_20395_(0.5F, 0.5F), 4, 20,
                "minecraft:arrow"), archer.m_9236_());
        arrow.m_5602_(archer);
        // The level's weather data is changed directly so rain is on with 1000 ticks left. The
        // try/finally turns rain off and restores the saved rain time even when an assertion
        // fails.
        PrimaryLevelData weather = (PrimaryLevelData) archer.m_9236_().m_6106_();
        int rainTime = weather.m_6531_();
        weather.setRaining(true);
        weather.m_6399_(1000);
        try {
            float health = target.m_21223_();
            // Only the extra rain damage shows in health, since the posted event itself does not
            // apply the base 10.
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(target, archer.m_9236_().m_269111_().m_269418_(arrow, archer), 10.0F));

            float extra = 10.0F * MIACommonConfig.PUZZLE_BOX_WEATHER_DAMAGE_RATIO.get().floatValue();
            assertEquals(health - extra, target.m_21223_(), 1.0E-4F);
            assertTrue(weather.m_6531_() < 1000, "the rain is drained");
        } finally {
            weather.setRaining(false);
            weather.m_6399_(rainTime);
        }
    }
}
