// Stand-in for Minecraft's Enchantment (the game can't be had here): only what this mod uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

public abstract class Enchantment {
    private final EnchantmentCategory category;

    /**
     * Rarity and slots are dropped here, while Minecraft's Enchantment keeps both.
     */
    protected Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
        this.category = category;
    }

    public int m_44702_() { return 1; }

    public int m_6586_() { return 1; }

    public boolean m_6081_(ItemStack stack) { return category.m_7454_(stack.m_41720_()); }

    public boolean m_6589_() { return false; }

    public float m_7335_(int level, MobType type) { return 0.0F; }

    public enum Rarity {
        COMMON, UNCOMMON, RARE, VERY_RARE
    }
}
