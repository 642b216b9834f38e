// Stand-in for the magic mod's ConstructPartBladeArmLeft (that mod can't be had here): only what this mod uses.
package com.mna.items.constructs.parts.arms;

import com.mna.api.entities.construct.ConstructCapability;
import com.mna.api.entities.construct.ConstructMaterial;
import com.mna.api.entities.construct.ConstructSlot;
import com.mna.api.entities.construct.ItemConstructPart;

public class ConstructPartBladeArmLeft extends ItemConstructPart {
    public ConstructPartBladeArmLeft(ConstructMaterial material) {
        super(ConstructSlot.LEFT_ARM, material, ConstructCapability.MELEE_ATTACK, ConstructCapability.BLOCK);
    }
}
