// Stand-in for MagiChem's MateriaItem (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.item;

import net.minecraft.world.item.Item;

public class MateriaItem extends Item {
    public MateriaItem(Item.Properties properties) {
        super(properties);
    }
}
