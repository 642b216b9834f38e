// Stand-in for Minecraft's Holder (the game can't be had here): only what this mod uses.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();

    boolean m_203656_(TagKey<T> tag);

    java.util.Optional<ResourceKey<T>> m_203543_();

    /** A registered value with its key; tags hold whatever tag keys were bound to it. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        public final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        @Override public T m_203334_() { return value; }
        @Override public java.util.Optional<ResourceKey<T>> m_203543_() { return java.util.Optional.of(key); }
        public void bindValue(T value) { this.value = value; }
        @Override public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag); }
    }
}
