// Stand-in for Minecraft's MappedRegistry (the game can't be had here): a map from key to holder.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final ResourceLocation defaultId;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** Plumbing: registers (or binds) the value for an id. */
    public Holder.Reference<T> register(ResourceLocation id, T value) {
        Holder.Reference<T> ref = m_246971_(ResourceKey.m_135785_(key, id));
        ref.bindValue(value);
        return ref;
    }

    @Override public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref != null && ref.m_203334_() != null) return ref.m_203334_();
        Holder.Reference<T> def = defaultId == null ? null : byId.get(defaultId);
        return def == null ? null : def.m_203334_();
    }

    @Override public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) {
        return Optional.ofNullable(byId.get(k.m_135782_())).filter(r -> r.m_203334_() != null);
    }

    /** The holder for the key; created unbound when nothing was registered under it yet. */
    @Override public Holder.Reference<T> m_246971_(ResourceKey<T> k) {
        return byId.computeIfAbsent(k.m_135782_(), id -> new Holder.Reference<>(k, null));
    }

    /** Plumbing: this registry's key. */
    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Plumbing for the tag load: each holder gets exactly the tags listing it. */
    public void bindTags(Map<net.minecraft.tags.TagKey<T>, java.util.List<Holder.Reference<T>>> tags) {
        byId.values().forEach(ref -> ref.tags.clear());
        tags.forEach((tag, refs) -> refs.forEach(ref -> ref.tags.add(tag)));
    }
}
