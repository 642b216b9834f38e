/*
 * Registers this mod's two recipe views with JEI. Summon entry recipes show a custom entity
 * ingredient as their output, and resonant heart recipes are expanded into one display per
 * previewed sword and stage. Both recipe lists are read from the client level's recipe manager at
 * registration time, so nothing is added if no client level exists then. The public recipe and
 * ingredient types here are the shared keys that the categories, the ingredient helper and the
 * slot setup return or pass to JEI.
 */
package com.belbevan.mia.interop.jei;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.recipe.SummonEntryRecipe;
import com.belbevan.mia.registry.ItemRegistry;
import com.belbevan.mia.registry.RecipeRegistry;
import com.mna.items.ItemInit;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IModIngredientRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public class MIAJeiPlugin implements IModPlugin {
    /**
     * Keys that the categories return from getRecipeType; the class given here must match the
     * recipe objects passed to addRecipes for the same type.
     */
    public static final RecipeType<SummonEntryRecipe> SUMMON_ENTRY =
            RecipeType.create("mia", "summon_entry", SummonEntryRecipe.class);
    public static final RecipeType<ResonantHeartJeiRecipe> RESONANT_HEART =
            RecipeType.create("mia", "resonant_heart", ResonantHeartJeiRecipe.class);
    /**
     * A single instance serves as the key for the entity ingredient in registration, in the
     * helper's getIngredientType and in the output slot of the summon category.
     */
    public static final IIngredientType<SummonEntityIngredient> SUMMON_ENTITY = new SummonEntityIngredientType();

    @Override
    public ResourceLocation getPluginUid() {
        return MnAIntegratedAdventures.id("jei_plugin");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(
                new SummonEntryRecipeCategory(registration.getJeiHelpers().getGuiHelper()),
                new ResonantHeartRecipeCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerIngredients(IModIngredientRegistration registration) {
        // 召唤生物作为虚拟 ingredient 注册，用于 JEI 配方展示。
        registration.register(SUMMON_ENTITY, List.of(), new SummonEntityIngredientHelper(), new SummonEntityIngredientRenderer(16));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Without a client level there is no recipe manager to read, so neither recipe type gets
        // entries in that case.
        if (Minecraft.m_91087_().f_91073_ != null) {
            registration.addRecipes(SUMMON_ENTRY, Minecraft.m_91087_().f_91073_.m_7465_()
                    .m_44013_(RecipeRegistry.SUMMON_ENTRY_TYPE.get()));
            // Each resonant heart recipe fans out into several JEI entries via
            // ResonantHeartJeiRecipe.from, which returns an empty list when the recipe has no
            // usable preview swords.
            registration.addRecipes(RESONANT_HEART, Minecraft.m_91087_().f_91073_.m_7465_()
                    .m_44013_(RecipeRegistry.RESONANT_HEART_TYPE.get()).stream()
                    .flatMap(recipe -> ResonantHeartJeiRecipe.from(recipe).stream())
                    .toList());
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Catalysts make JEI offer these categories when the player looks up the summon codex or
        // the astro blade.
        registration.addRecipeCatalyst(new ItemStack(ItemRegistry.CODEX_SUMMON.get()), SUMMON_ENTRY);
        registration.addRecipeCatalyst(new ItemStack(ItemInit.ASTRO_BLADE.get()), RESONANT_HEART);
    }

    /**
     * Tells JEI which Java class the values of the SUMMON_ENTITY ingredient type have.
     */
    private static class SummonEntityIngredientType implements IIngredientType<SummonEntityIngredient> {
        @Override
        public Class<? extends SummonEntityIngredient> getIngredientClass() {
            return SummonEntityIngredient.class;
        }
    }
}
