// Stand-in for Minecraft's EnumProperty (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    public EnumProperty(String name, Class<T> type) {
        super(name);
        this.values = Arrays.asList(type.getEnumConstants());
    }

    @Override public Collection<T> m_6908_() { return values; }

    /** Values by lower-case name, as they appear in block state JSON. */
    @Override public Optional<T> m_6215_(String value) {
        return values.stream().filter(v -> v.name().toLowerCase(java.util.Locale.ROOT).equals(value)).findFirst();
    }
}
