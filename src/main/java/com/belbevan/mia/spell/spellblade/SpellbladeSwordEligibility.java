/*
 * Decides whether an item stack counts as a spellblade casting sword by combining a mod item tag
 * with a SwordItem type check.
 */
package com.belbevan.mia.spell.spellblade;

import com.belbevan.mia.MnAIntegratedAdventures;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

public final class SpellbladeSwordEligibility {
    /**
     * Items listed under this tag qualify even when they are not SwordItem subclasses.
     */
    public static final TagKey<Item> CASTING_SWORDS = TagKey.m_203882_(Registries.f_256913_,
            MnAIntegratedAdventures.id("spellblade_casting_swords"));

    private SpellbladeSwordEligibility() {
    }

    public static boolean isEligibleSword(ItemStack stack) {
        // Either test is enough once the first call passes, so leaving an ordinary sword out of
        // the tag never excludes it.
        return !stack.m_41619_() && (stack.m_204117_(CASTING_SWORDS) || stack.m_41720_() instanceof SwordItem);
    }
}
