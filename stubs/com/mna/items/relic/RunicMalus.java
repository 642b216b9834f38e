// Stand-in for the magic mod's RunicMalus (that mod can't be had here): only what this mod uses.
package com.mna.items.relic;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A malus carrying runes (stacks kept under "runes"/"0".."n"). */
public class RunicMalus extends Item {
    public RunicMalus(Item.Properties properties) {
        super(properties);
    }

    public static List<ItemStack> getRunes(ItemStack malus) {
        List<ItemStack> runes = new ArrayList<>();
        CompoundTag tag = malus.m_41783_();
        if (tag == null) return runes;
        CompoundTag list = tag.m_128469_("runes");
        for (int i = 0; list.m_128441_(String.valueOf(i)); i++) runes.add(ItemStack.m_41712_(list.m_128469_(String.valueOf(i))));
        return runes;
    }
}
