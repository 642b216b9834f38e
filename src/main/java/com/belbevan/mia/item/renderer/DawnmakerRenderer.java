/*
 * Renders the Dawnmaker item through GeckoLib, with each renderer instance creating its own
 * DawnmakerModel.
 */
package com.belbevan.mia.item.renderer;

import com.belbevan.mia.item.DawnmakerItem;
import com.belbevan.mia.item.model.DawnmakerModel;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class DawnmakerRenderer extends GeoItemRenderer<DawnmakerItem> {

    public DawnmakerRenderer() {
        super(new DawnmakerModel());
    }
}
