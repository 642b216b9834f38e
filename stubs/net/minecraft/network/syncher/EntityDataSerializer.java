// Stand-in for Minecraft's EntityDataSerializer (the game can't be had here): copies a synched value.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

public final class EntityDataSerializer<T> {
    private final UnaryOperator<T> copy;

    EntityDataSerializer(UnaryOperator<T> copy) { this.copy = copy; }

    public T m_7020_(T value) { return copy.apply(value); }
}
