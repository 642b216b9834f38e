/*
 * Replaces wind shear's effect with scaled damage while a water mirror application is active. When
 * the context is active and the target is a living entity with a caster, damage is built from the
 * context's base damage, the target's depth and the spell's precision and height. It is applied as
 * damage sourced from the caster, and the native effect is skipped by returning SUCCESS.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.spell.fey.WaterMirrorApplicationContext;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.components.ComponentWindShear;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ComponentWindShear.class, remap = false)
public abstract class WindShearWaterMirrorMixin {

    @Inject(method = "ApplyEffect", at = @At("HEAD"), cancellable = true)
    private void mia$applyWaterMirrorWindShear(SpellSource source, SpellTarget target, IModifiedSpellPart<SpellEffect> data,
                                               SpellContext context,
                                               CallbackInfoReturnable<ComponentApplicationResult> cir) {
        // If any of these conditions fails, the injection returns without a value and wind shear
        // runs unchanged.
        if (!WaterMirrorApplicationContext.isActive() || !target.isLivingEntity() || !source.hasCasterReference()) {
            return;
        }

        LivingEntity entity = target.getLivingEntity();
        // Precision below 1 is raised to 1 before it is turned into a fraction of its range.
        float precision = Math.max(1.0F, data.getValue(Attribute.PRECISION));
        float precisionMin = data.getMinimumValue(Attribute.PRECISION);
        float precisionMax = data.getMaximumValue(Attribute.PRECISION);
        float height = data.getValue(Attribute.HEIGHT);
        float heightMin = data.getMinimumValue(Attribute.HEIGHT);
        float heightMax = data.getMaximumValue(Attribute.HEIGHT);
        float precisionPct = ratio(precision, precisionMin, precisionMax);
        float heightPct = ratio(height, heightMin, heightMax);
        // The span is kept at least 1 so the depth division below never divides by zero.
        int range = Math.max(1, context.getServerLevel().m_151558_() - context.getServerLevel().m_141937_());
        // The gap between the top level height value and the target's position is at least 1, is
        // divided by range and is held between 0 and 1.
        float depthPct = Mth.m_14036_((float) Math.max(1, context.getServerLevel().m_151558_() - Mth.m_14107_(entity.m_20186_())) / range,
                0.0F, 1.0F);
        // Each fraction scales one factor: depth from 0.1 to 1, precision from 1 to 4 and height
        // from 0.05 to 1. For example, base 10, depthPct 0.5, precisionPct 0 and heightPct 1 give
        // 10 × 0.55 × 1 × 1 = 5.5.
        float damage = WaterMirrorApplicationContext.damage() * (0.1F + 0.9F * depthPct) *
                (1.0F + 3.0F * precisionPct) * (0.05F + 0.95F * heightPct);
        entity.m_6469_(entity.m_269291_().m_269333_(source.getCaster()), damage);
        cir.setReturnValue(ComponentApplicationResult.SUCCESS);
    }

    private static float ratio(float value, float min, float max) {
        // An empty or inverted range counts as full strength instead of dividing by zero or by a
        // negative span. Otherwise value 3 with min 1 and max 5 gives (3 − 1) / 4 = 0.5.
        if (max <= min) {
            return 1.0F;
        }
        return Mth.m_14036_((value - min) / (max - min), 0.0F, 1.0F);
    }
}
