// Stand-in for the magic mod's PractitionersPouch (that mod can't be had here): only what this mod uses.
package com.mna.items.ritual;

import com.mojang.datafixers.util.Pair;
import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandler;

/** A pouch with patches (levels under "patches"/<name>); a remote inventory link is not kept here. */
public class PractitionersPouch extends Item {
    public PractitionersPouch(Item.Properties properties) {
        super(properties);
    }

    public int getPatchLevel(ItemStack stack, PractitionersPouchPatches patch) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : tag.m_128469_("patches").m_128451_(patch.name());
    }

    @Nullable
    public Pair<IItemHandler, Direction> resolveRemoteInventory(ItemStack stack, Level level) { return null; }
}
