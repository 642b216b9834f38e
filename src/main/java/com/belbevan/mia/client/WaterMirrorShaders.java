/*
 * Creates the three shader programs while shaders are being registered and exposes each one
 * through a nullable getter. Every shader loads in its own try block, so one broken asset disables
 * only its own effect. The fields are reset first, so a failed reload leaves null rather than an
 * instance from an earlier load. Callers such as renderSky check for null and skip drawing.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.client.event.RegisterShadersEvent;

/** Owns Water Mirror vanilla shaders so malformed shader assets cannot crash resource reload. */
public final class WaterMirrorShaders {
    @Nullable
    private static ShaderInstance sky;
    @Nullable
    private static ShaderInstance aperture;
    @Nullable
    private static ShaderInstance impact;

    private WaterMirrorShaders() {
    }

    public static void register(RegisterShadersEvent event) {
        // Resetting before loading means a getter never returns a shader from a previous resource
        // load.
        sky = null;
        aperture = null;
        impact = null;
        try {
            // The field is set only through the registration callback, so it stays null until
            // registration hands the shader back.
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), MnAIntegratedAdventures.id("water_mirror_sky"), DefaultVertexFormat.f_85815_),
                    shader -> sky = shader
            );
        } catch (IOException | RuntimeException exception) {
            MnAIntegratedAdventures.LOGGER.error("Unable to load the Water Mirror sky shader; its visual overlay is disabled", exception);
        }
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), MnAIntegratedAdventures.id("water_mirror_aperture"), DefaultVertexFormat.f_85818_),
                    shader -> aperture = shader
            );
        } catch (IOException | RuntimeException exception) {
            MnAIntegratedAdventures.LOGGER.error("Unable to load the Water Mirror lance-aperture shader", exception);
        }
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), MnAIntegratedAdventures.id("water_mirror_impact"), DefaultVertexFormat.f_85818_),
                    shader -> impact = shader
            );
        } catch (IOException | RuntimeException exception) {
            MnAIntegratedAdventures.LOGGER.error("Unable to load the Water Mirror lance-impact shader", exception);
        }
    }

    @Nullable
    public static ShaderInstance sky() {
        // May be null during the interval before registration or after a failed load.
        return sky;
    }

    @Nullable
    public static ShaderInstance aperture() {
        return aperture;
    }

    @Nullable
    public static ShaderInstance impact() {
        return impact;
    }
}
