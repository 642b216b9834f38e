// Stand-in for the magic mod's ParticleLerpMover (that mod can't be had here): only what this mod uses.
package com.mna.particles.types.movers;

/** Moves a particle in a straight line from a start point to an end point over its life. */
public class ParticleLerpMover {
    public final double startX, startY, startZ, endX, endY, endZ;

    public ParticleLerpMover(double startX, double startY, double startZ, double endX, double endY, double endZ) {
        this.startX = startX;
        this.startY = startY;
        this.startZ = startZ;
        this.endX = endX;
        this.endY = endY;
        this.endZ = endZ;
    }
}
