// Stand-in for the magic mod's ShapeRaytrace (that mod can't be had here): only what this mod uses.
package com.mna.spells.shapes;

import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.api.spells.targeting.SpellTargetHelper;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** Targets what the caster looks at within getRange blocks: an entity, else the block. */
public class ShapeRaytrace extends Shape {
    public ShapeRaytrace(ResourceLocation guiIcon, AttributeValuePair... attributes) {
        super(guiIcon, attributes);
    }

    protected float getRange(SpellSource source, Level level, IModifiedSpellPart<Shape> modificationData, ISpellDefinition spell) {
        return modificationData.getValue(Attribute.RANGE);
    }

    @Override
    public List<SpellTarget> Target(SpellSource source, Level level, IModifiedSpellPart<Shape> modificationData, ISpellDefinition spell) {
        float range = getRange(source, level, modificationData, spell);
        HitResult hit = SpellTargetHelper.rayTrace(source.getCaster(), level, source.getOrigin(), source.getForward(), true, false,
                ClipContext.Block.OUTLINE, e -> e instanceof LivingEntity, source.getBoundingBox().m_82400_(range), range);
        if (hit instanceof EntityHitResult entityHit) return List.of(new SpellTarget(entityHit.m_82443_()));
        if (hit instanceof BlockHitResult blockHit && hit.m_6662_() == HitResult.Type.BLOCK)
            return List.of(new SpellTarget(blockHit.m_82425_(), blockHit.m_82434_()));
        return List.of(SpellTarget.NONE);
    }
}
