/*
 * Tests the curse handlers through the mana-and-artifice spell events. A recipe helper builds
 * spells from shape and component ids in that mod's registries. One test posts a SpellCastEvent
 * for a bane spell with no bestowed curse. The other bestows a movement curse on a mob, binds it
 * with bane and then moves the mob by teleport before checking that the curse did not fire.
 */
package com.belbevan.mia.curse;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.ShapeCasts;
import com.mna.Registries;
import com.mna.api.events.SpellCastEvent;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import org.junit.jupiter.api.Test;

/** Bane casts without a bestowed curse, and a teleport, which is no movement for a movement curse. */
class CurseServiceTest {

    /**
     * Unknown ids resolve to whatever the registry returns for a missing key, and components are
     * added in the order given.
     */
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

        // Forge's post returns true when a cancellable event is cancelled. The message check
        // accepts the resolved text or the raw key, because translations may not be loaded in
        // tests.
        assertTrue(MinecraftForge.EVENT_BUS.post(new SpellCastEvent(new SpellSource(caster, InteractionHand.MAIN_HAND), bane, null)));
        assertTrue(caster.sentMessages.stream().anyMatch(m -> m.getString().contains("message.mia.bane.no_curse")
                || m.toString().contains("message.mia.bane.no_curse")), caster.sentMessages.toString());
    }

    @Test
    void aTeleportIsNoMovementForAMovementCurse() {
        ServerPlayer caster = ShapeCasts.caster("curse_teleport_caster");
        ShapeCasts.Dummy mob = ShapeCasts.mobAhead(caster, 3.0);
        // Precision 2 on the bestow shape: the curse fires when the target moves 3 blocks.
        SpellRecipe bestow = recipe(SpellRegistry.BESTOW_CURSE, SpellRegistry.SHADOW_DRAIN);
        bestow.getShape().setValue(Attribute.PRECISION, 2.0F);
        assertTrue(ShapeCasts.cast(caster, bestow).getCode().isConsideredSuccess());
        SpellRecipe bane = recipe(SpellRegistry.SKYFIRE, SpellRegistry.BANE);
        // Applies the bane components directly to the mob instead of casting, so the curse is
        // bound without the shape's own targeting.
        SpellCaster.ApplyComponents(bane, new SpellSource(caster, InteractionHand.MAIN_HAND), new SpellTarget(mob),
                new SpellContext(caster.m_9236_(), bane));

        // Forge posts the event before it moves the entity.
        double x = mob.m_20185_(), y = mob.m_20186_(), z = mob.m_20189_() + 10.0;
        // The teleport event must not be cancelled; the teleport itself is done by hand on the
        // next line, since posting the event does not move the mob.
        assertFalse(MinecraftForge.EVENT_BUS.post(new EntityTeleportEvent(mob, x, y, z)));
        // The move is 10 blocks along z, well past the 3-block threshold, so a curse that counted
        // it as movement would apply the shadow curse after the tick.
        mob.m_6021_(x, y, z);
        TestWorld.tick(1);

        assertFalse(mob.m_21023_(MIAEffectRegistry.SHADOW_CURSE.get()));
        mob.m_146870_();
    }
}
