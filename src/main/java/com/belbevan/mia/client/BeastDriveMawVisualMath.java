/*
 * Stateless formulas for the maw's launch ribbons and mist puffs. Callers pass in geometry, age
 * and a per-strand seed, and get back positions, widths, colours and opacities that depend only on
 * those arguments.
 */
package com.belbevan.mia.client;

import net.minecraft.world.phys.Vec3;

/**
 * Numeric helpers for the maw's launch ribbons and mist puffs.
 */
public final class BeastDriveMawVisualMath {
	public static final int LAUNCH_RIBBONS = 28;
	public static final float LAUNCH_LIFETIME = 8f;
	public static final double LAUNCH_LENGTH_SCALE = 0.650;
	/** Launch trail colours are scaled down to 70%. */
	public static final float LAUNCH_BRIGHTNESS = 0.70f;
	public static final float LAUNCH_OPACITY = 0.70f;
	public static final int MIST_PUFFS = 24;

	private BeastDriveMawVisualMath() { }

	public static double launchStartRadius(double radius, double seed) {
		return radius * (0.72 + 0.52 * seed);
	}

	public static double launchStartRear(double headLength, double seed) {
		return headLength * (-0.08 + 0.24 * seed);
	}

	public static double launchDrift(double age, double reach, double seed) {
		// Drift begins only after a delay of seed * 0.9, the same delay launchOpacity uses, and
		// grows linearly with age after that.
		return Math.max(0, age - seed * 0.9) * reach * (0.18 + seed * 0.12);
	}

	public static int launchColor(int color) {
		// Each channel is scaled and truncated, and the alpha byte is dropped: 0xFF8040 becomes
		// 0xB2592C (178, 89, 44).
		int r = (int) (((color >> 16) & 0xFF) * LAUNCH_BRIGHTNESS);
		int g = (int) (((color >> 8) & 0xFF) * LAUNCH_BRIGHTNESS);
		int b = (int) ((color & 0xFF) * LAUNCH_BRIGHTNESS);
		return (r << 16) | (g << 8) | b;
	}

	public static double launchHalfWidth(double radius, boolean textured) {
		return radius * Math.tan(0.1121997376282069) * (textured ? 4.3 : 1.7);
	}

	public static Vec3 launchCenter(Vec3 base, Vec3 radial, Vec3 rear, Vec3 sideways,
		double reach, double fraction, double seed) {
		// The sideways bow is a sine bump that is zero at both ends and largest at fraction 0.5.
		return base.m_82549_(radial.m_82549_(rear).m_82490_(reach * fraction))
			.m_82549_(sideways.m_82490_(reach * (0.035 + seed * 0.05)
				* Math.sin(fraction * Math.PI)));
	}

	public static float launchOpacity(double age, double lengthFraction, double seed) {
		double delay = seed * 0.9;
		// The result multiplies three terms: a fade-in over 0.65 after the delay, a fade-out from
		// delay + 1.8 to LAUNCH_LIFETIME, and a fade over the last 35% of the length. With seed 0,
		// age 0.325 and lengthFraction 0.5 this gives 0.70 * 0.5 = 0.35.
		double original = LAUNCH_OPACITY * smooth((age - delay) / 0.65)
			* (1 - smooth((age - delay - 1.8) / (LAUNCH_LIFETIME - delay - 1.8)))
			* (1 - smooth((lengthFraction - LAUNCH_LENGTH_SCALE) / (1 - LAUNCH_LENGTH_SCALE)));
		return (float) original;
	}

	public record MistSample(Vec3 offset, double size, float opacity) {
	}

	public static MistSample mistSample(int index, double age, double seed) {
		// The first four puffs sit near the centre, at fractions 0 to 0.18; from index 4 the
		// fraction rises as a 1.5 power and reaches 0.95 at index 23.
		double fraction = index < 4
			? 0.06 * index
			: 0.95 * Math.pow((index - 3) / 20.0, 1.5);
		double angle = index * 2.399963 + age * 0.035;
		double latitude = 2 * seed - 1;
		// latitude and horizontal keep the direction on a unit sphere before the fraction and the
		// 0.65 and 1.2 axis stretches are applied.
		double horizontal = Math.sqrt(Math.max(0, 1 - latitude * latitude));
		Vec3 offset = new Vec3(Math.cos(angle) * horizontal * fraction,
			latitude * fraction * 0.65,
			Math.sin(angle) * horizontal * fraction * 1.2);
		double size = 0.82 - fraction * 0.24 + seed * 0.08;
		return new MistSample(offset, size, (float) (1.0 - fraction * 0.65));
	}

	private static double smooth(double x) {
		x = Math.max(0, Math.min(1, x));
		return x * x * (3 - 2 * x);
	}
}
