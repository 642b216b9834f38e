/*
 * Holds the gemstone definitions received on the client, keyed by item, for lookups such as the
 * tooltip in GemstoneDefinitions.
 */
package com.belbevan.mia.spell.gemstone;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Client-side copy of the gemstone definitions, replaced wholesale on each update. */
public final class GemstoneClientDefinitions {
    /**
     * The field is volatile and swapped for a new immutable map, so readers see either the whole
     * old set or the whole new set, never a half-built one.
     */
    private static volatile Map<Item, GemstoneDefinition> byItem = Map.of();
    private GemstoneClientDefinitions() {}

    public static void update(List<GemstoneDefinition> definitions) {
        Map<Item, GemstoneDefinition> next = new HashMap<>();
        // If two definitions share an item, the later one in the list wins.
        definitions.forEach(definition -> next.put(definition.item(), definition));
        byItem = Map.copyOf(next);
    }

    @Nullable
    public static GemstoneDefinition find(ItemStack stack) {
        return stack.m_41619_() ? null : byItem.get(stack.m_41720_());
    }
}
