// Stand-in for the magic mod's ItemInit (that mod can't be had here): only what this mod uses.
package com.mna.items;

import com.mna.items.relic.RunicMalus;
import com.mna.items.ritual.PractitionersPouch;
import com.mna.items.runes.RuneMarkingPair;
import com.mna.items.sorcery.ItemSpell;
import com.mna.items.sorcery.ItemTornJournalPage;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The magic mod's items that this mod names, registered under "mna" when this class is first used. */
public final class ItemInit {
    public static final RegistryObject<Item> ASTRO_BLADE = item("astro_blade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MITHIONS_MAGNIFICENT_MBAG = item("mithions_magnificent_mbag", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> PRACTITIONERS_POUCH = item("practitioners_pouch", () -> new PractitionersPouch(new Item.Properties()));
    public static final RegistryObject<Item> PURIFIED_VINTEUM_DUST = item("purified_vinteum_dust", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> RUNE_MARKING_PAIR = item("rune_marking_pair", () -> new RuneMarkingPair(new Item.Properties()));
    public static final RegistryObject<Item> SPELL_PART_THESIS = item("spell_part_thesis", () -> new ItemTornJournalPage(new Item.Properties()));
    public static final RegistryObject<Item> SPELL = item("spell", () -> new ItemSpell(new Item.Properties()));

    static { // the relics this mod looks up by id only, and the gem its shipped gemstone data names
        for (String relic : new String[] {"crystallized_wind", "bound_charm", "fluid_jug_infinite_lava", "chimerite_gem"})
            item(relic, () -> new Item(new Item.Properties()));
        item("runic_malus", () -> new RunicMalus(new Item.Properties()));
    }

    private ItemInit() {}

    private static RegistryObject<Item> item(String name, Supplier<Item> factory) {
        ResourceLocation id = new ResourceLocation("mna", name);
        if (!ForgeRegistries.ITEMS.containsKey(id)) ForgeRegistries.ITEMS.register(id, factory.get());
        return RegistryObject.create(id, ForgeRegistries.ITEMS);
    }
}
