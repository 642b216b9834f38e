// Stand-in for Minecraft's GameRenderer (the game can't be had here): only what this mod uses.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Holds the main camera; the built-in shaders are not loaded here, so their getters give null. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera m_109153_() {
        return mainCamera;
    }

    public static ShaderInstance m_172811_() {
        return null;
    }

    public static ShaderInstance m_172817_() {
        return null;
    }

    public static ShaderInstance m_172820_() {
        return null;
    }

    public static ShaderInstance m_172829_() {
        return null;
    }
}
