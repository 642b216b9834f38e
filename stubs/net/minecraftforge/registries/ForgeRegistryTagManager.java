// Stand-in for Forge's ForgeRegistryTagManager (the game can't be had here): tags of one registry, empty until bound.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

/**
 * Tags are made empty on first lookup and hold values only after bind replaces them; Forge fills
 * tags from loaded data packs instead.
 */
public class ForgeRegistryTagManager<V> implements ITagManager<V> {
    private final Map<TagKey<V>, Tag<V>> tags = new ConcurrentHashMap<>();

    @Override
    public ITag<V> getTag(TagKey<V> name) { return tags.computeIfAbsent(name, Tag::new); }

    /** Plumbing: what a data pack would put in the tag. */
    public void bind(TagKey<V> name, Collection<? extends V> values) {
        Tag<V> tag = tags.computeIfAbsent(name, Tag::new);
        tag.values.clear();
        tag.values.addAll(values);
    }

    private static final class Tag<V> implements ITag<V> {
        private final TagKey<V> key;
        private final Set<V> values = new LinkedHashSet<>();

        Tag(TagKey<V> key) { this.key = key; }

        @Override public TagKey<V> getKey() { return key; }
        @Override public boolean isEmpty() { return values.isEmpty(); }
        @Override public boolean contains(V value) { return values.contains(value); }
        @Override public Stream<V> stream() { return values.stream(); }
        @Override public Iterator<V> iterator() { return values.iterator(); }
    }
}
