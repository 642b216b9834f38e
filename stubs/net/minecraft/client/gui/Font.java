// Stand-in for Minecraft's Font (the game can't be had here): only what this mod uses.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** No glyphs here: every character advances the default 6 pixels. */
public class Font {
    private static final int ADVANCE = 6;

    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * ADVANCE;
    }

    /** plainSubstrByWidth: the longest start of the text that fits in the width. */
    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(text.length(), maxWidth / ADVANCE));
        return text.substring(0, chars);
    }

    /** split: lines are only made for drawing, and nothing is drawn here. */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        return List.of();
    }
}
