// Stand-in for Forge's RegistryManager (the game can't be had here): lists every registry so the loader can fire one RegisterEvent each.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public class RegistryManager {
    private static final List<IForgeRegistry<?>> REGISTRIES = new ArrayList<>();

    /** The registry for this key; created and listed on first use, the same one afterwards. */
    @SuppressWarnings("unchecked")
    public static synchronized <V> IForgeRegistry<V> create(ResourceKey<? extends Registry<V>> key) {
        for (IForgeRegistry<?> r : REGISTRIES)
            if (r.getRegistryName().equals(key.m_135782_())) return (IForgeRegistry<V>) r;
        IForgeRegistry<V> created = new ForgeRegistry<>((ResourceKey<Registry<V>>) key);
        REGISTRIES.add(created);
        return created;
    }

    public static synchronized Collection<IForgeRegistry<?>> all() {
        return Collections.unmodifiableList(new ArrayList<>(REGISTRIES));
    }
}
