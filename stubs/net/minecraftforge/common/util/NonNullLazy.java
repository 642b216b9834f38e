// Stand-in for Forge's NonNullLazy (the game can't be had here): a value made on first get() and kept.
package net.minecraftforge.common.util;

import java.util.Objects;
import java.util.function.Supplier;

public interface NonNullLazy<T> extends Supplier<T> {
    static <T> NonNullLazy<T> of(Supplier<T> supplier) {
        return new NonNullLazy<>() {
            private T value;

            @Override
            public synchronized T get() {
                if (value == null) value = Objects.requireNonNull(supplier.get(), "NonNullLazy supplier returned null");
                return value;
            }
        };
    }
}
