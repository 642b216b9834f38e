package com.belbevan.mia.flesh;

/**
 * Tracks, per thread, how deeply nested spell-cast progress sections are, so code can ask whether
 * it is currently running inside one.
 */
public final class RoteProgressContext {
    private static final ThreadLocal<Integer> SPELL_CAST_DEPTH = new ThreadLocal<>();

    private RoteProgressContext() {
    }

    /**
     * Each begin must be paired with an end, or the thread keeps reporting true.
     */
    public static void beginSpellCastProgress() {
        Integer depth = SPELL_CAST_DEPTH.get();
        SPELL_CAST_DEPTH.set(depth == null ? 1 : depth + 1);
    }

    public static void endSpellCastProgress() {
        Integer depth = SPELL_CAST_DEPTH.get();
        // Ending at depth 1, or with no begin at all, clears the entry instead of storing 0, so
        // extra ends never make the depth negative.
        if (depth == null || depth <= 1) {
            SPELL_CAST_DEPTH.remove();
            return;
        }
        SPELL_CAST_DEPTH.set(depth - 1);
    }

    public static boolean isSpellCastProgress() {
        Integer depth = SPELL_CAST_DEPTH.get();
        return depth != null && depth > 0;
    }
}
