// Stand-in for Malum's ItemTagRegistry (that mod can't be had here): only what this mod uses.
package com.sammy.malum.registry.common.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public class ItemTagRegistry {
    public static final TagKey<Item> SCYTHE = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("malum", "scythe"));
}
