// Stand-in for Forge's CapabilityProvider (the game can't be had here): builds each capability once per owner and keeps it.
package net.minecraftforge.common.capabilities;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

public abstract class CapabilityProvider<B> {
    private final Map<Capability<?>, LazyOptional<?>> caps = new IdentityHashMap<>();

    public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        return getCapability(cap, null);
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        if (cap == null) return LazyOptional.empty();
        synchronized (caps) {
            return (LazyOptional<T>) caps.computeIfAbsent(cap, c -> {
                T instance = cap.createFor(this);
                return instance == null ? LazyOptional.empty() : LazyOptional.of(() -> instance);
            });
        }
    }

    /** Forge's invalidateCaps: dropped capabilities are built anew on the next request. */
    public void invalidateCaps() {
        synchronized (caps) {
            caps.values().forEach(LazyOptional::invalidate);
            caps.clear();
        }
    }
}
