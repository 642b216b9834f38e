/*
 * Draws a summon entity ingredient as its living entity within a square of the given pixel size,
 * and gives it a tooltip holding only the display name. The plugin registers a 16 pixel instance
 * with the ingredient type, and the summon category uses a 32 pixel one for its output slot.
 */
package com.belbevan.mia.interop.jei;

import com.belbevan.mia.client.render.SummonEntityRenderer;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;

public class SummonEntityIngredientRenderer implements IIngredientRenderer<SummonEntityIngredient> {
    private final int size;

    public SummonEntityIngredientRenderer(int size) {
        this.size = size;
    }

    @Override
    public void render(GuiGraphics graphics, SummonEntityIngredient ingredient) {
        // A missing or non-living entity renders nothing, leaving the slot blank.
        if (ingredient.getEntity() != null) {
            // The arguments derive from size: for 32 they are 16, 29 (28.8 rounded) and 32.
            SummonEntityRenderer.renderLivingEntity(graphics, ingredient.getEntity(), size / 2,
                    Math.round(size * 0.9F), size);
        }
    }

    @Override
    public List<Component> getTooltip(SummonEntityIngredient ingredient, TooltipFlag tooltipFlag) {
        return List.of(ingredient.getDisplayName());
    }

    @Override
    public int getWidth() {
        return size;
    }

    @Override
    public int getHeight() {
        return size;
    }
}
