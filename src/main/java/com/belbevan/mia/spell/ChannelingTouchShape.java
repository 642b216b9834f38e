/*
 * Turns a touch cast into the start of a channeled pulse. On the server, Target passes the caster,
 * hand and spell to ChannelingTouchCastManager.begin and then targets the caster, while the
 * attached effects decide what the pulse does. Range is block reach plus the RANGE attribute. It
 * is computed both by the getRange override and by the static effectiveRange, which needs only the
 * source and spell definition.
 */
package com.belbevan.mia.spell;

import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.shapes.ShapeRaytrace;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;

/** Touch shape only decides when the pulse begins; the compiled effects decide what it does. */
public final class ChannelingTouchShape extends ShapeRaytrace {

    public ChannelingTouchShape(ResourceLocation icon) {
        super(icon,
                new AttributeValuePair(Attribute.RANGE, 0f, 0f, 3f, 1f),
                new AttributeValuePair(Attribute.DURATION, 3f, 1f, 10f, .5f, 3f));
    }

    @Override
    public List<SpellTarget> Target(SpellSource source, Level level,
            IModifiedSpellPart<Shape> modificationData, ISpellDefinition spell) {
        // Begin runs only server-side with a known caster, yet on the client the caster is still
        // returned as the target below.
        if (level instanceof ServerLevel serverLevel && source != null && source.getCaster() != null) {
            ChannelingTouchCastManager.begin(serverLevel, source.getCaster(), source.getHand(), spell);
        }
        return source != null && source.getCaster() != null
                ? List.of(new SpellTarget(source.getCaster()))
                : List.of(SpellTarget.NONE);
    }

    @Override
    public List<SpellTarget> TargetNPCCast(SpellSource source, Level level,
            IModifiedSpellPart<Shape> modificationData, ISpellDefinition spell, SpellTarget targetHint) {
        // NPC casts ignore the target hint and take the same path as player casts.
        return Target(source, level, modificationData, spell);
    }

    @Override
    protected float getRange(SpellSource source, Level level,
            IModifiedSpellPart<Shape> modificationData, ISpellDefinition spell) {
        // Players start from their BLOCK_REACH attribute and any other caster from a fixed 8, so a
        // reach of 5 with RANGE 2 yields 7.
        float baseReach = source.isPlayerCaster()
                ? (float) source.getPlayer().m_21133_(ForgeMod.BLOCK_REACH.get())
                : 8f;
        return baseReach + modificationData.getValue(Attribute.RANGE);
    }

    static float effectiveRange(SpellSource source, ISpellDefinition spell) {
        float baseReach = source.isPlayerCaster()
                ? (float) source.getPlayer().m_21133_(ForgeMod.BLOCK_REACH.get())
                : 8f;
        // This is the same sum as getRange, but RANGE is read from the spell's shape part, so the
        // two must change together.
        return baseReach + spell.getShape().getValue(Attribute.RANGE);
    }

    @Override
    public boolean spawnsTargetEntity() {
        return true;
    }

    @Override
    public boolean isChanneled() {
        return true;
    }

    @Override
    public float initialComplexity() {
        return 5f;
    }

    @Override
    public int requiredXPForRote() {
        return 500;
    }
}
