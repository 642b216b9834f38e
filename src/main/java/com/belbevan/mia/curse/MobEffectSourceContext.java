/*
 * Keeps a per-thread stack of source entities so code deep in a call chain can ask which entity
 * started it. Callers push a source before the work and pop it afterwards, in matched pairs.
 * currentSource reads the top frame without removing it.
 */
package com.belbevan.mia.curse;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

public final class MobEffectSourceContext {
    /**
     * The deque exists only while it holds frames; it is created on the first push and removed
     * once it empties.
     */
    private static final ThreadLocal<Deque<Frame>> CURRENT = new ThreadLocal<>();

    private MobEffectSourceContext() {
    }

    public static void push(@Nullable Entity source) {
        Deque<Frame> frames = CURRENT.get();
        if (frames == null) {
            frames = new ArrayDeque<>();
            CURRENT.set(frames);
        }

        // A null source is stored as its own frame, and currentSource returns null for it, the
        // same as for an empty stack.
        frames.push(new Frame(source));
    }

    public static void pop() {
        Deque<Frame> frames = CURRENT.get();
        if (frames != null && !frames.isEmpty()) {
            frames.pop();
            if (frames.isEmpty()) {
                CURRENT.remove();
            }
            return;
        }

        // Popping with nothing pushed just clears the thread-local and does not throw.
        CURRENT.remove();
    }

    @Nullable
    public static Entity currentSource() {
        Deque<Frame> frames = CURRENT.get();
        return frames == null || frames.isEmpty() ? null : frames.peek().source();
    }

    private record Frame(@Nullable Entity source) {
    }
}
