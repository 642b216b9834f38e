/*
 * Draws an entity type as a small figure inside a GUI box. renderEntityType gets a preview entity
 * from createEntity, which caches one per type for the current client level. Only living entities
 * are then drawn, by renderLivingEntity through InventoryScreen.m_274545_. Both render methods
 * return false instead of throwing when there is no level or f_91074_, when the entity is not
 * living, or when a RuntimeException occurs.
 */
package com.belbevan.mia.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class SummonEntityRenderer {
    private static final float REFERENCE_HEIGHT = 1.7F;
    private static final Map<EntityType<?>, Entity> PREVIEW_ENTITIES = new IdentityHashMap<>();

    @Nullable
    private static ClientLevel previewLevel;

    private SummonEntityRenderer() {
    }

    public static boolean renderEntityType(GuiGraphics graphics, EntityType<?> entityType,
                                           int centerX, int bottomY, int boxSize) {
        Entity entity = createEntity(entityType);
        if (entity instanceof LivingEntity livingEntity) {
            return renderLivingEntity(graphics, livingEntity, centerX, bottomY, boxSize);
        }
        return false;
    }

    public static boolean renderLivingEntity(GuiGraphics graphics, LivingEntity entity,
                                             int centerX, int bottomY, int boxSize) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return false;
        }

        try {
            entity.f_19797_ = minecraft.f_91074_.f_19797_;
            PoseStack pose = graphics.m_280168_();
            pose.m_85836_();
            try {
                pose.m_252880_(centerX, bottomY, 0.0F);
                float entityHeight = Math.max(entity.m_20206_(), 0.1F);
                // Taller entities are shrunk relative to REFERENCE_HEIGHT and shorter ones are
                // never enlarged. Height 3.4 with boxSize 64 gives 0.5 and round(17.6) = 18;
                // height 0.9 caps at 1.0 and gives 35. The 0.1 floor avoids dividing by zero.
                float entityScale = Math.min(REFERENCE_HEIGHT / entityHeight, 1.0F);
                int scale = Math.max(1, Math.round(boxSize * 0.55F * entityScale));
                PoseStack modelView = RenderSystem.getModelViewStack();
                modelView.m_85836_();
                try {
                    // Multiplying the GUI pose into the model-view stack places the figure at
                    // centerX, bottomY, which is why m_274545_ is given position 0, 0.
                    modelView.m_252931_(pose.m_85850_().m_252922_());
                    InventoryScreen.m_274545_(graphics, 0, 0, scale, 75.0F, -20.0F, entity);
                } finally {
                    // Popped in finally so the stack stays balanced even if rendering throws; the
                    // restored matrix is then applied again.
                    modelView.m_85849_();
                    RenderSystem.applyModelViewMatrix();
                }
            } finally {
                pose.m_85849_();
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Nullable
    public static Entity createEntity(EntityType<?> entityType) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            PREVIEW_ENTITIES.clear();
            previewLevel = null;
            return null;
        }
        // Cached preview entities belong to one level; drop them when it changes.
        if (previewLevel != level) {
            PREVIEW_ENTITIES.clear();
            previewLevel = level;
        }
        // If m_20615_ returns null, computeIfAbsent stores nothing, so the type is retried on the
        // next call and renderEntityType returns false.
        return PREVIEW_ENTITIES.computeIfAbsent(entityType, type -> type.m_20615_(level));
    }
}
