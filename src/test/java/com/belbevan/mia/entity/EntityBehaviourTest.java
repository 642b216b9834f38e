package com.belbevan.mia.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.combat.AcidAreaEntity;
import com.belbevan.mia.combat.AcidAreaService;
import com.belbevan.mia.combat.FrostStatusService;
import com.belbevan.mia.puzzlebox.GreenFlameProjectile;
import com.belbevan.mia.registry.EntityRegistry;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.demon.BeastDriveMawEntity;
import com.belbevan.mia.client.WaterMirrorClient;
import com.belbevan.mia.ritual.ResonantHeartVFXEntity;
import com.belbevan.mia.spell.council.CelestialAxisController;
import com.belbevan.mia.spell.council.CelestialAxisGeometry;
import com.belbevan.mia.spell.council.StellarGuidanceController;
import com.belbevan.mia.spell.fey.WaterMirrorFormationController;
import com.belbevan.mia.spell.demon.BlazingFlameVortexEntity;
import com.belbevan.mia.spell.fey.BreathChannelController;
import com.belbevan.mia.spell.fey.BreathSlashProjectile;
import com.belbevan.mia.spell.offfield.IdeaBurn;
import com.belbevan.mia.spell.spellblade.SpellbladeScarSlash;
import com.mna.Registries;
import com.mna.api.affinity.Affinity;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.spells.crafting.SpellRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

/** What the mod's entities do on the server once spawned the way their casts spawn them. */
class EntityBehaviourTest {
    /** A hostile stand-in creature for the spells that only pick hostile targets. */
    static final class Raider extends Mob implements Enemy {
        static final EntityType<Raider> TYPE = EntityType.Builder.<Raider>m_20704_(Raider::new, MobCategory.MISC)
                .m_20699_(0.6F, 1.8F).m_20712_("t5:raider");

        Raider(EntityType<? extends Raider> type, Level level) {
            super(type, level);
        }
    }

    /** Reads the client-side caches the mod keeps in private statics. */
    static final class ClientState {
        @SuppressWarnings("unchecked")
        static <T> T of(Class<?> owner, String name) {
            try {
                java.lang.reflect.Field f = owner.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        static Object field(Object target, String name) {
            try {
                java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static final Block STONE = new Block(BlockBehaviour.Properties.m_284310_());

    private static ServerLevel level() {
        return TestWorld.boot().level;
    }

    private static Raider raider(double x, double y, double z) {
        Raider raider = new Raider(Raider.TYPE, level());
        raider.m_6034_(x, y, z);
        level().m_7967_(raider);
        return raider;
    }

    private static ServerPlayer player(String name, double x, double y, double z) {
        ServerPlayer player = TestWorld.newPlayer(name);
        player.m_6034_(x, y, z);
        return player;
    }

    private static void floor(int cx, int y, int cz, int radius) {
        for (int x = cx - radius; x <= cx + radius; x++)
            for (int z = cz - radius; z <= cz + radius; z++)
                level().m_7731_(new BlockPos(x, y, z), STONE.m_49966_(), 3);
    }

    private static SpellRecipe recipe(net.minecraft.resources.ResourceLocation shape, net.minecraft.resources.ResourceLocation component) {
        SpellRecipe recipe = new SpellRecipe();
        recipe.setShape(Registries.Shape.get().getValue(shape));
        recipe.addComponent(Registries.SpellEffect.get().getValue(component));
        assertTrue(recipe.isValid());
        return recipe;
    }

    private static <T extends Entity> List<T> near(Class<T> type, Entity around) {
        return level().m_45976_(type, around.m_20191_().m_82400_(16));
    }

    @Test
    void scarSlashTravelsHitsEachTargetOnceAndEndsAtItsRange() {
        ServerPlayer caster = player("T5ScarCaster", 1000.5, 64, 1000.5);
        ServerPlayer victim = player("T5ScarVictim", 1000.5, 64, 1006.5);
        float health = victim.m_21223_();
        SpellbladeScarSlash slash = new SpellbladeScarSlash(level(), caster, Affinity.ARCANE, 2F, 20F, 3F, 0F);
        level().m_7967_(slash);
        double startZ = slash.m_20189_();

        TestWorld.tick(2);
        float afterHit = victim.m_21223_();
        assertTrue(afterHit < health, "hit once in passing");
        assertTrue(slash.m_20189_() > startZ + 4, "flies along the caster's look");
        TestWorld.tick(6);
        assertEquals(afterHit, victim.m_21223_(), "never the same target twice");
        assertTrue(slash.m_213877_(), "gone after 20 blocks");
    }

    @Test
    void ideaBurnFallsOneBlockATickAndStopsOnALivingTarget() {
        ServerPlayer caster = player("T5Skyfire", 1100.5, 64, 1100.5);
        IdeaBurn free = new IdeaBurn(EntityRegistry.IDEA_BURN.get(), level(), caster, new Vec3(1110.5, 100, 1100.5),
                new Vec3(0, -7, 0), new CompoundTag(), 2F);
        level().m_7967_(free);
        TestWorld.tick(3);
        assertEquals(97.0, free.m_20186_(), 1e-6);

        raider(1120.5, 90, 1100.5);
        IdeaBurn onTarget = new IdeaBurn(EntityRegistry.IDEA_BURN.get(), level(), caster, new Vec3(1120.5, 94, 1100.5),
                new Vec3(0, -1, 0), new CompoundTag(), 2F);
        level().m_7967_(onTarget);
        TestWorld.tick(5);
        assertTrue(onTarget.m_213877_(), "impact ends the burn");
        assertFalse(free.m_213877_());
        TestWorld.tick(40);
        assertTrue(free.m_213877_(), "expires after its lifetime");
    }

    @Test
    void greenFlameHomesOnItsTargetAndBurnsIt() {
        ServerPlayer owner = player("T5Flame", 1200.5, 64, 1200.5);
        ServerPlayer target = player("T5FlameTarget", 1200.5, 64, 1210.5);
        GreenFlameProjectile flame = new GreenFlameProjectile(level(), owner, owner, target, 4F);
        level().m_7967_(flame);
        // The target steps aside after launch; the flame turns after it.
        target.m_6034_(1206.5, 64, 1210.5);
        float health = target.m_21223_();
        TestWorld.tick(2);
        assertTrue(flame.m_20184_().f_82479_ > 0, "turns toward the target's new place");
        TestWorld.tick(30);
        assertTrue(flame.m_213877_());
        assertTrue(target.m_21223_() < health);
    }

    @Test
    void breathChannelFiresSlashesThatCutHostilesAhead() {
        ServerPlayer caster = player("T5Breath", 1300.5, 64, 1300.5);
        Raider raider = raider(1300.5, 64, 1308.5);
        float health = raider.m_21223_();
        SpellRecipe recipe = recipe(SpellRegistry.BREATH_OF_THE_PLANET, SpellRegistry.WIND_BLADE);
        Shape shape = recipe.getShape().getPart();
        shape.Target(new SpellSource(caster, InteractionHand.MAIN_HAND), level(), recipe.getShape(), recipe);
        assertEquals(1, near(BreathChannelController.class, caster).size());

        TestWorld.tick(2);
        List<BreathSlashProjectile> slashes = near(BreathSlashProjectile.class, caster);
        assertFalse(slashes.isEmpty());
        TestWorld.tick(3);
        assertTrue(raider.m_21223_() < health);
        near(BreathChannelController.class, caster).forEach(Entity::m_146870_);
        TestWorld.tick(14);
        assertTrue(slashes.stream().allMatch(Entity::m_213877_), "slashes last 12 ticks");
    }

    @Test
    void blazingWaltzVortexSpawnsOnGroundAndClosesOnAHostile() {
        floor(1400, 63, 1400, 12);
        ServerPlayer caster = player("T5Waltz", 1400.5, 64, 1400.5);
        SpellRecipe recipe = recipe(SpellRegistry.BLAZING_WALTZ, SpellRegistry.WIND_BLADE);
        recipe.getShape().getPart().Target(new SpellSource(caster, InteractionHand.MAIN_HAND), level(), recipe.getShape(), recipe);
        List<BlazingFlameVortexEntity> vortices = near(BlazingFlameVortexEntity.class, caster);
        assertEquals(1, vortices.size());
        BlazingFlameVortexEntity vortex = vortices.get(0);
        Raider raider = raider(vortex.m_20185_() + 4, 64, vortex.m_20189_());
        double before = vortex.m_20275_(raider.m_20185_(), vortex.m_20186_(), raider.m_20189_());
        TestWorld.tick(10);
        assertTrue(vortex.m_20275_(raider.m_20185_(), vortex.m_20186_(), raider.m_20189_()) < before, "homes on the hostile");
        caster.m_6074_();
        TestWorld.tick(1);
        assertTrue(vortex.m_213877_(), "ends with its caster");
    }

    @Test
    void beastDriveMawFliesToTheHostileAheadAndBitesIt() {
        ServerPlayer caster = player("T5Maw", 1800.5, 64, 1800.5);
        Raider raider = raider(1800.5, 64, 1806.5);
        SpellRecipe recipe = recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.WIND_BLADE);
        recipe.getShape().getPart().Target(new SpellSource(caster, InteractionHand.MAIN_HAND, caster.m_146892_(), caster.m_20154_()),
                level(), recipe.getShape(), recipe);
        List<BeastDriveMawEntity> maws = near(BeastDriveMawEntity.class, caster);
        assertEquals(1, maws.size());
        BeastDriveMawEntity maw = maws.get(0);
        assertEquals(raider.m_20148_(), maw.targetId());
        float health = raider.m_21223_();
        TestWorld.tick(12);
        assertEquals(BeastDriveMawEntity.Contact.LIVING, maw.contact());
        assertTrue(raider.m_21223_() < health, "the bite applies the spell to the hostile");
        TestWorld.tick(BeastDriveMawEntity.DISSOLVE_TICKS + 2);
        assertTrue(maw.m_213877_());
    }

    @Test
    void celestialAxisBeamStrikesAHostileOnItsLineAfterTheWindup() {
        ServerPlayer caster = player("T5Axis", 1900.5, 64, 1900.5);
        Raider raider = raider(1900.5, 64, 1908.5);
        float health = raider.m_21223_();
        SpellRecipe recipe = recipe(SpellRegistry.CELESTIAL_AXIS, SpellRegistry.WIND_BLADE);
        recipe.getShape().getPart().Target(new SpellSource(caster, InteractionHand.MAIN_HAND, caster.m_146892_(), caster.m_20154_()),
                level(), recipe.getShape(), recipe);
        assertEquals(1, near(CelestialAxisController.class, caster).size());
        TestWorld.tick(CelestialAxisGeometry.WINDUP_TICKS - 2);
        assertEquals(health, raider.m_21223_(), "nothing fires during the windup");
        TestWorld.tick(CelestialAxisGeometry.APPLICATION_INTERVAL_TICKS + 2);
        assertTrue(raider.m_21223_() < health);
        near(CelestialAxisController.class, caster).forEach(Entity::m_146870_);
    }

    @Test
    void stellarGuidanceFieldLandsOnTheGroundWhereTheCasterLooks() {
        floor(2000, 63, 2006, 6);
        ServerPlayer caster = player("T5Stellar", 2000.5, 64, 2000.5);
        caster.m_146926_(20F);
        SpellRecipe recipe = recipe(SpellRegistry.STELLAR_GUIDANCE, SpellRegistry.WIND_BLADE);
        recipe.getShape().getPart().Target(new SpellSource(caster, InteractionHand.MAIN_HAND, caster.m_146892_(), caster.m_20154_()),
                level(), recipe.getShape(), recipe);
        List<StellarGuidanceController> fields = near(StellarGuidanceController.class, caster);
        assertEquals(1, fields.size());
        assertEquals(64.0, fields.get(0).m_20186_(), 1e-6, "set on the floor's top face");
        assertTrue(fields.get(0).m_20189_() > 2001, "in front of the caster");
        fields.get(0).m_146870_();
    }

    @Test
    void waterMirrorFormationCutShortFadesAndClearsTheSky() {
        ServerPlayer caster = player("T5Mirror", 2100.5, 64, 2100.5);
        SpellRecipe recipe = recipe(SpellRegistry.WATER_MIRROR, SpellRegistry.WIND_BLADE);
        recipe.getShape().getPart().Target(new SpellSource(caster, InteractionHand.MAIN_HAND), level(), recipe.getShape(), recipe);
        List<WaterMirrorFormationController> controllers = near(WaterMirrorFormationController.class, caster);
        assertEquals(1, controllers.size());
        java.util.Map<?, ?> skies = ClientState.of(WaterMirrorClient.class, "SKIES");
        Object sky = skies.get(level().m_46472_().m_135782_());
        assertEquals("FORMING", String.valueOf(ClientState.field(sky, "stage")));
        TestWorld.tick(5);
        controllers.get(0).m_146870_();
        assertEquals("FADING", String.valueOf(ClientState.field(skies.get(level().m_46472_().m_135782_()), "stage")));
        TestWorld.tick(WaterMirrorFormationController.FORMATION_TICKS);
        assertNull(skies.get(level().m_46472_().m_135782_()), "the faded mirror frees the dimension");
    }

    @Test
    void resonantHeartEffectPlaysOutAndRemovesItself() {
        ResonantHeartVFXEntity heart = EntityRegistry.RESONANT_HEART_VFX.get().m_20615_(level());
        heart.m_6034_(2200.5, 64, 2200.5);
        heart.configure();
        level().m_7967_(heart);
        TestWorld.tick(169);
        assertFalse(heart.m_213877_());
        TestWorld.tick(1);
        assertTrue(heart.m_213877_(), "windup 10 + buildup 156 + burst 4 ticks");
    }

    @Test
    void frozenAnchorHoldsAFrozenEntityAndLetsGoOnThaw() {
        ServerPlayer frozen = player("T5Frozen", 1500.5, 70, 1500.5);
        FrostStatusService.applyFrozen(frozen, 100, null);
        FrostStatusService.ensureFrozenAnchor(frozen);
        FrozenAnchorEntity anchor = assertInstanceOf(FrozenAnchorEntity.class, frozen.m_20202_());
        TestWorld.tick(3);
        assertFalse(anchor.m_213877_());
        assertEquals(anchor, frozen.m_20202_());

        frozen.m_21195_(MIAEffectRegistry.FROZEN.get());
        TestWorld.tick(1);
        assertTrue(anchor.m_213877_());
        assertNull(frozen.m_20202_());
    }

    @Test
    void calvariaContainmentReleasesWhatNoStarHasCaptured() {
        ServerPlayer held = player("T5Held", 1600.5, 70, 1600.5);
        CalvariaContainmentEntity seat = new CalvariaContainmentEntity(EntityRegistry.CALVARIA_CONTAINMENT.get(), level());
        seat.prepareForPassenger(UUID.randomUUID(), held);
        seat.m_6034_(1600.5, 70, 1600.5);
        level().m_7967_(seat);
        assertTrue(held.m_7998_(seat, true));
        TestWorld.tick(1);
        assertTrue(seat.m_213877_());
        assertNull(held.m_20202_());
    }

    @Test
    void acidAreaSpawnsUnderAGroundedTargetAndMarksWhoStandsInIt() {
        floor(1700, 63, 1700, 3);
        ServerPlayer caster = player("T5Acid", 1690.5, 64, 1700.5);
        ServerPlayer target = player("T5AcidTarget", 1700.5, 64, 1700.5);
        ServerPlayer outside = player("T5AcidOutside", 1703.5, 64, 1703.5);
        target.m_6853_(true);
        AcidAreaEntity.spawnAtGround(level(), target, caster, 9, 12);
        AcidAreaEntity area = near(AcidAreaEntity.class, target).get(0);
        TestWorld.tick(5);
        assertEquals(AcidAreaService.MAX_PRECISION, AcidAreaService.precisionFor(target), "precision is clamped to 1..5");
        assertEquals(0, AcidAreaService.precisionFor(outside));
        assertEquals(0, AcidAreaService.precisionFor(caster));
        TestWorld.tick(8);
        assertTrue(area.m_213877_(), "the pool dries up after its lifetime");
    }
}
