// Stand-in for the magic mod's AttributeValuePair (that mod can't be had here): only what this mod uses.
package com.mna.api.spells.attributes;

public class AttributeValuePair {
    private final Attribute attribute;
    private final float defaultValue, minimum, maximum, step, stepComplexity;

    public AttributeValuePair(Attribute attribute, float defaultValue, float minimum, float maximum, float step) {
        this(attribute, defaultValue, minimum, maximum, step, 0.0F);
    }

    public AttributeValuePair(Attribute attribute, float defaultValue, float minimum, float maximum, float step, float stepComplexity) {
        this.attribute = attribute;
        this.defaultValue = defaultValue;
        this.minimum = minimum;
        this.maximum = maximum;
        this.step = step;
        this.stepComplexity = stepComplexity;
    }

    public Attribute getAttribute() { return attribute; }
    public float getDefaultValue() { return defaultValue; }
    public float getMinimum() { return minimum; }
    public float getMaximum() { return maximum; }
    public float getStep() { return step; }
    public float getStepComplexity() { return stepComplexity; }
}
