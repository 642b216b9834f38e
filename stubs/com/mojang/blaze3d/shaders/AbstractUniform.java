// Stand-in for Mojang's blaze3d AbstractUniform (the game can't be had here): only what this mod uses.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

/** A uniform that takes values and drops them (no GL here). */
public class AbstractUniform {
    public void m_5985_(float value) {
    }

    public void m_7971_(float x, float y) {
    }

    public void m_5889_(float x, float y, float z) {
    }

    public void m_5679_(Matrix4f value) {
    }
}
