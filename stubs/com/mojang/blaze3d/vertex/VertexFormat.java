// Stand-in for Mojang's blaze3d VertexFormat (the game can't be had here): only what this mod uses.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        TRIANGLES, QUADS
    }
}
