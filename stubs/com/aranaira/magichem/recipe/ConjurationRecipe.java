// Stand-in for MagiChem's ConjurationRecipe (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.recipe;

import com.aranaira.magichem.item.MateriaItem;
import com.mojang.datafixers.util.Pair;
import net.minecraft.world.item.ItemStack;

public class ConjurationRecipe {
    private final ItemStack catalyst;
    private final MateriaItem materia;
    private final Pair<ItemStack, Integer> passiveData;
    private final Pair<ItemStack, Integer> suppliedData;

    // Passive and supplied data: the stack produced per operation and the operation's ticks, without and with materia.
    public ConjurationRecipe(ItemStack catalyst, MateriaItem materia, Pair<ItemStack, Integer> passiveData, Pair<ItemStack, Integer> suppliedData) {
        this.catalyst = catalyst;
        this.materia = materia;
        this.passiveData = passiveData;
        this.suppliedData = suppliedData;
    }

    public MateriaItem getMateria() { return materia; }

    public Pair<ItemStack, Integer> getPassiveData(boolean copy) {
        return copy ? new Pair<>(passiveData.getFirst().m_41777_(), passiveData.getSecond()) : passiveData;
    }

    public Pair<ItemStack, Integer> getSuppliedData(boolean copy) {
        return copy ? new Pair<>(suppliedData.getFirst().m_41777_(), suppliedData.getSecond()) : suppliedData;
    }
}
