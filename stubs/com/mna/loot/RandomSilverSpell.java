// Stand-in for the magic mod's RandomSilverSpell (that mod can't be had here): only what this mod uses.
package com.mna.loot;

import com.mna.Registries;
import com.mna.api.spells.parts.Shape;
import java.util.ArrayList;
import java.util.List;

/** The loot function that picks a silver spell part at random (from the silver shapes registered). */
public class RandomSilverSpell {
    protected List<Shape> run() {
        List<Shape> silver = new ArrayList<>();
        Registries.Shape.get().forEach(shape -> {
            if (shape.isSilverSpell()) silver.add(shape);
        });
        return silver;
    }
}
