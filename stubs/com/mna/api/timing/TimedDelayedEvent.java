// Stand-in for the magic mod's TimedDelayedEvent (that mod can't be had here): only what this mod uses.
package com.mna.api.timing;

import java.util.function.BiConsumer;

/** Calls back with its id and data once its delay (in ticks) has passed. */
public class TimedDelayedEvent {
    private final String id;
    private int delay;
    private final Runnable fire;

    public <T> TimedDelayedEvent(String id, int delay, T data, BiConsumer<String, T> callback) {
        this.id = id;
        this.delay = delay;
        this.fire = () -> callback.accept(id, data);
    }

    /** Counts one tick down; fires the callback and returns true when the delay is over. */
    public boolean tick() {
        if (--delay > 0) return false;
        fire.run();
        return true;
    }
}
