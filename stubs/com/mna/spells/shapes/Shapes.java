// Stand-in for the magic mod's own shapes (that mod can't be had here): only those this mod's rules and shipped data name.
package com.mna.spells.shapes;

import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.registries.DeferredRegister;

/** Self targets the caster; touch, what the caster's look hits within reach; beam, the same along its range (channelled). */
public final class Shapes {
    public static final DeferredRegister<Shape> SHAPES = DeferredRegister.create(com.mna.Registries.Shape.get(), "mna");

    static {
        SHAPES.register("shapes/self", () -> new Shape(icon("self")) {
            @Override
            public List<SpellTarget> Target(SpellSource source, Level level, IModifiedSpellPart<Shape> modificationData, ISpellDefinition recipe) {
                return List.of(source.getCaster() != null ? new SpellTarget(source.getCaster()) : SpellTarget.NONE);
            }

            @Override public boolean affectsCaster() { return true; }
        });
        SHAPES.register("shapes/touch", () -> new ShapeRaytrace(icon("touch")) {
            @Override
            protected float getRange(SpellSource source, Level level, IModifiedSpellPart<Shape> modificationData, ISpellDefinition spell) {
                AttributeInstance reach = source.getCaster() == null ? null : source.getCaster().m_21051_(ForgeMod.BLOCK_REACH.get());
                return (float) (reach != null ? reach.m_22135_() : ForgeMod.BLOCK_REACH.get().m_22082_());
            }
        });
        SHAPES.register("shapes/beam", () -> new ShapeRaytrace(icon("beam"), new AttributeValuePair(Attribute.RANGE, 16.0F, 4.0F, 32.0F, 4.0F)) {
            @Override public boolean isChanneled() { return true; }
        });
    }

    private Shapes() {}

    private static ResourceLocation icon(String name) { return new ResourceLocation("mna", "textures/gui/spells/shapes/" + name + ".png"); }
}
