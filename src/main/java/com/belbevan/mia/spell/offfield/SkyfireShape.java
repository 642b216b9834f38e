/*
 * Casts a ray from a player caster to find a living creature and hands it to OffFieldCastService
 * to start skyfire. On success the spell targets the player. When the ray finds no such creature,
 * the player's skyfire is cleared and the cast is marked cancelled. A null source or a caster that
 * is not a player gets no target.
 */
package com.belbevan.mia.spell.offfield;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.api.spells.targeting.SpellTargetHelper;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class SkyfireShape extends SilverShape {

    /**
     * Passed both as the ray's final argument and to m_82400_ on the source's bounding box.
     */
    private static final float TARGET_RANGE = 32f;

    public SkyfireShape() {
        super(MnAIntegratedAdventures.id("textures/spell/shape/skyfire.png"),
                new AttributeValuePair(Attribute.RADIUS, 1f, 1f, 5f, 0.5f, 3f),
                new AttributeValuePair(Attribute.HEIGHT, 2f, 1f, 5f, 0.5f, 3f));
    }

    @Override
    public List<SpellTarget> Target(SpellSource source, Level level,
            IModifiedSpellPart<Shape> part, ISpellDefinition recipe) {
        if (source == null || !source.isPlayerCaster()) {
            return List.of(SpellTarget.NONE);
        }

        // An entity only counts if it is living, passes the m_6084_ check and is not the caster,
        // so the caster's own body can never be the hit.
        HitResult hit = SpellTargetHelper.rayTrace(source.getCaster(), level, source.getOrigin(),
                source.getForward(), true, false, ClipContext.Block.OUTLINE,
                entity -> entity instanceof LivingEntity living
                        && living.m_6084_() && entity != source.getCaster(),
                source.getBoundingBox().m_82400_(TARGET_RANGE), TARGET_RANGE);
        // Any block hit or empty result fails this check and falls through to the clear-and-cancel
        // path below.
        if (hit instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity target && target.m_6084_()) {
            // A refused activation returns no target but, unlike a miss, neither clears skyfire
            // nor marks the cast cancelled.
            if (!OffFieldCastService.activateSkyfire(
                    source.getPlayer(), target, recipe, part, source.getHand())) {
                return List.of(SpellTarget.NONE);
            }
            // The spell targets the caster, not the creature; the creature only reaches the
            // service call above.
            return List.of(new SpellTarget(source.getPlayer()));
        }

        OffFieldCastService.clearSkyfire(source.getPlayer());
        OffFieldCancellation.markCancelled();
        return List.of(SpellTarget.NONE);
    }

    @Override
    public boolean spawnsTargetEntity() {
        return true;
    }
}
