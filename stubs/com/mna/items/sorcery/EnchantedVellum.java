// Stand-in for the magic mod's EnchantedVellum (that mod can't be had here): only what this mod uses.
package com.mna.items.sorcery;

import com.mna.api.spells.ICanContainSpell;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.spells.crafting.SpellRecipe;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A vellum holding several spells; the selected one sits under "spells"/"<selected index>". */
public class EnchantedVellum extends Item implements ICanContainSpell {
    public EnchantedVellum(Item.Properties properties) {
        super(properties);
    }

    public CompoundTag getSpellCompound(ItemStack stack, Player player) {
        CompoundTag tag = stack.m_41784_();
        return tag.m_128469_("spells").m_128469_(String.valueOf(tag.m_128451_("selected")));
    }

    @Override
    public ISpellDefinition getSpell(ItemStack stack, Player player) { return SpellRecipe.fromNBT(getSpellCompound(stack, player)); }
}
