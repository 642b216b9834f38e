/*
 * A channelled spell shape that ray-traces from the caster to an entity or block and finds ground
 * beneath that point. On the server it then spawns a StellarGuidanceController entity sized by the
 * radius, precision and ray-count attributes. The shape returns the caster as the spell target,
 * not the ground. It can only be used with the required faction and never appears on random
 * staves.
 */
package com.belbevan.mia.spell.council;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.config.MIACommonConfig;
import com.mna.api.faction.IFaction;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.api.spells.targeting.SpellTargetHelper;
import com.mna.factions.Factions;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Targets a surface and starts a bounded starfield guidance volume. */
public final class StellarGuidanceShape extends Shape {
    public StellarGuidanceShape() {
        super(MnAIntegratedAdventures.id("textures/spell/shape/stellar_guidance.png"),
                new AttributeValuePair(Attribute.RANGE, 16F, 8F, 32F, 4F, 2F),
                new AttributeValuePair(Attribute.RADIUS, 4F, 2F, 8F, 1F, 8F),
                new AttributeValuePair(Attribute.DURATION, 4F, 3F, 10F, 1F, 1F),
                new AttributeValuePair(Attribute.PRECISION, 0F, 0F, 3F, 1F, 10F));
    }

    @Override
    public List<SpellTarget> Target(SpellSource source, Level world, IModifiedSpellPart<Shape> modifiedShape,
            ISpellDefinition recipe) {
        if (source == null || source.getCaster() == null) {
            return List.of(SpellTarget.NONE);
        }
        float range = Math.max(0F, modifiedShape.getValue(Attribute.RANGE));
        Vec3 eye = source.getOrigin();
        // The trace runs from the source origin along its forward vector up to range, skips the
        // caster, and searches entities within the source bounding box inflated by range.
        HitResult hit = SpellTargetHelper.rayTrace(source.getCaster(), world, eye,
                source.getForward(), true, false, ClipContext.Block.COLLIDER,
                entity -> entity != source.getCaster() && entity.m_6084_() && entity.m_6087_(),
                source.getBoundingBox().m_82400_(range), range);
        // An entity hit designates the entity's position; a block hit designates the hit location.
        Vec3 seed;
        if (hit instanceof EntityHitResult entityHit) {
            seed = entityHit.m_82443_().m_20182_();
        } else if (hit instanceof BlockHitResult blockHit && hit.m_6662_() == HitResult.Type.BLOCK) {
            seed = blockHit.m_82450_();
        } else {
            return List.of(SpellTarget.NONE);
        }
        // The ground search uses the seed's x and z and starts 2 blocks above the seed's height,
        // so a point slightly under a surface can still resolve to that surface.
        StellarGuidanceController.GroundImpact ground = StellarGuidanceController.findGround(
                world, source.getCaster(), seed.f_82479_, seed.f_82481_, seed.f_82480_ + 2D);
        if (ground == null) {
            return List.of(SpellTarget.NONE);
        }
        // Only the server spawns the controller entity; the client just reports the target.
        if (world instanceof ServerLevel level) {
            float radius = Math.max(0.25F, modifiedShape.getValue(Attribute.RADIUS));
            // Negative precision is floored at 0 here, and values above 3 are clamped inside
            // rayCount.
            int precision = Math.max(0, Math.round(modifiedShape.getValue(Attribute.PRECISION)));
            int rays = StellarGuidanceGeometry.rayCount(radius, precision,
                    MIACommonConfig.STELLAR_GUIDANCE_MAX_ACTIVE_RAYS.get());
            // A fresh seed is drawn from the level's random source on each cast, so casts differ,
            // but all geometry within one controller stays reproducible.
            long seedValue = level.m_213780_().m_188505_();
            level.m_7967_(new StellarGuidanceController(level, source.getCaster(), recipe,
                    ground.location(), radius, precision, rays, seedValue));
        }
        return List.of(new SpellTarget(source.getCaster()));
    }

    @Override
    public List<SpellTarget> TargetNPCCast(SpellSource source, Level world,
            IModifiedSpellPart<Shape> modifiedShape, ISpellDefinition recipe, SpellTarget suggestion) {
        // NPC casts ignore the suggested target and trace exactly as a player cast does.
        return Target(source, world, modifiedShape, recipe);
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
    public int maxChannelTime(IModifiedSpellPart<Shape> modifiedShape) {
        return Math.max(20, Math.round(modifiedShape.getValue(Attribute.DURATION) * 20F));
    }

    @Override
    public IFaction getFactionRequirement() {
        return Factions.COUNCIL;
    }

    @Override
    public boolean canBeOnRandomStaff() {
        return false;
    }

    @Override
    public float initialComplexity() {
        return 45F;
    }

    @Override
    public int requiredXPForRote() {
        return 12000;
    }
}
