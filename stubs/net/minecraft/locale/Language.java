// Stand-in for Minecraft's Language (the game can't be had here): no translations are loaded, so a key
// stands for itself.
package net.minecraft.locale;

public class Language {
    private static final Language INSTANCE = new Language();

    public static Language m_128107_() { return INSTANCE; }

    public String m_6834_(String key) { return key; }
}
