// Stand-in for Forge's Capability (the game can't be had here): the owning host builds it with a factory per owner object.
package net.minecraftforge.common.capabilities;

import java.util.function.Function;

public class Capability<T> {
    private final String name;
    private final Function<Object, T> factory;

    /** Plumbing: the factory returns the instance for an owner object, or null when that owner has none. */
    public Capability(String name, Function<Object, T> factory) {
        this.name = name;
        this.factory = factory;
    }

    public String getName() { return name; }

    /** Plumbing: builds the instance for one owner. */
    public T createFor(Object owner) { return factory.apply(owner); }

    @Override public String toString() { return "Capability[" + name + "]"; }
}
