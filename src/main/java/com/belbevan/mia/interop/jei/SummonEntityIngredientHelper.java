/*
 * Supplies JEI with names, ids and copies for summon entity ingredients. Identity comes only from
 * the entity type's registry id, so two ingredients of the same type but different counts get the
 * same unique id.
 */
package com.belbevan.mia.interop.jei;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class SummonEntityIngredientHelper implements IIngredientHelper<SummonEntityIngredient> {
    /**
     * Fallback id returned when the entity type has no registry key.
     */
    private static final ResourceLocation UNKNOWN_ENTITY = new ResourceLocation("minecraft", "empty");

    @Override
    public IIngredientType<SummonEntityIngredient> getIngredientType() {
        return MIAJeiPlugin.SUMMON_ENTITY;
    }

    @Override
    public String getDisplayName(SummonEntityIngredient ingredient) {
        return ingredient.getDisplayName().getString();
    }

    @Override
    public String getUniqueId(SummonEntityIngredient ingredient, UidContext context) {
        // The summon count is not part of the id.
        return getResourceLocation(ingredient).toString();
    }

    @Override
    public ResourceLocation getResourceLocation(SummonEntityIngredient ingredient) {
        ResourceLocation id = ingredient.getEntityId();
        return id == null ? UNKNOWN_ENTITY : id;
    }

    @Override
    public SummonEntityIngredient copyIngredient(SummonEntityIngredient ingredient) {
        // The copy goes through the constructor, which builds a fresh display entity instead of
        // sharing the original's.
        return new SummonEntityIngredient(ingredient.getEntityType(), ingredient.getCount());
    }

    @Override
    public String getErrorInfo(@Nullable SummonEntityIngredient ingredient) {
        // Handles null explicitly; otherwise reports the resolved or fallback id.
        return ingredient == null ? "Null summon entity" : "Entity: " + getResourceLocation(ingredient);
    }
}
