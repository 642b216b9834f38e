// Stand-in for Mojang's blaze3d BufferUploader (the game can't be had here): only what this mod uses.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** drawWithShader: nothing is drawn here; the buffer is released. */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        buffer.m_231200_();
    }
}
