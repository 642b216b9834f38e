/*
 * Pairs an entity type with a summon count as a JEI ingredient value. A display entity is created
 * through SummonEntityRenderer in the constructor. If that entity is not living, it is dropped and
 * the display name falls back to the entity type's description.
 */
package com.belbevan.mia.interop.jei;

import com.belbevan.mia.client.render.SummonEntityRenderer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class SummonEntityIngredient {
    private final EntityType<?> entityType;
    private final int count;
    /**
     * Null whenever the created entity is not a LivingEntity, which includes creation returning
     * null; callers check it before rendering.
     */
    @Nullable
    private final LivingEntity entity;

    public SummonEntityIngredient(EntityType<?> entityType, int count) {
        this.entityType = entityType;
        this.count = count;
        Entity created = SummonEntityRenderer.createEntity(entityType);
        this.entity = created instanceof LivingEntity livingEntity ? livingEntity : null;
    }

    public EntityType<?> getEntityType() {
        return entityType;
    }

    public int getCount() {
        return count;
    }

    @Nullable
    public LivingEntity getEntity() {
        return entity;
    }

    public Component getDisplayName() {
        return entity == null ? entityType.m_20676_() : entity.m_5446_();
    }

    /**
     * May be null when the type has no key in the Forge entity registry.
     */
    @Nullable
    public ResourceLocation getEntityId() {
        return ForgeRegistries.ENTITY_TYPES.getKey(entityType);
    }
}
