/*
 * Creates the two custom shaders during shader registration and stores them through the
 * registration callbacks. They are handed out to the render types and receive a shared EffectTime
 * uniform. Both fields stay null until their callbacks run, and every reader here checks for null
 * or returns the nullable value as it is. An IOException thrown while building either
 * ShaderInstance propagates out of register.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.client.event.RegisterShadersEvent;

public final class FirmamentLinkageShaders {
    @Nullable
    private static ShaderInstance aurora;
    @Nullable
    private static ShaderInstance groundPool;

    private FirmamentLinkageShaders() {
    }

    /**
     * The second shader is built only after the first has been registered, so a failure loading
     * the aurora shader also skips the ground pool shader.
     */
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                MnAIntegratedAdventures.id("firmament_linkage_aurora"),
                DefaultVertexFormat.f_85819_), value -> aurora = value);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                MnAIntegratedAdventures.id("firmament_linkage_ground_pool"),
                DefaultVertexFormat.f_85819_), value -> groundPool = value);
    }

    @Nullable
    public static ShaderInstance aurora() {
        return aurora;
    }

    @Nullable
    public static ShaderInstance groundPool() {
        return groundPool;
    }

    /**
     * Sets the same value on both shaders, skipping any that has not been stored yet, so calling
     * this before registration does nothing.
     */
    public static void setEffectTime(float effectTime) {
        if (aurora != null) {
            aurora.m_173356_("EffectTime").m_5985_(effectTime);
        }
        if (groundPool != null) {
            groundPool.m_173356_("EffectTime").m_5985_(effectTime);
        }
    }
}
