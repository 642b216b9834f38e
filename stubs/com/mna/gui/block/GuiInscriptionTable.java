// Stand-in for the magic mod's GuiInscriptionTable (that mod can't be had here): only what this mod uses.
package com.mna.gui.block;

import net.minecraft.network.chat.MutableComponent;

/** The inscription table screen: it keeps its craft message; drawing does nothing here. */
public class GuiInscriptionTable {
    MutableComponent craftMessage;

    protected void renderLabels() {}
}
