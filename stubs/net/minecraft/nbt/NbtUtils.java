// Stand-in for Minecraft's NbtUtils (the game can't be had here): only what this mod uses.
package net.minecraft.nbt;

public class NbtUtils {
    public static boolean m_129235_(Tag expected, Tag actual, boolean partialLists) {
        if (expected == actual || expected == null) return true;
        if (actual == null || expected.getClass() != actual.getClass()) return false;
        if (expected instanceof CompoundTag e) {
            CompoundTag a = (CompoundTag) actual;
            for (String key : e.m_128431_()) {
                if (!m_129235_(e.m_128423_(key), a.m_128423_(key), partialLists)) return false;
            }
            return true;
        }
        if (expected instanceof ListTag e && partialLists) {
            ListTag a = (ListTag) actual;
            if (e.isEmpty()) return a.isEmpty();
            for (Tag want : e) {
                boolean found = false;
                for (Tag have : a) if (m_129235_(want, have, true)) { found = true; break; }
                if (!found) return false;
            }
            return true;
        }
        return expected.equals(actual);
    }
}
