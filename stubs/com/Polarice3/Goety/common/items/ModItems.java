// Stand-in for Goety's ModItems (that mod can't be had here): only what this mod uses.
package com.Polarice3.Goety.common.items;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "goety");

    /**
     * These brews are plain Items that cannot be drunk or thrown, unlike Goety's.
     */
    public static final RegistryObject<Item> BREW = ITEMS.register("brew", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SPLASH_BREW = ITEMS.register("splash_brew", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> LINGERING_BREW = ITEMS.register("lingering_brew", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GAS_BREW = ITEMS.register("gas_brew", () -> new Item(new Item.Properties()));
}
