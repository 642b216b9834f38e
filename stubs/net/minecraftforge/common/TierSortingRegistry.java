// Stand-in for Forge's TierSortingRegistry (the game can't be had here): the vanilla tiers, weakest first.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;

public class TierSortingRegistry {
    public static List<Tier> getSortedTiers() {
        return new ArrayList<>(Arrays.asList(Tiers.values()));
    }
}
