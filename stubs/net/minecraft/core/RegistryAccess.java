// Stand-in for Minecraft's RegistryAccess (the game can't be had here): only what this mod uses.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, MappedRegistry<?>> registries = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> MappedRegistry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        return (MappedRegistry<T>) registries.computeIfAbsent(key, k -> new MappedRegistry<>((ResourceKey) k, null));
    }

    /** Plumbing: the registries made so far (the tag load binds their tags). */
    public java.util.Collection<MappedRegistry<?>> registries() { return java.util.List.copyOf(registries.values()); }
}
