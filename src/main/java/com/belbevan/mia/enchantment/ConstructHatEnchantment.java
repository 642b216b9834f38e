/*
 * Defines a rare head-slot enchantment that only items in the construct_hats item tag accept; both
 * of its level-bound overrides return 1.
 */
package com.belbevan.mia.enchantment;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mna.enchantments.base.MAEnchantmentBase;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

public final class ConstructHatEnchantment extends MAEnchantmentBase {
    /**
     * The item tag checked by m_6081_; its contents decide which stacks may take the enchantment.
     */
    public static final TagKey<Item> CONSTRUCT_HATS = TagKey.m_203882_(
            Registries.f_256913_,
            MnAIntegratedAdventures.id("construct_hats")
    );

    public ConstructHatEnchantment() {
        super(Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR_HEAD, new EquipmentSlot[]{ EquipmentSlot.HEAD });
    }

    @Override
    public int m_44702_() {
        return 1;
    }

    @Override
    public int m_6586_() {
        return 1;
    }

    /**
     * Accepts a stack only when m_204117_ holds for CONSTRUCT_HATS, so a plain helmet outside the
     * tag is refused.
     */
    @Override
    public boolean m_6081_(ItemStack stack) {
        return stack.m_204117_(CONSTRUCT_HATS);
    }
}
