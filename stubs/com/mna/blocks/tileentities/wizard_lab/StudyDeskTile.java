// Stand-in for the magic mod's StudyDeskTile (that mod can't be had here): only what this mod uses.
package com.mna.blocks.tileentities.wizard_lab;

import com.mna.blocks.tileentities.InventoryTile;
import com.mna.items.sorcery.ItemTornJournalPage;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Slot 0 holds the page being studied. */
public class StudyDeskTile extends InventoryTile {
    public enum CantStartReason {
        NONE, NO_PAGE, TIER_TOO_LOW, NO_PAPER;

        public Component tooltip() { return Component.m_237115_("gui.mna.study_desk." + name().toLowerCase()); }
    }

    public StudyDeskTile(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 3);
    }

    public CantStartReason getCantStartReason() {
        return m_8020_(0).m_41720_() instanceof ItemTornJournalPage ? CantStartReason.NONE : CantStartReason.NO_PAGE;
    }
}
