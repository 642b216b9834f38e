// Stand-in for Minecraft's StateDefinition (the game can't be had here): only what this mod and its hosts use.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final Map<String, Property<?>> byName;

    private StateDefinition(Map<String, Property<?>> byName) { this.byName = byName; }

    @Nullable
    public Property<?> m_61081_(String name) { return byName.get(name); }

    /** Plumbing for Block: the properties in the order they were added. */
    public Property<?>[] properties() { return byName.values().toArray(new Property<?>[0]); }

    public static class Builder<O, S> {
        private final Map<String, Property<?>> byName = new LinkedHashMap<>();

        /** Plumbing for Block. */
        public StateDefinition<O, S> build() { return new StateDefinition<>(new LinkedHashMap<>(byName)); }
    }
}
