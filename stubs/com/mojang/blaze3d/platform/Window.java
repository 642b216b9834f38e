// Stand-in for Mojang's blaze3d Window (the game can't be had here): only what this mod uses.
package com.mojang.blaze3d.platform;

/** The window size; the GUI scale is 2. */
public class Window {
    private final int width;
    private final int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    public int m_85445_() {
        return width / 2;
    }

    public int m_85446_() {
        return height / 2;
    }
}
