// Stand-in for Minecraft's Direction (the game can't be had here): only what this mod uses.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

/**
 * Six unit-offset faces; m_122424_ flips ordinal bit 0, pairing DOWN/UP, NORTH/SOUTH, WEST/EAST.
 */
public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    final int dx, dy, dz;

    Direction(int dx, int dy, int dz) { this.dx = dx; this.dy = dy; this.dz = dz; }

    public int m_122411_() { return ordinal(); }

    public static Direction m_122376_(int index) { return values()[Math.abs(index % 6)]; }

    public Direction m_122424_() { return values()[ordinal() ^ 1]; }

    public enum Axis { X, Y, Z }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        @Override public Iterator<Direction> iterator() { return List.of(NORTH, EAST, SOUTH, WEST).iterator(); }
    }
}
