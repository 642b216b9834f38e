/*
 * Lookup tables that place up to five tails in a symmetric fan. They give a normalized slot
 * offset, idle and volley yaw angles per tail, and a shared elevation and bend per tail count.
 * Counts are clamped to 1..5 and indices to the valid range, so out-of-range input reuses the
 * nearest table entry instead of failing.
 */
package com.belbevan.mia.spell.demon;

/** 複数の尾を偶数でも対称に散らす扇形レイアウト。 */
public final class BeastDriveTailLayout {
    private BeastDriveTailLayout() {}
    /**
     * Offsets lie in [−1, 1] and mirror about zero: five tails step by 0.5 from −1, while two and
     * four tails have no centre slot (±0.5, or ±0.75 and ±0.25).
     */
    public static float slot(int index, int count) {
        int tails = Math.max(1, Math.min(5, count)), i = Math.max(0, Math.min(tails - 1, index));
        return switch (tails) { case 1 -> 0F; case 2 -> i == 0 ? -.5F : .5F; case 3 -> switch (i) { case 0 -> -.75F; case 1 -> 0F; default -> .75F; }; case 4 -> switch (i) { case 0 -> -.75F; case 1 -> -.25F; case 2 -> .25F; default -> .75F; }; default -> -1F + i * .5F; };
    }

    /** 待機時の尾の角度（度）。 */
    public static float idleAngleDegrees(int index, int count) {
        int tails = Math.max(1, Math.min(5, count)), i = Math.max(0, Math.min(tails - 1, index));
        // A single tail falls to the default and points straight ahead at 0°.
        return switch (tails) { case 2 -> i == 0 ? -40F : 40F; case 3 -> switch (i) { case 0 -> -48F; case 1 -> 0F; default -> 48F; }; case 4 -> switch (i) { case 0 -> -66F; case 1 -> -22F; case 2 -> 22F; default -> 66F; }; case 5 -> switch (i) { case 0 -> -78F; case 1 -> -40F; case 2 -> 0F; case 3 -> 40F; default -> 78F; }; default -> 0F; };
    }
    public static float volleyAngleDegrees(int index, int count) {
        int tails = Math.max(1, Math.min(5, count)), i = Math.max(0, Math.min(tails - 1, index));
        // Two and three tails spread narrower in a volley (±30°, ±40°) than when idle (±40°,
        // ±48°); four and five reuse the idle angles.
        if (tails == 2) return i == 0 ? -30F : 30F; if (tails == 3) return switch (i) { case 0 -> -40F; case 1 -> 0F; default -> 40F; }; return idleAngleDegrees(i, tails);
    }
    public static float idleElevationDegrees(int count) {
        int tails = Math.max(1, Math.min(5, count));
        // More tails stand higher, from 30° for one tail up to 78° for five.
        return switch (tails) { case 2 -> 42F; case 3 -> 55F; case 4 -> 67F; case 5 -> 78F; default -> 30F; };
    }
    public static float idleBendDegrees(int count) {
        int tails = Math.max(1, Math.min(5, count));
        // More tails bend less, from 105° for one tail down to 40° for five.
        return switch (tails) { case 2 -> 88F; case 3 -> 70F; case 4 -> 55F; case 5 -> 40F; default -> 105F; };
    }
}
