// Stand-in for MagiChem's PrimeAggregatorMenu (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.gui;

import com.aranaira.magichem.block.entity.PrimeAggregatorBlockEntity;

public class PrimeAggregatorMenu {
    public final PrimeAggregatorBlockEntity blockEntity;

    public PrimeAggregatorMenu(PrimeAggregatorBlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }
}
