// Stand-in for Forge's ModList (the game can't be had here): only the mods the launcher says are present.
package net.minecraftforge.fml;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>(
            Set.of("forge", "minecraft", "mna", "magichem", "curios", "geckolib", "attributeslib", "goety", "irons_spellbooks", "malum", "mna_attributes", "confluence", "enigmaticaddons", "dmnr", "mia"));

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    /** Plumbing: the launcher names the mods that are present. */
    public void setLoaded(Collection<String> modIds) {
        loaded.clear();
        loaded.addAll(modIds);
    }

    /** Plumbing: the ids of the present mods. */
    public Set<String> loadedIds() { return Set.copyOf(loaded); }
}
