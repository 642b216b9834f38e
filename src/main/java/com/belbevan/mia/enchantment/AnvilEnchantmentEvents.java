/*
 * Adjusts anvil results after other listeners have set them. For each enchantment on a non-empty
 * output, the level is passed through AnvilEnchantmentRules. The catalyst rule is used when the
 * right input is the GILDED_INGOT item, and the merge rule is used otherwise. A new output stack
 * is built and set only when at least one level actually changed; otherwise the existing output is
 * left untouched.
 */
package com.belbevan.mia.enchantment;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AnvilEnchantmentEvents {
    private static final ResourceLocation GILDED_INGOT = new ResourceLocation("goetyawaken", "gilded_ingot");

    private AnvilEnchantmentEvents() {
    }

    /**
     * LOWEST priority makes this listener run after handlers of higher priority, so it sees the
     * output they proposed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack eventOutput = event.getOutput();
        // An empty output means no result is offered, so there is nothing to adjust.
        if (eventOutput.m_41619_()) {
            return;
        }

        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();
        // Matches on the registry key of the right item, so only that exact item id selects the
        // catalyst path.
        boolean gildedIngot = GILDED_INGOT.equals(ForgeRegistries.ITEMS.getKey(right.m_41720_()));
        Map<Enchantment, Integer> leftEnchantments = EnchantmentHelper.m_44831_(left);
        Map<Enchantment, Integer> rightEnchantments = EnchantmentHelper.m_44831_(right);
        Map<Enchantment, Integer> outputEnchantments = EnchantmentHelper.m_44831_(eventOutput);

        boolean changed = false;
        for (Map.Entry<Enchantment, Integer> entry : outputEnchantments.entrySet()) {
            Enchantment enchantment = entry.getKey();
            int proposedLevel = entry.getValue();
            // An enchantment absent from an input counts as level 0, which both rules treat as
            // having no existing level.
            int leftLevel = leftEnchantments.getOrDefault(enchantment, 0);
            // For example, with left level 5, right level 5 and proposed level 6 on an untagged
            // enchantment, the merge rule returns 6 and nothing changes.
            int adjustedLevel = gildedIngot
                    ? AnvilEnchantmentRules.adjustCatalystLevel(enchantment, leftLevel, proposedLevel)
                    : AnvilEnchantmentRules.adjustMergedLevel(
                    enchantment,
                    leftLevel,
                    rightEnchantments.getOrDefault(enchantment, 0),
                    proposedLevel
            );
            // Only differing levels mark the output as changed, so an unmodified result is never
            // replaced.
            if (adjustedLevel != proposedLevel) {
                entry.setValue(adjustedLevel);
                changed = true;
            }
        }

        if (changed) {
            // The replacement is built from m_41777_ of the output and gets the adjusted map
            // before it is set.
            ItemStack adjustedOutput = eventOutput.m_41777_();
            EnchantmentHelper.m_44865_(outputEnchantments, adjustedOutput);
            event.setOutput(adjustedOutput);
        }
    }
}
