// Stand-in for the magic mod's CrystallizedWind (that mod can't be had here): only what this mod uses.
package com.mna.items.relic;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CrystallizedWind extends Item {
    public CrystallizedWind(Item.Properties properties) {
        super(properties);
    }

    /** Whether the entity carries crystallized wind in its inventory. */
    public static boolean FindOn(LivingEntity living) {
        if (!(living instanceof Player player)) return false;
        for (ItemStack stack : player.m_150109_().f_35974_) if (stack.m_41720_() instanceof CrystallizedWind) return true;
        return false;
    }
}
