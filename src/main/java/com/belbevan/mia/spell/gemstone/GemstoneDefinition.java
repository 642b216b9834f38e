package com.belbevan.mia.spell.gemstone;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** A validated datapack gemstone definition. */
public record GemstoneDefinition(ResourceLocation resource, Item item, ResourceLocation itemId,
                                 GemstoneType type, float performanceMultiplier, int manaCapacity) {}
