// Stand-in for Minecraft's ModelPart (the game can't be had here): only what this mod uses.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;

/** A model part's pivot (in pixels) and rotation (radians). */
public class ModelPart {
    private float x;
    private float y;
    private float z;
    private float xRot;
    private float yRot;
    private float zRot;

    /** translateAndRotate: moves the pose to this part's pivot and turns it by the part's rotation. */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            pose.m_252781_(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }
}
