// Stand-in for the magic mod's TimedDelayedEvent (that mod can't be had here): only what this mod uses.
package com.mna.api.timing;

import java.util.function.BiConsumer;

public class TimedDelayedEvent<T> {
    private final String id;
    private int delay;
    private final T data;
    private final BiConsumer<String, T> callback;

    public TimedDelayedEvent(String id, int delay, T data, BiConsumer<String, T> callback) {
        this.id = id;
        this.delay = delay;
        this.data = data;
        this.callback = callback;
    }

    public String getID() { return id; }

    /** Counts one tick down; fires the callback and returns true when the delay is over. */
    public boolean tick() {
        if (--delay > 0) return false;
        callback.accept(id, data);
        return true;
    }
}
