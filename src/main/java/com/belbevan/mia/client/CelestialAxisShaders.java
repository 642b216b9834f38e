/*
 * Holds the singularity fog shader. register builds a ShaderInstance under the
 * celestial_axis_singularity_fog id, using the same vertex format as SINGULARITY_FOG. Its callback
 * stores the instance in a static field, which singularityFog() returns; the field is null until
 * that callback runs.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.client.event.RegisterShadersEvent;

public final class CelestialAxisShaders {

    @Nullable
    private static ShaderInstance singularityFog;

    private CelestialAxisShaders() {
    }

    public static void register(final RegisterShadersEvent event) throws IOException {
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        MnAIntegratedAdventures.id("celestial_axis_singularity_fog"),
                        DefaultVertexFormat.f_85819_
                ),
                shader -> singularityFog = shader
);
    }

    @Nullable
    public static ShaderInstance singularityFog() {
        return singularityFog;
    }
}
