// Stand-in for Minecraft's Enchantments (the game can't be had here): only the vanilla enchantments this
// mod names.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobType;
import net.minecraftforge.registries.ForgeRegistries;

public class Enchantments {
    private static final EquipmentSlot[] MAINHAND = {EquipmentSlot.MAINHAND};

    public static final Enchantment f_44978_ = vanilla("smite", new Plain(EnchantmentCategory.WEAPON, 5) {
        @Override public float m_7335_(int level, MobType type) { return type == MobType.f_21641_ ? level * 2.5F : 0.0F; }
    });
    public static final Enchantment f_44979_ = vanilla("bane_of_arthropods", new Plain(EnchantmentCategory.WEAPON, 5) {
        @Override public float m_7335_(int level, MobType type) { return type == MobType.f_21642_ ? level * 2.5F : 0.0F; }
    });
    public static final Enchantment f_44980_ = vanilla("knockback", new Plain(EnchantmentCategory.WEAPON, 2));
    public static final Enchantment f_44981_ = vanilla("fire_aspect", new Plain(EnchantmentCategory.WEAPON, 2));
    public static final Enchantment f_44959_ = vanilla("multishot", new Plain(EnchantmentCategory.CROSSBOW, 1));
    public static final Enchantment f_44960_ = vanilla("quick_charge", new Plain(EnchantmentCategory.CROSSBOW, 3));

    static {
        // Named by the mod's shipped data by id only (the dark anvil's tags).
        vanilla("mending", new Plain(EnchantmentCategory.BREAKABLE, 1));
        vanilla("infinity", new Plain(EnchantmentCategory.BOW, 1));
        vanilla("flame", new Plain(EnchantmentCategory.BOW, 1));
        vanilla("silk_touch", new Plain(EnchantmentCategory.DIGGER, 1));
        vanilla("aqua_affinity", new Plain(EnchantmentCategory.ARMOR_HEAD, 1));
        vanilla("channeling", new Plain(EnchantmentCategory.TRIDENT, 1));
        // Mending and both curses keep Plain's defaults, so none is marked treasure-only and the
        // curses are not marked as curses, unlike Minecraft.
        vanilla("binding_curse", new Plain(EnchantmentCategory.WEARABLE, 1));
        vanilla("vanishing_curse", new Plain(EnchantmentCategory.VANISHABLE, 1));
    }

    private static class Plain extends Enchantment {
        private final int maxLevel;

        Plain(EnchantmentCategory category, int maxLevel) {
            // Every Plain is COMMON with the main-hand slot, whereas Minecraft gives each
            // enchantment its own rarity and slots.
            super(Rarity.COMMON, category, MAINHAND);
            this.maxLevel = maxLevel;
        }

        @Override public int m_6586_() { return maxLevel; }
    }

    private static Enchantment vanilla(String name, Enchantment enchantment) {
        ForgeRegistries.ENCHANTMENTS.register(new ResourceLocation("minecraft", name), enchantment);
        return enchantment;
    }
}
