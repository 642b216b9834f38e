package com.belbevan.mia.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.SpellRegistry;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.spells.crafting.ModifiedSpellPart;
import com.mna.spells.crafting.SpellRecipe;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** Star of Calvaria: a paid first cast prepares, the server tick makes it ready, and death clears it. */
class StarOfCalvariaServiceTest {

    static StarOfCalvariaService.CastDecision cast(ServerPlayer caster) {
        Shape shape = com.mna.Registries.Shape.get().getValue(SpellRegistry.STAR_OF_CALVARIA);
        SpellRecipe recipe = new SpellRecipe();
        recipe.setShape(shape);
        recipe.addComponent(com.mna.Registries.SpellEffect.get().getValue(SpellRegistry.SHADOW_DRAIN));
        return StarOfCalvariaService.cast(caster, new SpellSource(caster, InteractionHand.MAIN_HAND),
                new ModifiedSpellPart<>(shape), recipe);
    }

    @Test
    void paidCastPreparesTurnsReadyOnTheServerTickAndEndsWithTheCastersDeath() {
        ServerPlayer caster = TestWorld.newPlayer("calvaria_caster");
        CompoundTag blood = new CompoundTag();
        blood.m_128405_("amount", StarOfCalvariaService.BLOOD_COST);
        caster.getPersistentData().m_128365_("mia_crimson_blood", blood);

        assertEquals(StarOfCalvariaService.CastDecision.FIRST_ACCEPTED, cast(caster));
        assertTrue(StarOfCalvariaService.isPreparing(caster));
        // A second cast while preparing is refused.
        assertEquals(StarOfCalvariaService.CastDecision.RETRY, cast(caster));

        TestWorld.tick(StarOfCalvariaService.PREPARATION_TICKS);
        assertTrue(StarOfCalvariaService.isReady(caster));

        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(caster, caster.m_269291_().m_269075_(caster)));
        assertFalse(StarOfCalvariaService.isReady(caster));
    }

    @Test
    void castWithoutEnoughCrimsonBloodIsRefusedWithAMessage() {
        ServerPlayer caster = TestWorld.newPlayer("calvaria_poor");

        assertEquals(StarOfCalvariaService.CastDecision.RETRY, cast(caster));
        assertFalse(StarOfCalvariaService.isPreparing(caster));
        assertFalse(caster.sentMessages.isEmpty());
    }
}
