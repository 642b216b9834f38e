// Stand-in for Minecraft's StringTag (the game can't be had here): only what this mod uses.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = data; }

    public static StringTag m_129297_(String data) { return new StringTag(data); }

    @Override public Tag m_6426_() { return this; }

    @Override public String m_7916_() { return data; }

    @Override public byte m_7060_() { return 8; }

    @Override public String toString() { return quote(data); }

    /**
     * Always uses double quotes; the game may pick single quotes instead.
     */
    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override public boolean equals(Object o) { return o instanceof StringTag t && t.data.equals(data); }

    @Override public int hashCode() { return data.hashCode(); }
}
