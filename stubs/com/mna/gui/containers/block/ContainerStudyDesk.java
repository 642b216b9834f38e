// Stand-in for the magic mod's ContainerStudyDesk (that mod can't be had here): only what this mod uses.
package com.mna.gui.containers.block;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ContainerStudyDesk extends AbstractContainerMenu {
    public ContainerStudyDesk(int id) {
        super(null, id);
    }

    @Override public boolean m_6875_(Player player) { return true; }

    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
}
