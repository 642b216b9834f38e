/*
 * Spawns the mod's entities in the test world and ticks it to check what they do on the server.
 * The covered cases are a ritual effect that expires, a frozen anchor that holds and then releases
 * its rider, a containment seat that lets go of an uncaptured passenger, and an acid pool that
 * marks entities standing in it. The helpers supply the booted level and positioned players, and
 * each test works at its own coordinates.
 */
package com.belbevan.mia.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.combat.AcidAreaEntity;
import com.belbevan.mia.combat.AcidAreaService;
import com.belbevan.mia.combat.FrostStatusService;
import com.belbevan.mia.registry.EntityRegistry;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.ritual.ResonantHeartVFXEntity;
import com.belbevan.mia.spell.ShapeCasts;
import com.mna.api.spells.attributes.Attribute;
import com.mna.spells.crafting.SpellRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** What the mod's entities do on the server once spawned the way the game spawns them. */
class EntityBehaviourTest {
    /**
     * A block with default properties, laid as a floor under the acid target so the pool has
     * ground beneath it.
     */
    private static final Block STONE = new Block(BlockBehaviour.Properties.m_284310_());

    /**
     * Called wherever the level is needed, going through TestWorld.boot each time.
     */
    private static ServerLevel level() {
        return TestWorld.boot().level;
    }

    private static ServerPlayer player(String name, double x, double y, double z) {
        ServerPlayer player = TestWorld.newPlayer(name);
        player.m_6034_(x, y, z);
        return player;
    }

    @Test
    void resonantHeartEffectPlaysOutAndRemovesItself() {
        ResonantHeartVFXEntity heart = EntityRegistry.RESONANT_HEART_VFX.get().m_20615_(level());
        heart.m_6034_(2200.5, 64, 2200.5);
        heart.configure();
        level().m_7967_(heart);
        // After 169 ticks the effect is still present, and the 170th tick removes it, matching 10
        // + 156 + 4.
        TestWorld.tick(169);
        assertFalse(heart.m_213877_());
        TestWorld.tick(1);
        assertTrue(heart.m_213877_(), "windup 10 + buildup 156 + burst 4 ticks");
    }

    @Test
    void frozenAnchorHoldsAFrozenEntityAndLetsGoOnThaw() {
        ServerPlayer frozen = player("T5Frozen", 1500.5, 70, 1500.5);
        // Frozen for 100 ticks with no source; the first tick mounts the player on a
        // FrozenAnchorEntity.
        FrostStatusService.applyFrozen(frozen, 100, null);
        TestWorld.tick(1);
        FrozenAnchorEntity anchor = assertInstanceOf(FrozenAnchorEntity.class, frozen.m_20202_(), "the frozen entity's tick mounts it");
        TestWorld.tick(3);
        assertFalse(anchor.m_213877_());
        assertEquals(anchor, frozen.m_20202_());

        // Removing the effect long before its 100 ticks run out counts as a thaw: one tick later
        // the anchor is gone and the player rides nothing.
        frozen.m_21195_(MIAEffectRegistry.FROZEN.get());
        TestWorld.tick(1);
        assertTrue(anchor.m_213877_());
        assertNull(frozen.m_20202_());
    }

    @Test
    void calvariaContainmentReleasesWhatNoStarHasCaptured() {
        ServerPlayer held = player("T5Held", 1600.5, 70, 1600.5);
        CalvariaContainmentEntity seat = new CalvariaContainmentEntity(EntityRegistry.CALVARIA_CONTAINMENT.get(), level());
        // Prepared with a random UUID that no star has captured, so the seat has nothing holding
        // its passenger.
        seat.prepareForPassenger(UUID.randomUUID(), held);
        seat.m_6034_(1600.5, 70, 1600.5);
        level().m_7967_(seat);
        // The mount is forced so the seat cannot refuse the player. One tick later the seat
        // removes itself and drops the rider.
        assertTrue(held.m_7998_(seat, true));
        TestWorld.tick(1);
        assertTrue(seat.m_213877_());
        assertNull(held.m_20202_());
    }

    @Test
    void acidPoolLeftUnderAGroundedTargetMarksWhoStandsInItButItsCaster() {
        ServerPlayer caster = ShapeCasts.caster("T5Acid");
        Mob target = ShapeCasts.mobAhead(caster, 1.0);
        // Three blocks off on both x and z, outside the pool.
        ServerPlayer outside = player("T5AcidOutside", target.m_20185_() + 3, 64, target.m_20189_() + 3);
        // Lays a 7×7 stone floor one block below the target, from −3 to +3 on each axis.
        for (int x = -3; x <= 3; x++)
            for (int z = -3; z <= 3; z++)
                level().m_7731_(target.m_20183_().m_7918_(x, -1, z), STONE.m_49966_(), 3);
        target.m_6853_(true);
        SpellRecipe acid = ShapeCasts.recipe(new ResourceLocation("mna", "shapes/touch"), SpellRegistry.VITRIOLIC_SPHERE);
        // Precision 5 on the first component; the pool takes the spell's precision, which the
        // assertion expects to equal MAX_PRECISION.
        acid.getComponent(0).setValue(Attribute.PRECISION, 5.0F);

        ShapeCasts.cast(caster, acid);
        // Finds the pool within 2 blocks of the target's bounding box; get(0) fails if none was
        // spawned.
        AcidAreaEntity area = level().m_45976_(AcidAreaEntity.class, target.m_20191_().m_82400_(2)).get(0);
        TestWorld.tick(5);

        assertEquals(AcidAreaService.MAX_PRECISION, AcidAreaService.precisionFor(target), "the pool takes the spell's precision");
        assertEquals(0, AcidAreaService.precisionFor(outside));
        // The caster, one block behind the target, stands inside the pool yet is left unmarked.
        assertEquals(0, AcidAreaService.precisionFor(caster), "its caster stands in it unmarked");
        // 5 + 95 = 100 ticks, the pool's full lifetime.
        TestWorld.tick(95);
        assertTrue(area.m_213877_(), "the pool dries up after its 100 ticks");
        target.m_146870_();
    }
}
