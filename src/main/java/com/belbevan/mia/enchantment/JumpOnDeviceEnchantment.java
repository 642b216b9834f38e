/*
 * Declares a rare feet-slot enchantment whose level-bound overrides return 1 and 3.
 */
package com.belbevan.mia.enchantment;

import com.mna.enchantments.base.MAEnchantmentBase;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

public final class JumpOnDeviceEnchantment extends MAEnchantmentBase {
    public JumpOnDeviceEnchantment() {
        super(Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR_FEET, new EquipmentSlot[] { EquipmentSlot.FEET });
    }

    @Override
    public int m_44702_() {
        return 1;
    }

    @Override
    public int m_6586_() {
        return 3;
    }

    @Override
    public boolean m_6081_(ItemStack stack) {
        // Defers to the ARMOR_FEET category, so any item that category takes can carry the
        // enchantment.
        return EnchantmentCategory.ARMOR_FEET.m_7454_(stack.m_41720_());
    }
}
