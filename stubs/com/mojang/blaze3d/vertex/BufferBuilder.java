// Stand-in for Mojang's blaze3d BufferBuilder (the game can't be had here): only what this mod uses.
package com.mojang.blaze3d.vertex;

/** Keeps whether it is building and with which mode and format; vertices are counted, not stored. */
public class BufferBuilder implements VertexConsumer {
    private final int capacity;
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;

    public BufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }


    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }

    public static final class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final int vertexCount;
        private boolean released;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
            this.mode = mode;
            this.format = format;
            this.vertexCount = vertexCount;
        }


        public void m_231200_() {
            released = true;
        }
    }
}
