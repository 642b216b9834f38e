/*
 * Loads the crimson sky shader during shader registration and hands it to renderers through sky(),
 * which stays null until registration's callback stores the instance.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.client.event.RegisterShadersEvent;

public final class CrimsonSkyShaders {
    @Nullable
    private static ShaderInstance sky;

    private CrimsonSkyShaders() {
    }

    public static void register(RegisterShadersEvent event) {
        // Clearing first means a failed reload leaves sky() null rather than keeping the previous
        // shader. The catch logs the error and leaves it null, so renderSky skips the sky.
        sky = null;
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), MnAIntegratedAdventures.id("crimson_sky"), DefaultVertexFormat.f_85815_),
                    shader -> sky = shader);
        } catch (IOException | RuntimeException exception) {
            MnAIntegratedAdventures.LOGGER.error("Unable to load the Crimson Sky shader; the Goblet sky effect is disabled", exception);
        }
    }

    @Nullable
    public static ShaderInstance sky() {
        return sky;
    }
}
