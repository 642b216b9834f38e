// Stand-in for the magic mod's RuneMarkingPair (that mod can't be had here): only what this mod uses.
package com.mna.items.runes;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/** Two marked positions (under "first"/"second" as x, y, z) spanning a box. */
public class RuneMarkingPair extends Item {
    public RuneMarkingPair(Item.Properties properties) {
        super(properties);
    }

    @Nullable
    public AABB getBounds(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_("first") || !tag.m_128441_("second")) return null;
        CompoundTag a = tag.m_128469_("first"), b = tag.m_128469_("second");
        return new AABB(Math.min(a.m_128451_("x"), b.m_128451_("x")), Math.min(a.m_128451_("y"), b.m_128451_("y")), Math.min(a.m_128451_("z"), b.m_128451_("z")),
                Math.max(a.m_128451_("x"), b.m_128451_("x")) + 1, Math.max(a.m_128451_("y"), b.m_128451_("y")) + 1, Math.max(a.m_128451_("z"), b.m_128451_("z")) + 1);
    }

    private static CompoundTag write(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        return tag;
    }
}
