/*
 * Tells GeckoLib where the Dawnmaker item's geometry, texture and animation files live, each path
 * built through MnAIntegratedAdventures.id; DawnmakerRenderer constructs this model.
 */
package com.belbevan.mia.item.model;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.item.DawnmakerItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class DawnmakerModel extends GeoModel<DawnmakerItem> {

    /**
     * None of the three methods reads the animatable argument, so every DawnmakerItem resolves to
     * the same three resources.
     */
    @Override
    public ResourceLocation getModelResource(DawnmakerItem animatable) {
        return MnAIntegratedAdventures.id("geo/item/weapons/dawnmaker.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(DawnmakerItem animatable) {
        return MnAIntegratedAdventures.id("textures/item/weapons/dawnmaker.png");
    }

    @Override
    public ResourceLocation getAnimationResource(DawnmakerItem animatable) {
        return MnAIntegratedAdventures.id("animations/item/weapons/dawnmaker.animation.json");
    }
}
