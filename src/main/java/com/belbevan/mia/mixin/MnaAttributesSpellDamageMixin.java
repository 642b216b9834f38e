/*
 * After MnA Attributes adjusts spell damage, applies the caster's flat spell-damage bonus and
 * multiplier to the DAMAGE value of spells whose shape is a FeyIntrinsicDamageShape containing the
 * DAMAGE attribute. Any other spell, or a context with no caster or spell, is left untouched.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.spell.fey.FeyIntrinsicDamageShape;
import com.energizedblast.mna_attributes.registry.AttributeRegistry;
import com.energizedblast.mna_attributes.spells.AttributeSpellAdjusters;
import com.mna.api.spells.adjusters.SpellAdjustingContext;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.Shape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AttributeSpellAdjusters.class, remap = false)
public abstract class MnaAttributesSpellDamageMixin {

    @Inject(method = "modifySpellDamageAttribute", at = @At("RETURN"))
    private static void mia$adjustFeyIntrinsicDamage(SpellAdjustingContext context, CallbackInfo callback) {
        if (context.caster == null || context.spell == null) {
            return;
        }

        IModifiedSpellPart<Shape> shape = context.spell.getShape();
        if (shape == null
                || !(shape.getPart() instanceof FeyIntrinsicDamageShape)
                || !shape.getContainedAttributes().contains(Attribute.DAMAGE)) {
            return;
        }

        float flatBonus =
                (float) context.caster.m_21133_(AttributeRegistry.SPELL_DAMAGE.get());
        float multiplier =
                (float) context.caster.m_21133_(AttributeRegistry.SPELL_DAMAGE_MULTIPLIER.get());
        // The bonus is added before multiplying and the result is floored at zero. Damage 4, bonus
        // 2 and multiplier 1.5 give 9, while damage 1 with bonus -3 gives 0.
        shape.setValue(
                Attribute.DAMAGE,
                Math.max(0F, (shape.getValue(Attribute.DAMAGE) + flatBonus) * multiplier)
        );
    }
}
