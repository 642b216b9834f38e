// Stand-in for the magic mod's MAEnchantmentBase (that mod can't be had here): only what this mod uses.
package com.mna.enchantments.base;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

public class MAEnchantmentBase extends Enchantment {
    public MAEnchantmentBase(Enchantment.Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
        super(rarity, category, slots);
    }
}
