// Stand-in for the magic mod's ModifiedSpellPart (that mod can't be had here): only what this mod uses.
package com.mna.spells.crafting;

import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellComponent;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ModifiedSpellPart<T extends ISpellComponent> implements IModifiedSpellPart<T> {
    private final T part;
    private final Map<Attribute, AttributeValuePair> ranges = new EnumMap<>(Attribute.class);
    private final Map<Attribute, Float> values = new EnumMap<>(Attribute.class);
    private final Map<Attribute, Float> multipliers = new EnumMap<>(Attribute.class);

    public ModifiedSpellPart(T part) {
        this.part = part;
        if (part != null) {
            for (AttributeValuePair pair : part.getModifiableAttributes()) {
                ranges.put(pair.getAttribute(), pair);
                values.put(pair.getAttribute(), pair.getDefaultValue());
            }
        }
    }

    @Override public T getPart() { return part; }

    @Override public List<Attribute> getContainedAttributes() { return new ArrayList<>(ranges.keySet()); }

    @Override public float getValue(Attribute attribute) {
        return getValueWithoutMultipliers(attribute) * multipliers.getOrDefault(attribute, 1.0F);
    }

    @Override public float getValueWithoutMultipliers(Attribute attribute) { return values.getOrDefault(attribute, 0.0F); }

    @Override public void setValue(Attribute attribute, float value) {
        if (ranges.containsKey(attribute)) values.put(attribute, value);
    }

    @Override public void resetMultiplier(Attribute attribute) { multipliers.remove(attribute); }

    @Override public float getDefaultValue(Attribute attribute) { return ranges.containsKey(attribute) ? ranges.get(attribute).getDefaultValue() : 0.0F; }

    @Override public float getMinimumValue(Attribute attribute) { return ranges.containsKey(attribute) ? ranges.get(attribute).getMinimum() : 0.0F; }

    @Override public float getMaximumValue(Attribute attribute) { return ranges.containsKey(attribute) ? ranges.get(attribute).getMaximum() : 0.0F; }

    @Override public float getStep(Attribute attribute) { return ranges.containsKey(attribute) ? ranges.get(attribute).getStep() : 0.0F; }

    @Override public float getStepComplexity(Attribute attribute) { return ranges.containsKey(attribute) ? ranges.get(attribute).getStepComplexity() : 0.0F; }

    @Override public boolean stepUpIgnoreMax(Attribute attribute) {
        if (!ranges.containsKey(attribute)) return false;
        values.put(attribute, getValueWithoutMultipliers(attribute) + getStep(attribute));
        return true;
    }
}
