/*
 * Fixed list of nine item ids from the dmnr and mna namespaces that count as relics, together with
 * isSupported, which checks an item stack's registry id against that list.
 */
package com.belbevan.mia.puzzlebox;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class PuzzleBoxRelics {
    public static final ResourceLocation WEATHER_FAIRY_STAFF = id("dmnr:weather_fairy_staff");
    public static final ResourceLocation CLICKERS_COOKIE = id("dmnr:the_clickers_cookie");
    public static final ResourceLocation BATTLE_MAGE_RING = id("dmnr:battle_mage_ring");
    public static final ResourceLocation KEY_OF_HOMESTEAD = id("dmnr:key_of_homestead");
    public static final ResourceLocation RUNIC_MALUS = id("mna:runic_malus");
    public static final ResourceLocation ASTRO_BLADE = id("mna:astro_blade");
    public static final ResourceLocation CRYSTALLIZED_WIND = id("mna:crystallized_wind");
    public static final ResourceLocation BOUND_CHARM = id("mna:bound_charm");
    public static final ResourceLocation INFINITE_LAVA_JUG = id("mna:fluid_jug_infinite_lava");

    /**
     * The list is immutable and is searched linearly, which costs little for nine entries.
     */
    public static final List<ResourceLocation> ALL = List.of(
        WEATHER_FAIRY_STAFF,
        CLICKERS_COOKIE,
        BATTLE_MAGE_RING,
        KEY_OF_HOMESTEAD,
        RUNIC_MALUS,
        ASTRO_BLADE,
        CRYSTALLIZED_WIND,
        BOUND_CHARM,
        INFINITE_LAVA_JUG
    );

    private PuzzleBoxRelics() {
    }

    public static boolean isSupported(final ItemStack stack) {
        // A missing registry key counts as unsupported; if a namespace's mod is not loaded, its
        // ids are not registered, so none of its items can match.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && ALL.contains(id);
    }

    private static ResourceLocation id(final String value) {
        return new ResourceLocation(value);
    }
}
