// Stand-in for Forge's RegistryObject (the game can't be had here): finds its object by id once registered.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final IForgeRegistry<?> registry;

    private RegistryObject(ResourceLocation name, IForgeRegistry<?> registry) {
        this.name = name;
        this.registry = registry;
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return new RegistryObject<>(name, registry);
    }

    public ResourceLocation getId() { return name; }

    public boolean isPresent() { return registry.containsKey(name); }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        // Looked up on each call, unlike Forge, which caches it once registered; containsKey skips
        // a defaulted registry's fallback value.
        Object value = registry.containsKey(name) ? registry.getValue(name) : null;
        return (T) Objects.requireNonNull(value, () -> "Registry Object not present: " + name);
    }

    @Override public String toString() { return "RegistryObject[" + name + "]"; }
}
