/*
 * Council shape that spawns one Celestial Axis controller per server-side cast and targets the
 * caster on both sides. The recipe handed to the controller is a copy whose components are stepped
 * up by this shape's magnitude and precision. Its channel time comes from duration but is never
 * shorter than the geometry's windup. NPC casts take the same path as player casts.
 */
package com.belbevan.mia.spell.council;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.registry.EntityRegistry;
import com.mna.api.faction.IFaction;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IDamageComponent;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.factions.Factions;
import com.mna.spells.crafting.SpellRecipe;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Channeled council shape. On the server it spawns a Celestial Axis controller
 * carrying an attribute-adjusted copy of the spell; the caster is the target.
 */
public final class CelestialAxisShape extends Shape {

    public CelestialAxisShape() {
        super(MnAIntegratedAdventures.id("textures/spell/shape/celestial_axis.png"),
                new AttributeValuePair(Attribute.RANGE, 8F, 8F, 16F, 1F, 2F),
                new AttributeValuePair(Attribute.DURATION, 5F, 3F, 12F, 1F, 1F),
                new AttributeValuePair(Attribute.PRECISION, 0F, 0F, 1F, 1F, 0F),
                new AttributeValuePair(Attribute.MAGNITUDE, 0F, 0F, 1F, 1F, 20F));
    }

    @Override
    public List<SpellTarget> Target(SpellSource source, Level world,
            IModifiedSpellPart<Shape> part, ISpellDefinition recipe) {
        // Without a caster there is nothing to anchor the controller to, so nothing is targeted.
        if (source == null || source.getCaster() == null) return List.of(SpellTarget.NONE);
        // Client-side calls skip the spawn but still return the caster as the target.
        if (world instanceof ServerLevel level) {
            SpellRecipe adjusted = adjustedCopy(recipe, part);
            long visualSeed = level.m_213780_().m_188505_();
            level.m_7967_(new CelestialAxisController((EntityType) EntityRegistry.CELESTIAL_AXIS.get(),
                    source.getCaster(), adjusted, level, visualSeed));
        }
        return List.of(new SpellTarget(source.getCaster()));
    }

    @Override public List<SpellTarget> TargetNPCCast(SpellSource source, Level world,
            IModifiedSpellPart<Shape> part, ISpellDefinition recipe, SpellTarget suggested) {
        return Target(source, world, part, recipe);
    }

    /**
     * Copies the spell and steps up its components: magnitude when precision is 0,
     * otherwise damage on damage components at three steps per magnitude level.
     */
    private static SpellRecipe adjustedCopy(ISpellDefinition source,
            IModifiedSpellPart<Shape> part) {
        // Writing to a tag and building a new recipe from it gives a separate object, so the steps
        // below apply to that object rather than to the recipe passed in.
        CompoundTag tag = new CompoundTag();
        source.writeToNBT(tag);
        SpellRecipe copy = SpellRecipe.fromNBT(tag);
        // Negative magnitude is floored to zero steps. With precision 1 and magnitude 1, each
        // damage component that has a damage attribute gains three damage steps. With precision 0,
        // each component that has magnitude gains one magnitude step, and components without it
        // are left unchanged.
        int levels = Math.max(0, Math.round(part.getValue(Attribute.MAGNITUDE)));
        int precision = CelestialAxisGeometry.precision(part.getValue(Attribute.PRECISION));
        for (IModifiedSpellPart<SpellEffect> component : copy.getComponents()) {
            if (precision == 0) {
                if (component.getContainedAttributes().contains(Attribute.MAGNITUDE)) {
                    step(component, Attribute.MAGNITUDE, levels);
                }
            } else if (component.getPart() instanceof IDamageComponent
                    && component.getContainedAttributes().contains(Attribute.DAMAGE)) {
                step(component, Attribute.DAMAGE, levels * 3);
            }
        }
        return copy;
    }

    private static void step(IModifiedSpellPart<SpellEffect> component,
            Attribute attribute, int count) {
        // Steps past the attribute's normal maximum; a count of zero leaves the component
        // unchanged.
        for (int i = 0; i < count; i++) component.stepUpIgnoreMax(attribute);
    }

    @Override public boolean spawnsTargetEntity() { return true; }
    @Override public boolean isChanneled() { return true; }

    /**
     * Duration is in seconds and is converted to ticks, so 5 gives 100. Any result under 30 ticks
     * is raised to the windup length so the channel can outlast the windup.
     */
    @Override public int maxChannelTime(IModifiedSpellPart<Shape> part) {
        return Math.max(CelestialAxisGeometry.WINDUP_TICKS,
                Math.round(part.getValue(Attribute.DURATION) * 20F));
    }

    @Override public IFaction getFactionRequirement() { return Factions.COUNCIL; }
    @Override public boolean canBeOnRandomStaff() { return false; }
    @Override public float initialComplexity() { return 45F; }
    @Override public int requiredXPForRote() { return 12000; }
}
