/*
 * Supplies only a fixed texture location on top of the base entity renderer and adds no drawing of
 * its own, so entities using it show nothing beyond what the base class renders.
 */
package com.belbevan.mia.client;

import com.belbevan.mia.MnAIntegratedAdventures;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class EmptyEntityRenderer<T extends Entity> extends EntityRenderer<T> {
    /**
     * Returned for every entity, whatever its state.
     */
    private static final ResourceLocation TEXTURE = MnAIntegratedAdventures.id(
            "textures/spell/shape/breath_of_the_planet.png");

    public EmptyEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return TEXTURE;
    }
}
