// Stand-in for Minecraft's Items (the game can't be had here): only the vanilla items this mod names.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    public static final Item f_41852_ = vanilla("air", new Item(new Item.Properties()));
    public static final Item f_42385_ = vanilla("iron_pickaxe", new Item(new Item.Properties().m_41499_(250)));
    public static final Item f_42455_ = vanilla("milk_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42589_ = vanilla("potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42590_ = vanilla("glass_bottle", new Item(new Item.Properties()));
    public static final Item f_42690_ = vanilla("enchanted_book", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42736_ = vanilla("splash_potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42738_ = vanilla("tipped_arrow", new Item(new Item.Properties()));
    public static final Item f_42739_ = vanilla("lingering_potion", new Item(new Item.Properties().m_41487_(1)));

    static {
        // Named by the mod by id only: puzzle-box answers, the gems of the gemstone data, the shipped recipes' items.
        for (String name : new String[] {"heart_of_the_sea", "dragon_breath", "diamond", "emerald", "lapis_lazuli", "amethyst_shard",
                "quartz", "redstone", "prismarine_crystals", "prismarine_shard", "echo_shard", "ghast_tear", "nether_star", "rotten_flesh",
                "bone", "iron_ingot", "gold_ingot", "netherite_scrap"})
            vanilla(name, new Item(new Item.Properties()));
        vanilla("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()));
        // The helmets of Forge's armors/helmets tag, which the mod's construct_hats tag takes in: name and durability.
        String[][] helmets = {{"leather_helmet", "55"}, {"turtle_helmet", "275"}, {"chainmail_helmet", "165"}, {"iron_helmet", "165"},
                {"golden_helmet", "77"}, {"diamond_helmet", "363"}, {"netherite_helmet", "407"}};
        for (String[] helmet : helmets)
            vanilla(helmet[0], new Item(new Item.Properties().m_41499_(Integer.parseInt(helmet[1]))));
    }

    private static Item vanilla(String name, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", name), item);
        return item;
    }
}
