/*
 * Checks the damage reduction attribute end to end. Boot is expected to have recorded it among the
 * attributes added to a vanilla entity type and to the mana-and-artifice construct. A spawned
 * construct with the attribute at 0.5 is then hurt twice through the real hurt path, once idle and
 * once under a hunt command, and the health left is compared.
 */
package com.belbevan.mia.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.MIAAttributeRegistry;
import com.mna.entities.EntityInit;
import com.mna.entities.constructs.ai.ConstructHunt;
import com.mna.entities.constructs.animated.Construct;

import launcher.Launcher;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

/** The mia:damage_reduction attribute, attached at boot and applied on the game's hurt path. */
class DamageReductionTest {

    @Test
    void constructsTakeReducedDamageExceptWhileHunting() {
        Launcher launcher = TestWorld.boot();
        assertTrue(launcher.attributeModifications.added.get(EntityType.f_20532_).containsKey(MIAAttributeRegistry.DAMAGE_REDUCTION.get()));
        assertTrue(launcher.attributeModifications.added.get(EntityInit.ANIMATED_CONSTRUCT.get())
                .containsKey(MIAAttributeRegistry.DAMAGE_REDUCTION.get()));
        Construct construct = EntityInit.ANIMATED_CONSTRUCT.get().m_20615_(launcher.level);
        // The construct is spawned far out on the map, apart from the other tests' entities, and
        // the try/finally takes it back out of the shared level even when an assertion fails.
        construct.m_6034_(8400.5D, 64.0D, 8400.5D);
        launcher.level.m_7967_(construct);
        try {
            construct.m_21051_(MIAAttributeRegistry.DAMAGE_REDUCTION.get()).m_22100_(0.5D);
            float health = construct.m_21223_();

            // Reduction 0.5 halves the 10-point hit to 5.
            construct.m_6469_(MobEffectsTest.source(construct, DamageTypes.f_268511_), 10.0F);
            assertEquals(health - 5.0F, construct.m_21223_(), 1.0E-4F);

            // With a hunt command the reduction is skipped. The field is zeroed so the second hit
            // lands, and the full 10 brings the total loss to 15.
            construct.setCurrentCommand(new ConstructHunt(construct));
            construct.f_19802_ = 0;
            construct.m_6469_(MobEffectsTest.source(construct, DamageTypes.f_268511_), 10.0F);
            assertEquals(health - 15.0F, construct.m_21223_(), 1.0E-4F);
        } finally {
            construct.m_146870_();
        }
    }
}
