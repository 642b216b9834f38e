// Stand-in for the magic mod's ItemEldritchOrb (that mod can't be had here): only what this mod uses.
package com.mna.items.artifice.curio;

import com.mna.api.items.ChargeableItem;
import net.minecraft.world.item.Item;

public class ItemEldritchOrb extends ChargeableItem {
    public ItemEldritchOrb(Item.Properties properties, float maxMana) {
        super(properties, maxMana);
    }
}
