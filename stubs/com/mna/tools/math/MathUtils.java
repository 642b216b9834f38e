// Stand-in for the magic mod's MathUtils (that mod can't be had here): only what this mod uses.
package com.mna.tools.math;

public final class MathUtils {
    private MathUtils() {}

    public static float lerpf(float a, float b, float t) { return a + (b - a) * t; }
}
