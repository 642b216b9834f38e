// Stand-in for MagiChem's ItemRegistry (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.registry;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ItemRegistry {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "magichem");

    public static final RegistryObject<Item> CATALYTIC_CARBON = ITEMS.register("catalytic_carbon", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SOLAR_CLOISTER_LENS = ITEMS.register("solar_cloister_lens", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> LUNAR_CLOISTER_LENS = ITEMS.register("lunar_cloister_lens", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SIDEREAL_CLOISTER_LENS = ITEMS.register("sidereal_cloister_lens", () -> new Item(new Item.Properties()));

    // Looked up by id by the mod (puzzle box, wisdom stones worn in the "wisdom" curio slot, the celestial reagents of Firmament Linkage).
    static {
        for (String name : new String[]{"fractalline_puzzle_box", "wisdom_stone_nigredo", "wisdom_stone_albedo",
                "wisdom_stone_citrinitas", "wisdom_stone_rubedo", "philosophers_stone", "sunburn", "moonshine", "stardust"})
            ITEMS.register(name, () -> new Item(new Item.Properties().m_41487_(1)));
        // Named by the mod's shipped resonant-heart recipe.
        ITEMS.register("ignis", () -> new com.aranaira.magichem.item.MateriaItem(new Item.Properties()));
    }
}
