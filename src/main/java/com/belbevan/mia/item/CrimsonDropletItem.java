/*
 * Declares an item type that adds nothing beyond passing its properties to the base Item
 * constructor.
 */
package com.belbevan.mia.item;

import net.minecraft.world.item.Item;

public final class CrimsonDropletItem extends Item
{
    public CrimsonDropletItem(Properties properties)
    {
        super(properties);
    }
}
