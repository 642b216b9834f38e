// Stand-in for the magic mod's GuiStudyDesk (that mod can't be had here): only what this mod uses.
package com.mna.gui.block;

import com.mna.gui.containers.block.ContainerStudyDesk;

/** The study desk screen: it shows its menu; drawing does nothing here. */
public class GuiStudyDesk {
    private final ContainerStudyDesk menu;

    public GuiStudyDesk(ContainerStudyDesk menu) { this.menu = menu; }

    public ContainerStudyDesk m_6262_() { return menu; }

    protected void renderLabels() {}
}
