// Stand-in for Minecraft's EnchantmentCategory (the game can't be had here): which items an enchantment
// fits. No armour items exist here, so the armour categories fit none.
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;

public class EnchantmentCategory {
    public static final EnchantmentCategory ARMOR_FEET = new EnchantmentCategory(item -> false);
    public static final EnchantmentCategory ARMOR_HEAD = new EnchantmentCategory(item -> false);
    public static final EnchantmentCategory WEAPON = new EnchantmentCategory(item -> item instanceof SwordItem);
    public static final EnchantmentCategory CROSSBOW = new EnchantmentCategory(item -> false);
    // Categories of the vanilla enchantments the mod's data names; no bows, diggers, tridents or wearables exist here.
    public static final EnchantmentCategory BREAKABLE = new EnchantmentCategory(Item::m_41465_);
    public static final EnchantmentCategory VANISHABLE = new EnchantmentCategory(Item::m_41465_);
    public static final EnchantmentCategory BOW = new EnchantmentCategory(item -> false);
    public static final EnchantmentCategory DIGGER = new EnchantmentCategory(item -> false);
    public static final EnchantmentCategory TRIDENT = new EnchantmentCategory(item -> false);
    public static final EnchantmentCategory WEARABLE = new EnchantmentCategory(item -> false);

    private final Predicate<Item> delegate;

    private EnchantmentCategory(Predicate<Item> delegate) { this.delegate = delegate; }

    public static EnchantmentCategory create(String name, Predicate<Item> delegate) { return new EnchantmentCategory(delegate); }

    public boolean m_7454_(Item item) { return delegate.test(item); }
}
