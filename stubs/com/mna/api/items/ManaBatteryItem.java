// Stand-in for the magic mod's ManaBatteryItem (that mod can't be had here): only what this mod uses.
package com.mna.api.items;

import net.minecraft.world.item.Item;

public class ManaBatteryItem extends ChargeableItem {
    public ManaBatteryItem(Item.Properties properties, float maxMana) {
        super(properties, maxMana);
    }
}
