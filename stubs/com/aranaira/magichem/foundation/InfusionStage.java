// Stand-in for MagiChem's InfusionStage, one stage of a sublimation recipe (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.foundation;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class InfusionStage {
    public final List<ItemStack> componentItems;

    public InfusionStage(List<ItemStack> componentItems) {
        this.componentItems = componentItems;
    }
}
