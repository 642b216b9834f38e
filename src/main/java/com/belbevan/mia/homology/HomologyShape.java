/*
 * A base spell shape that, when a player casts it on the server, stores the spell recipe in
 * HomologyState under a family for a duration and targets the caster. Subclasses only choose the
 * family. The DURATION attribute sets how long the stored binding lasts.
 */
package com.belbevan.mia.homology;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class HomologyShape extends Shape {
    protected HomologyShape(String texturePath) {
        super(MnAIntegratedAdventures.id(texturePath), new AttributeValuePair(
                Attribute.DURATION,
                60.0f,
                30.0f,
                120.0f,
                10.0f,
                3.0f));
    }

    protected abstract HomologyFamily family();

    @Override
    public List<SpellTarget> Target(
            SpellSource source,
            Level level,
            IModifiedSpellPart<Shape> attributes,
            ISpellDefinition recipe) {
        // Client levels, non-server levels and non-player casters get SpellTarget.NONE, so nothing
        // is stored.
        if (level.m_5776_() || !(level instanceof ServerLevel) || !source.isPlayerCaster()) {
            return List.of(SpellTarget.NONE);
        }

        Player player = source.getPlayer();
        // DURATION is treated as seconds and converted at 20 ticks per second. For example, 60
        // gives 1200 ticks, and a value small enough to round to 0 is raised to 1.
        int durationTicks = Math.max(1, Math.round(attributes.getValue(Attribute.DURATION) * 20.0f));
        HomologyState.apply(player, family(), durationTicks, recipe);
        // The caster is the only target returned.
        return List.of(new SpellTarget(player));
    }

    @Override
    public boolean spawnsTargetEntity() {
        return true;
    }

    @Override
    public float initialComplexity() {
        return 50.0f;
    }

    @Override
    public int requiredXPForRote() {
        return 3000;
    }
}
