// Stand-in for Minecraft's LanguageManager (the game can't be had here): only what this mod uses.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private final String currentCode;

    public LanguageManager(String currentCode) {
        this.currentCode = currentCode;
    }

    public String m_264236_() {
        return currentCode;
    }
}
