// Stand-in for Minecraft's RandomSource (the game can't be had here): only what this mod uses.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * The game's source is its own legacy generator, which throws on concurrent use;
     * java.util.Random allows it.
     */
    static RandomSource m_216327_() { return new JavaRandom(new Random()); }
    static RandomSource m_216335_(long seed) { return new JavaRandom(new Random(seed)); }

    void m_188584_(long seed);
    boolean m_188499_();
    int m_188503_(int bound);
    long m_188505_();
    float m_188501_();
    double m_188500_();
    double m_188583_();

    /** Backed by java.util.Random. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(Random random) { this.random = random; }

        @Override public void m_188584_(long seed) { random.setSeed(seed); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public long m_188505_() { return random.nextLong(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public double m_188583_() { return random.nextGaussian(); }
    }
}
