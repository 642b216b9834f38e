// Stand-in for the magic mod's ConstructPartSmartHead (that mod can't be had here): only what this mod uses.
package com.mna.items.constructs.parts.head;

import com.mna.api.entities.construct.ConstructMaterial;
import com.mna.api.entities.construct.ConstructSlot;
import com.mna.api.entities.construct.ItemConstructPart;

public class ConstructPartSmartHead extends ItemConstructPart {
    public ConstructPartSmartHead(ConstructMaterial material) {
        super(ConstructSlot.HEAD, material);
    }
}
