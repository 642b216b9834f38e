// Stand-in for the magic mod's ItemConstructPart (that mod can't be had here): only what this mod uses.
package com.mna.api.entities.construct;

import net.minecraft.world.item.Item;

/** A construct part item: its slot, material and the capabilities it enables. */
public class ItemConstructPart extends Item {
    private final ConstructSlot slot;
    private final ConstructMaterial material;
    private final ConstructCapability[] capabilities;

    public ItemConstructPart(ConstructSlot slot, ConstructMaterial material, ConstructCapability... capabilities) {
        super(new Item.Properties());
        this.slot = slot;
        this.material = material;
        this.capabilities = capabilities;
    }

    public ConstructMaterial getMaterial() { return material; }
    public ConstructCapability[] getEnabledCapabilities() { return capabilities.clone(); }
}
