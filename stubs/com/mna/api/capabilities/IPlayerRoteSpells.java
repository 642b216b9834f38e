// Stand-in for the magic mod's IPlayerRoteSpells (that mod can't be had here): only what this mod uses.
package com.mna.api.capabilities;

import com.mna.api.spells.base.ISpellComponent;
import java.util.HashMap;

public interface IPlayerRoteSpells {
    HashMap<ISpellComponent, Float> getRoteData();

    HashMap<ISpellComponent, Float> getMasteryData();

    float getRoteProgression(ISpellComponent component);

    float getMastery(ISpellComponent component);

    void setDirty();

    boolean isDirty();
}
