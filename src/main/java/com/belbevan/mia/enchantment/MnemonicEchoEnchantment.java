/*
 * Rare enchantment limited to Eldritch Orb items and capped at a single level. Both the category
 * predicate and the per-stack check test the item's class, so subclasses of ItemEldritchOrb
 * qualify too.
 */
package com.belbevan.mia.enchantment;

import com.mna.enchantments.base.MAEnchantmentBase;
import com.mna.items.artifice.curio.ItemEldritchOrb;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

public final class MnemonicEchoEnchantment extends MAEnchantmentBase {
    /**
     * The game uses this category when it decides whether an item can take the enchantment. It
     * accepts an item only when the item is an ItemEldritchOrb or extends it.
     */
    private static final EnchantmentCategory ELDRITCH_ORB = EnchantmentCategory.create(
            "mia_eldritch_orb", item -> item instanceof ItemEldritchOrb);

    public MnemonicEchoEnchantment() {
        // The orb is worn as a curio, so no equipment slot applies.
        super(Enchantment.Rarity.RARE, ELDRITCH_ORB, new EquipmentSlot[0]);
    }

    /**
     * Both level bounds here return 1, so level 1 is the only level there is.
     */
    @Override
    public int m_44702_() {
        return 1;
    }

    @Override
    public int m_6586_() {
        return 1;
    }

    @Override
    public boolean m_6081_(ItemStack stack) {
        // The pulse only runs on Eldritch Orbs.
        return stack.m_41720_() instanceof ItemEldritchOrb;
    }
}
