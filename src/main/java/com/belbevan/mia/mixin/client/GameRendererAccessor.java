/*
 * Exposes GameRenderer's getFov as a callable method taking the camera, partial tick and whether
 * the FOV setting applies.
 */
package com.belbevan.mia.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    @Invoker("getFov")
    double mia$getFov(Camera camera, float partialTick, boolean useFovSetting);
}
