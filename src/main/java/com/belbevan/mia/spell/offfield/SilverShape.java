/*
 * Base for shape spell parts that all report as silver spells at tier 5, with initial complexity
 * 30 and 100 XP needed for a rote. These overrides are final, so subclasses only supply an icon,
 * attributes and targeting.
 */
package com.belbevan.mia.spell.offfield;

import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.parts.Shape;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public abstract class SilverShape extends Shape {

    protected SilverShape(ResourceLocation icon, AttributeValuePair... attributes) {
        super(icon, attributes);
    }

    @Override
    public final boolean isSilverSpell() {
        return true;
    }

    @Override
    public final int getTier(Level world) {
        return 5;
    }

    @Override
    public final float initialComplexity() {
        return 30f;
    }

    @Override
    public final int requiredXPForRote() {
        return 100;
    }
}
