// Stand-in for Forge's ForgeRegistry (the game can't be had here): a working id <-> object map behind IForgeRegistry.
package net.minecraftforge.registries;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private final ForgeRegistryTagManager<V> tags = new ForgeRegistryTagManager<>();
    /** The id whose value stands in for unknown ids (minecraft:air for items), or null. */
    ResourceLocation defaultKey;

    ForgeRegistry(ResourceKey<Registry<V>> key) { this.key = key; }

    @Override public ResourceKey<Registry<V>> getRegistryKey() { return key; }

    @Override public ResourceLocation getRegistryName() { return key.m_135782_(); }

    @Override
    public synchronized void register(ResourceLocation id, V value) {
        // No lock check and no integer ids: Forge rejects an entry added after the registry is
        // locked, while this stub takes entries at any time.
        if (value == null) throw new IllegalArgumentException("Can't add null-object to the registry, name " + id);
        V old = byId.get(id);
        if (old == value) return;
        if (old != null) throw new IllegalArgumentException("The name " + id + " has been registered twice, for " + old + " and " + value + ".");
        ResourceLocation oldId = byValue.get(value);
        if (oldId != null) throw new IllegalArgumentException("The object " + value + " has been registered twice, using the names " + oldId + " and " + id + ".");
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override public synchronized boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    @Override public synchronized boolean containsValue(V value) { return byValue.containsKey(value); }

    @Override public synchronized boolean isEmpty() { return byId.isEmpty(); }

    @Override
    public synchronized V getValue(ResourceLocation id) {
        V v = byId.get(id);
        return v == null && defaultKey != null ? byId.get(defaultKey) : v;
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        ResourceLocation id = byValue.get(value);
        return id == null && defaultKey != null && byId.containsKey(defaultKey) ? defaultKey : id;
    }

    /**
     * A copy, where Forge returns an unmodifiable live view of its names.
     */
    @Override public synchronized Set<ResourceLocation> getKeys() { return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet())); }

    @Override public synchronized Collection<V> getValues() { return Collections.unmodifiableList(new java.util.ArrayList<>(byId.values())); }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> out = new LinkedHashSet<>();
        byId.forEach((id, v) -> out.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.m_135785_(key, id), v)));
        return Collections.unmodifiableSet(out);
    }

    @Override public ITagManager<V> tags() { return tags; }

    @Override public Iterator<V> iterator() { return getValues().iterator(); }

    @Override public String toString() { return "Registry[" + getRegistryName() + "]"; }
}
