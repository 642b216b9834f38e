/*
 * Defines the channeled Blazing Waltz spell shape with its attribute ranges and fixed shape
 * properties. When a server player casts it, Target applies the hellfire conversion, opens a cast
 * in BlazingWaltzService, spawns a channel controller entity and tries one vortex at once. A spell
 * adjuster, registered at most once, applies the same conversion during casting and triples the
 * mana cost of Blazing Waltz spells that have a fire component but lack hellfire affinity.
 */
package com.belbevan.mia.spell.demon;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.registry.SpellRegistry;
import com.mna.api.affinity.Affinity;
import com.mna.api.faction.IFaction;
import com.mna.api.spells.adjusters.SpellAdjustingContext;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.factions.Factions;
import com.mna.spells.SpellCaster;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class BlazingWaltzShape extends Shape {
    /**
     * Guards registerSpellAdjuster so the adjuster is added only once.
     */
    private static final AtomicBoolean ADJUSTER_REGISTERED = new AtomicBoolean();

    public BlazingWaltzShape() {
        super(MnAIntegratedAdventures.id("textures/spell/shape/blazing_waltz.png"),
                new AttributeValuePair(Attribute.DURATION, 3.0F, 2.0F, 10.0F, 1.0F, 3),
                new AttributeValuePair(Attribute.WIDTH, 5.0F, 4.0F, 8.0F, 1.0F, 1),
                new AttributeValuePair(Attribute.HEIGHT, 5.0F, 4.0F, 8.0F, 1.0F, 8),
                new AttributeValuePair(Attribute.RADIUS, 1.5F, 1.0F, 3.0F, 0.5F, 10));
    }

    /**
     * compareAndSet lets only the first call through, even with repeated or concurrent calls.
     */
    public static void registerSpellAdjuster() {
        if (ADJUSTER_REGISTERED.compareAndSet(false, true)) {
            SpellCaster.registerAdjuster(BlazingWaltzShape::isBlazingContext, BlazingWaltzShape::applyInfernalAdjustment);
        }
    }

    private static boolean isBlazingContext(SpellAdjustingContext context) {
        return context != null && isBlazingSpell(context.spell);
    }

    /**
     * Skips spells that already have hellfire affinity or no fire component; otherwise converts
     * the spell and triples its cost, so a mana cost of 40 becomes 120.
     */
    private static void applyInfernalAdjustment(SpellAdjustingContext context) {
        if (context.spell.getAffinity().containsKey(Affinity.HELLFIRE)) return;
        if (hasFireComponent(context.spell)) {
            normalizeInfernalRecipe(context.spell);
            context.spell.setManaCost(context.spell.getManaCost() * 3.0F);
        }
    }

    /**
     * Returns untouched for spells that are not Blazing Waltz, already have hellfire affinity, or
     * have no fire component. Otherwise it doubles every hellfire-boosted attribute of each fire
     * component (a value of 5 becomes 10) and then sets hellfire as the override affinity.
     */
    public static void normalizeInfernalRecipe(ISpellDefinition recipe) {
        if (!isBlazingSpell(recipe) || recipe.getAffinity().containsKey(Affinity.HELLFIRE) || !hasFireComponent(recipe)) return;
        recipe.iterateComponents(component -> {
            // Components of any other affinity keep their values.
            if (component.getPart().getAffinity() != Affinity.FIRE) return;
            for (Attribute attribute : component.getContainedAttributes()) {
                if (component.getPart().isHellfireBoosted(attribute)) {
                    component.setValue(attribute, component.getValue(attribute) * 2.0F);
                }
            }
        });
        recipe.setOverrideAffinity(Affinity.HELLFIRE);
    }

    /**
     * Null components and components without a part are skipped, so they don't cause a failure.
     */
    private static boolean hasFireComponent(ISpellDefinition recipe) {
        for (IModifiedSpellPart<SpellEffect> component : recipe.getComponents()) {
            if (component != null && component.getPart() != null && component.getPart().getAffinity() == Affinity.FIRE) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null recipe, shape or shape part gives false; otherwise the shape part's registry name
     * must equal the registered Blazing Waltz id.
     */
    public static boolean isBlazingSpell(ISpellDefinition recipe) {
        if (recipe == null || recipe.getShape() == null || recipe.getShape().getPart() == null) return false;
        ResourceLocation id = recipe.getShape().getPart().getRegistryName();
        return SpellRegistry.BLAZING_WALTZ.equals(id);
    }

    /**
     * Outside a server level, or without a server player behind the source, nothing is cast and
     * NONE is returned. Otherwise the recipe is normalised and a cast opened, and on success the
     * caster is returned as the target.
     */
    @Override
    public List<SpellTarget> Target(SpellSource source, Level world, IModifiedSpellPart<Shape> context, ISpellDefinition recipe) {
        if (!(world instanceof ServerLevel serverLevel) || source == null || !(source.getPlayer() instanceof ServerPlayer caster)) {
            return List.of(SpellTarget.NONE);
        }

        normalizeInfernalRecipe(recipe);
        UUID cast = BlazingWaltzService.begin(serverLevel, caster, recipe, source.getHand());
        if (cast == null) return List.of(SpellTarget.NONE);

        BlazingWaltzChannelController controller = new BlazingWaltzChannelController(serverLevel, caster, recipe, source.getHand(), cast);
        // If the level refuses the controller, abort removes the new cast so it is not left
        // channeling with nothing to end it.
        if (!serverLevel.m_7967_(controller)) {
            BlazingWaltzService.abort(cast);
            return List.of(SpellTarget.NONE);
        }
        BlazingWaltzService.trySpawn(cast, caster);
        return List.of(new SpellTarget(caster));
    }

    /**
     * Delegates unchanged and ignores casterTarget, so the same server-player check decides
     * whether anything is cast.
     */
    @Override
    public List<SpellTarget> TargetNPCCast(SpellSource source, Level world, IModifiedSpellPart<Shape> context,
                                           ISpellDefinition recipe, SpellTarget casterTarget) {
        return Target(source, world, context, recipe);
    }

    @Override public boolean spawnsTargetEntity() { return true; }
    @Override public boolean isChanneled() { return true; }
    @Override public IFaction getFactionRequirement() { return Factions.DEMONS; }
    @Override public boolean canBeOnRandomStaff() { return false; }
    @Override public float initialComplexity() { return 22.0F; }
    @Override public int requiredXPForRote() { return 500; }
}
