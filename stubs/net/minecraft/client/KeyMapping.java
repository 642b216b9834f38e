// Stand-in for Minecraft's KeyMapping (the game can't be had here): only what this mod uses.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int keyCode;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    public boolean m_90832_(int keyCode, int scanCode) {
        return keyCode == this.keyCode;
    }

    /** consumeClick: true once per press since the last call. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    @Override public String toString() { return name + " (" + category + ")"; }

    /** Plumbing: the player presses the key once (the game's input handler counts clicks). */
    public void press() {
        clickCount++;
    }
}
