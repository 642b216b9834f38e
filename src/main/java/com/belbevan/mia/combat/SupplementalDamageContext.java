package com.belbevan.mia.combat;

/** Marks hurt calls that are the mod's own follow-up damage, so on-hit bonus handlers skip them. */
public final class SupplementalDamageContext {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private SupplementalDamageContext() {
    }

    public static void run(Runnable op) {
        DEPTH.set(DEPTH.get() + 1);
        try {
            op.run();
        } finally {
            int depth = DEPTH.get() - 1;
            if (depth <= 0) {
                DEPTH.remove();
            } else {
                DEPTH.set(depth);
            }
        }
    }

    public static boolean isActive() {
        return DEPTH.get() > 0;
    }
}
