// Stand-in for the magic mod's IModifiedSpellPart (that mod can't be had here): only what this mod uses.
package com.mna.api.spells.base;

import com.mna.api.spells.attributes.Attribute;
import java.util.List;

public interface IModifiedSpellPart<T extends ISpellComponent> {
    T getPart();

    List<Attribute> getContainedAttributes();

    float getValue(Attribute attribute);

    float getValueWithoutMultipliers(Attribute attribute);

    void setValue(Attribute attribute, float value);

    void resetMultiplier(Attribute attribute);

    float getDefaultValue(Attribute attribute);

    float getMinimumValue(Attribute attribute);

    float getMaximumValue(Attribute attribute);

    float getStep(Attribute attribute);

    float getStepComplexity(Attribute attribute);

    boolean stepUpIgnoreMax(Attribute attribute);
}
