// Stand-in for the magic mod's ICanContainSpell (that mod can't be had here): only what this mod uses.
package com.mna.api.spells;

import com.mna.api.spells.base.ISpellDefinition;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface ICanContainSpell {
    ISpellDefinition getSpell(ItemStack stack, Player player);
}
