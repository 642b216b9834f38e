// Stand-in for Forge's IEventBus (the game can't be had here): only what this mod uses.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<? super T> consumer);

    /** Returns true if the event was cancelled. */
    boolean post(Event event);
}
