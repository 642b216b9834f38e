package com.belbevan.mia.curse;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.mna.Registries;
import com.mna.api.events.SpellCastEvent;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import org.junit.jupiter.api.Test;

/** Bestow curse templates, bane casts and the curse firing on the cursed entity's own attack. */
class CurseServiceTest {

    static SpellRecipe recipe(ResourceLocation shape, ResourceLocation... components) {
        SpellRecipe recipe = new SpellRecipe();
        recipe.setShape(Registries.Shape.get().getValue(shape));
        for (ResourceLocation component : components) recipe.addComponent(Registries.SpellEffect.get().getValue(component));
        return recipe;
    }

    @Test
    void baneCastWithoutABestowedCurseIsCancelledWithAMessage() {
        ServerPlayer caster = TestWorld.newPlayer("bane_no_template");
        SpellRecipe bane = recipe(SpellRegistry.SKYFIRE, SpellRegistry.BANE);

        assertTrue(MinecraftForge.EVENT_BUS.post(new SpellCastEvent(new SpellSource(caster, InteractionHand.MAIN_HAND), bane, null)));
        assertTrue(caster.sentMessages.stream().anyMatch(m -> m.getString().contains("message.mia.bane.no_curse")
                || m.toString().contains("message.mia.bane.no_curse")), caster.sentMessages.toString());
    }

    @Test
    void bestowedCurseIsStoredAndFiresOnTheBanedTargetsAttack() {
        ServerPlayer caster = TestWorld.newPlayer("curse_caster");
        ServerPlayer target = TestWorld.newPlayer("curse_target");
        ServerPlayer bystander = TestWorld.newPlayer("curse_bystander");
        // Precision 0 on the bestow shape: the curse fires when the target attacks.
        SpellRecipe bestow = recipe(SpellRegistry.BESTOW_CURSE, SpellRegistry.SHADOW_DRAIN);
        assertTrue(CurseService.storeBestowTemplate(caster, bestow, InteractionHand.MAIN_HAND));
        assertTrue(caster.getPersistentData().m_128425_("mia_curse_template", 10));

        SpellRecipe bane = recipe(SpellRegistry.SKYFIRE, SpellRegistry.BANE);
        SpellCaster.ApplyComponents(bane, new SpellSource(caster, InteractionHand.MAIN_HAND), new SpellTarget(target),
                new SpellContext(caster.m_9236_(), bane));
        assertFalse(target.m_21023_(MIAEffectRegistry.SHADOW_CURSE.get()));

        MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(bystander, target.m_269291_().m_269075_(target), 2.0F));

        assertTrue(target.m_21023_(MIAEffectRegistry.SHADOW_CURSE.get()));
        assertFalse(bystander.m_21023_(MIAEffectRegistry.SHADOW_CURSE.get()));
    }
}
