package com.belbevan.mia.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.registry.SpellRegistry;
import com.mna.api.spells.parts.Shape;
import com.mna.spells.crafting.ModifiedSpellPart;
import com.mna.spells.crafting.SpellRecipe;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

/** Distant Sea of Frost: the field encrusts enemies every second and makes the owner's melee hits build stacks. */
class DistantSeaOfFrostServiceTest {

    @Test
    void fieldPulsesEncrustEnemiesAndMeleeHitsInsideGrowStacksAndDamage() {
        ServerPlayer owner = TestWorld.newPlayer("frost_sea_owner");
        ServerPlayer enemy = TestWorld.newPlayer("frost_sea_enemy");
        owner.m_6034_(12000.5D, 64.0D, 12000.5D);
        enemy.m_6034_(12003.5D, 64.0D, 12000.5D);
        CompoundTag blood = new CompoundTag();
        blood.m_128405_("amount", 1000);
        owner.getPersistentData().m_128365_("mia_crimson_blood", blood);
        Shape shape = com.mna.Registries.Shape.get().getValue(SpellRegistry.DISTANT_SEA_OF_FROST);
        SpellRecipe recipe = new SpellRecipe();
        recipe.setShape(shape);
        recipe.addComponent(com.mna.Registries.SpellEffect.get().getValue(SpellRegistry.SHADOW_DRAIN));

        assertFalse(DistantSeaOfFrostService.toggle(owner, recipe, new ModifiedSpellPart<>(shape), InteractionHand.MAIN_HAND));
        try {
            assertTrue(DistantSeaOfFrostService.hasActive(owner));
            TestWorld.tick(20);
            assertEquals(2, FrostStatusService.getEncrustedStacks(enemy));
            assertEquals(0, FrostStatusService.getEncrustedStacks(owner));

            enemy.m_6469_(owner.m_269291_().m_269075_(owner), 10.0F);

            float multiplier = (float) (1.0D + 3 * MIACommonConfig.MELEE_VULNERABILITY_PER_FROST_STACK.get());
            assertEquals(20.0F - 10.0F * multiplier, enemy.m_21223_(), 1.0E-4F);
            assertEquals(3, FrostStatusService.getEncrustedStacks(enemy));
        } finally {
            DistantSeaOfFrostService.toggle(owner, recipe, new ModifiedSpellPart<>(shape), InteractionHand.MAIN_HAND);
        }
        assertFalse(DistantSeaOfFrostService.hasActive(owner));
    }
}
