// Stand-in for the magic mod's GuiRoteBook (that mod can't be had here): only what this mod uses.
package com.mna.gui.item;

/** The rote book screen; drawing does nothing here. */
public class GuiRoteBook {
    protected void renderLabels() {}
}
