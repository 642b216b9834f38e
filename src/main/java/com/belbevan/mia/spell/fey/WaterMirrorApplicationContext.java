/*
 * Holds a per-thread Water Mirror damage value while a Scope is open. open clamps the value at
 * zero and returns a Scope whose close restores the previous value, so nested scopes unwind in
 * order under try-with-resources.
 */
package com.belbevan.mia.spell.fey;

/** Thread-local damage amount for Water Mirror spell application. */
public final class WaterMirrorApplicationContext {
    private static final ThreadLocal<Float> DAMAGE = new ThreadLocal<>();

    private WaterMirrorApplicationContext() {}

    public static boolean isActive() {
        return DAMAGE.get() != null;
    }

    public static float damage() {
        // Reads 0 when no scope is open.
        return DAMAGE.get() == null ? 0F : DAMAGE.get();
    }

    static Scope open(float damage) {
        Float prior = DAMAGE.get();
        DAMAGE.set(Math.max(0F, damage));
        return new Scope(prior);
    }

    static final class Scope implements AutoCloseable {
        private final Float prior;

        private Scope(Float prior) {
            this.prior = prior;
        }

        @Override
        public void close() {
            if (prior == null) DAMAGE.remove();
            else DAMAGE.set(prior);
        }
    }
}
