/*
 * Builds tooltip text coloured one code point at a time along a gradient from startRgb to endRgb,
 * with a soft white highlight that moves along the gradient over time. flowing places each glyph
 * on the line, takes its base colour from lerpRgb, and lightens it by up to 35% through blendRgb.
 * Because the highlight position comes from the system clock, the returned component differs
 * between calls and has to be rebuilt to animate.
 */
package com.belbevan.mia.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;

public final class DynamicTooltipText {
    private static final long HIGHLIGHT_PERIOD_MS = 2_600L;
    private static final double HIGHLIGHT_WIDTH = 0.24D;

    private DynamicTooltipText() {}

    public static Component flowing(String text, int startRgb, int endRgb) {
        int[] codePoints = text.codePoints().toArray();
        MutableComponent result = Component.m_237119_();
        if (codePoints.length == 0) {
            return result;
        }

        // A white highlight sweeps across the gradient, wrapping around at the ends.
        double highlightPosition = (System.currentTimeMillis() % HIGHLIGHT_PERIOD_MS) / (double) HIGHLIGHT_PERIOD_MS;
        for (int i = 0; i < codePoints.length; i++) {
            // A single glyph sits at the middle of the gradient; otherwise positions run from 0 to
            // 1, so five glyphs land at 0, 0.25, 0.5, 0.75 and 1.
            double linePosition = codePoints.length == 1 ? 0.5D : i / (double) (codePoints.length - 1);
            int base = lerpRgb(startRgb, endRgb, linePosition);
            double distance = Math.abs(linePosition - highlightPosition);
            // Distance wraps around the line: a highlight at 0.95 is 0.05 from the first glyph,
            // giving 1 - 0.05/0.24, about 0.79, while a glyph 0.24 or more away gets no highlight.
            distance = Math.min(distance, 1.0D - distance);
            double highlight = Math.max(0.0D, 1.0D - distance / HIGHLIGHT_WIDTH);
            int color = blendRgb(base, 0xFFFFFF, highlight * 0.35D);
            // Working on code points keeps characters outside the 16-bit range whole, since each
            // one is turned back into its full character sequence.
            String glyph = new String(Character.toChars(codePoints[i]));
            result.m_7220_(Component.m_237113_(glyph).m_130938_(style -> style.m_131148_(TextColor.m_131266_(color))));
        }
        return result;
    }

    private static int lerpRgb(int from, int to, double position) {
        // Each channel is rounded on its own, so going from 0x000000 to 0xFFFFFF at 0.5 gives
        // 127.5, rounded to 128, in every channel, which is 0x808080; bits above the low 24 are
        // dropped.
        int red = lerp((from >> 16) & 0xFF, (to >> 16) & 0xFF, position);
        int green = lerp((from >> 8) & 0xFF, (to >> 8) & 0xFF, position);
        int blue = lerp(from & 0xFF, to & 0xFF, position);
        return (red << 16) | (green << 8) | blue;
    }

    private static int blendRgb(int from, int to, double amount) {
        return lerpRgb(from, to, Math.max(0.0D, Math.min(1.0D, amount)));
    }

    private static int lerp(int from, int to, double position) {
        return (int) Math.round(from + (to - from) * position);
    }
}
