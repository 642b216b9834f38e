/*
 * Draws the client screen for GobletMenu. The 106 by 114 goblet panel goes at the top, offset by
 * PANEL_X, and a 176 by 90 player-inventory texture from the "mna" namespace goes underneath. The
 * screen size comes from the menu's WIDTH and HEIGHT so the drawn art lines up with the menu's
 * slot coordinates.
 */
package com.belbevan.mia.gui;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class GobletScreen extends AbstractContainerScreen<GobletMenu> {
    private static final ResourceLocation GOBLET = MnAIntegratedAdventures.id("textures/gui/gui_goblet.png");
    private static final ResourceLocation INVENTORY = new ResourceLocation("mna", "textures/gui/standalone_player_inventory.png");

    public GobletScreen(GobletMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = GobletMenu.WIDTH;
        f_97727_ = GobletMenu.HEIGHT;
        // Both fields are pushed to -1000, well outside the 176 by 204 area.
        f_97729_ = -1000;
        f_97731_ = -1000;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.setShader(GameRenderer::m_172817_);
        // 35 + 106 + 35 = 176, so the goblet panel is centred horizontally. Its size arguments
        // equal its texture size, so the whole texture is drawn at 1:1.
        graphics.m_280163_(GOBLET, f_97735_ + GobletMenu.PANEL_X, f_97736_, 0, 0, 106, 114, 106, 114);
        // Starts at y + 114, directly under the panel, and 114 + 90 fills the 204-pixel height.
        graphics.m_280163_(INVENTORY, f_97735_, f_97736_ + 114, 0, 0, 176, 90, 176, 90);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: m_280273_ draws first, then the base screen, then m_280072_ last so it
        // lies on top of everything else.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }
}
