// Stand-in for the magic mod's DelayedEventQueue (that mod can't be had here): only what this mod uses.
package com.mna.api.timing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public final class DelayedEventQueue {
    private static final Map<Level, List<TimedDelayedEvent>> QUEUES = new WeakHashMap<>();
    private static boolean listening;

    private DelayedEventQueue() {}

    public static synchronized void pushEvent(Level level, TimedDelayedEvent event) {
        if (!listening) {
            listening = true;
            MinecraftForge.EVENT_BUS.addListener((TickEvent.LevelTickEvent e) -> {
                if (e.phase == TickEvent.Phase.END) tick(e.level);
            });
        }
        QUEUES.computeIfAbsent(level, l -> new ArrayList<>()).add(event);
    }

    /** Runs one tick of the level's queue (done on each level tick). */
    public static void tick(Level level) {
        List<TimedDelayedEvent> queue;
        synchronized (DelayedEventQueue.class) {
            queue = QUEUES.get(level);
            if (queue == null || queue.isEmpty()) return;
            queue = new ArrayList<>(queue);
        }
        List<TimedDelayedEvent> done = new ArrayList<>();
        for (TimedDelayedEvent event : queue) if (event.tick()) done.add(event);
        synchronized (DelayedEventQueue.class) {
            QUEUES.get(level).removeAll(done);
        }
    }
}
