// Stand-in for Minecraft's EntityRenderDispatcher (the game can't be had here): only what this mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    /** cameraOrientation: the rotation of the client's main camera. */
    public Quaternionf m_253208_() {
        return new Quaternionf(Minecraft.m_91087_().f_91063_.m_109153_().m_253121_());
    }

    /** getPackedLightCoords: no light engine here, so no light (0). */
    public <E extends Entity> int m_114394_(E entity, float partialTick) {
        return 0;
    }
}
