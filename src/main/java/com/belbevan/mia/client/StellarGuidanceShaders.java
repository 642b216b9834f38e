/*
 * Holds the five custom shader instances that StellarGuidanceRenderType reaches through the
 * accessors below. register builds each ShaderInstance from the event's resource provider and an
 * identifier from MnAIntegratedAdventures.id. The callback given to registerShader stores the
 * result in a static field. Each accessor returns its field, which is null until that callback has
 * run.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.client.event.RegisterShadersEvent;

public final class StellarGuidanceShaders {
    /**
     * Static and shared by every render type that calls the matching accessor. Each time a
     * callback runs, it overwrites the previous instance.
     */
    @Nullable
    private static ShaderInstance portal;
    @Nullable
    private static ShaderInstance star;
    @Nullable
    private static ShaderInstance sky;
    @Nullable
    private static ShaderInstance orb;
    @Nullable
    private static ShaderInstance impact;

    private StellarGuidanceShaders() {
    }

    /**
     * The ShaderInstance constructor can throw IOException, which propagates out. A failure on one
     * shader skips every shader listed after it, while the registerShader calls before it have
     * already been made.
     */
    public static void register(RegisterShadersEvent event) throws IOException {
        // Each format passed here must match the format of the StellarGuidanceRenderType constant
        // that uses this shader, for example f_166851_ for PORTAL.
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        MnAIntegratedAdventures.id("stellar_guidance_portal"),
                        DefaultVertexFormat.f_166851_),
                shader -> portal = shader);
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        MnAIntegratedAdventures.id("stellar_guidance_star"),
                        DefaultVertexFormat.f_85819_),
                shader -> star = shader);
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        MnAIntegratedAdventures.id("stellar_guidance_sky"),
                        DefaultVertexFormat.f_85815_),
                shader -> sky = shader);
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        MnAIntegratedAdventures.id("stellar_guidance_orb"),
                        DefaultVertexFormat.f_85819_),
                shader -> orb = shader);
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        MnAIntegratedAdventures.id("stellar_guidance_impact"),
                        DefaultVertexFormat.f_85819_),
                shader -> impact = shader);
    }

    /**
     * Returns null until register's callback has stored the shader, so render types built on it
     * have no shader before then.
     */
    @Nullable
    public static ShaderInstance portal() {
        return portal;
    }

    @Nullable
    public static ShaderInstance star() {
        return star;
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
    public static ShaderInstance impact() {
        return impact;
    }
}
