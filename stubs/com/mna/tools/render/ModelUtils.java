// Stand-in for the magic mod's ModelUtils (that mod can't be had here): only what this mod uses.
package com.mna.tools.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Draws a baked model; drawing does nothing in this build. */
public final class ModelUtils {
    private ModelUtils() {}

    public static void renderEntityModel(VertexConsumer consumer, Level level, ResourceLocation model, PoseStack pose,
            int light, int overlay, float[] color, float alpha) {
    }
}
