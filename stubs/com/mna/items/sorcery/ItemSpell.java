// Stand-in for the magic mod's ItemSpell (that mod can't be had here): only what this mod uses.
package com.mna.items.sorcery;

import com.mna.api.spells.ICanContainSpell;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.spells.crafting.SpellRecipe;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A spell item: the recipe sits in the stack's own tag. */
public class ItemSpell extends Item implements ICanContainSpell {
    public ItemSpell(Item.Properties properties) {
        super(properties);
    }

    public CompoundTag getSpellCompound(ItemStack stack, Player player) { return stack.m_41784_(); }

    @Override
    public ISpellDefinition getSpell(ItemStack stack, Player player) { return SpellRecipe.fromNBT(getSpellCompound(stack, player)); }
}
