/*
 * Filters the enchantment levels an anvil proposes, using two enchantment tags. NEVER_UPGRADE
 * holds an existing level where it is. UPGRADE_ONLY_AT_MAX_LEVEL lets a level rise by one, and
 * only from exactly the m_6586_ value. Untagged enchantments keep the proposed level.
 */
package com.belbevan.mia.enchantment;

import com.belbevan.mia.MnAIntegratedAdventures;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.ForgeRegistries;

public final class AnvilEnchantmentRules {
    public static final TagKey<Enchantment> UPGRADE_ONLY_AT_MAX_LEVEL = TagKey.m_203882_(
            Registries.f_256762_,
            MnAIntegratedAdventures.id("dark_anvil/upgrade_only_at_max_level")
    );
    public static final TagKey<Enchantment> NEVER_UPGRADE = TagKey.m_203882_(
            Registries.f_256762_,
            MnAIntegratedAdventures.id("dark_anvil/never_upgrade")
    );

    private AnvilEnchantmentRules() {
    }

    /**
     * Acts only when both inputs carry the same positive level. With m_6586_ at 5 and the
     * upgrade-only tag: 5 and 5 give 6, 3 and 3 stay 3, and 6 and 6 stay 6.
     */
    public static int adjustMergedLevel(Enchantment enchantment, int leftLevel, int rightLevel, int proposedLevel) {
        if (leftLevel > 0 && leftLevel == rightLevel) {
            // This tag is checked first, so it wins if an enchantment carries both tags.
            if (isTagged(enchantment, NEVER_UPGRADE)) {
                return leftLevel;
            }
            if (!isTagged(enchantment, UPGRADE_ONLY_AT_MAX_LEVEL)) {
                return proposedLevel;
            }
            int normalMax = enchantment.m_6586_();
            if (leftLevel < normalMax) {
                return leftLevel;
            }
            if (leftLevel == normalMax) {
                return normalMax + 1;
            }
            return leftLevel;
        }
        return proposedLevel;
    }

    /**
     * A current level of 0 or less passes the proposal through. With the upgrade-only tag and
     * m_6586_ at 3, a current level of 3 gives 4, and 2 or 4 stay as they are.
     */
    public static int adjustCatalystLevel(Enchantment enchantment, int currentLevel, int proposedLevel) {
        if (currentLevel <= 0) {
            return proposedLevel;
        }
        if (isTagged(enchantment, NEVER_UPGRADE)) {
            return currentLevel;
        }
        if (!isTagged(enchantment, UPGRADE_ONLY_AT_MAX_LEVEL)) {
            return proposedLevel;
        }
        return currentLevel == enchantment.m_6586_() ? currentLevel + 1 : currentLevel;
    }

    /**
     * Resolves the tag through the Forge enchantment registry on every call.
     */
    private static boolean isTagged(Enchantment enchantment, TagKey<Enchantment> tag) {
        return ForgeRegistries.ENCHANTMENTS.tags().getTag(tag).contains(enchantment);
    }
}
