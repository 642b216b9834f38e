// Stand-in for Forge's ForgeMod (the game can't be had here): Forge's own reach attributes and the tag of its data that the mod's data names.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "forge");

    public static final RegistryObject<Attribute> BLOCK_REACH = ATTRIBUTES.register("block_reach",
            () -> new RangedAttribute("forge.block_reach", 4.5D, 0.0D, 1024.0D).m_22084_(true));
    public static final RegistryObject<Attribute> ENTITY_REACH = ATTRIBUTES.register("entity_reach",
            () -> new RangedAttribute("forge.entity_reach", 3.0D, 0.0D, 1024.0D).m_22084_(true));

    /** Plumbing: the loader attaches Forge's own registers to the bus that fires the registry events. */
    public static void register(IEventBus modEventBus) {
        ATTRIBUTES.register(modEventBus);
        // Its data pack: the vanilla helmets as forge:armors/helmets.
        ClasspathResourceManager.addBuiltIn(new ResourceLocation("forge", "tags/items/armors/helmets.json"), "{\"values\":["
                + "\"minecraft:leather_helmet\",\"minecraft:turtle_helmet\",\"minecraft:chainmail_helmet\",\"minecraft:iron_helmet\","
                + "\"minecraft:golden_helmet\",\"minecraft:diamond_helmet\",\"minecraft:netherite_helmet\"]}");
    }
}
