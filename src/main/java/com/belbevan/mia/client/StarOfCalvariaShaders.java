/*
 * Loads the three Star of Calvaria shader programs during shader registration and keeps each one
 * in a static field, which StarOfCalvariaRenderType reads through the getters. Each field is set
 * by the callback passed to registerShader. A getter therefore returns null before registration,
 * after a load failure, or for any shader after the one that failed.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.client.event.RegisterShadersEvent;

public final class StarOfCalvariaShaders {
    @Nullable
    private static ShaderInstance sky;
    @Nullable
    private static ShaderInstance orb;
    @Nullable
    private static ShaderInstance finish;

    private StarOfCalvariaShaders() {
    }

    public static void register(RegisterShadersEvent event) {
        // Clearing first means a failed reload leaves null rather than the previous instances.
        sky = null;
        orb = null;
        finish = null;
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            MnAIntegratedAdventures.id("star_of_calvaria_sky"), DefaultVertexFormat.f_85815_),
                    shader -> sky = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            MnAIntegratedAdventures.id("star_of_calvaria_orb"), DefaultVertexFormat.f_85819_),
                    shader -> orb = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            MnAIntegratedAdventures.id("star_of_calvaria_finish"), DefaultVertexFormat.f_85815_),
                    shader -> finish = shader);
        } catch (IOException | RuntimeException exception) {
            MnAIntegratedAdventures.LOGGER.error("Unable to load the Star of Calvaria shaders", exception);
        }
    }

    @Nullable
    public static ShaderInstance sky() {
        return sky;
    }

    @Nullable
    public static ShaderInstance orb() {
        return orb;
    }

    @Nullable
    public static ShaderInstance finish() {
        return finish;
    }
}
