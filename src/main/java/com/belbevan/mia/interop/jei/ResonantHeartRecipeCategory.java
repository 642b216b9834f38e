/*
 * Lays out one ResonantHeartJeiRecipe in a fixed 152x177 JEI panel. The input sword sits on the
 * left, the upgraded output sword on the right and the wisdom stone between them when there is
 * one. Below are two rows of up to four slots, the upper for stage ingredients and the lower for
 * materia, and the stage number is drawn as centred text near the top. All positions are
 * hard-coded pixel offsets matching the background texture, so a texture change means updating
 * these constants together.
 */
package com.belbevan.mia.interop.jei;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mna.items.ItemInit;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ResonantHeartRecipeCategory implements IRecipeCategory<ResonantHeartJeiRecipe> {
    private static final ResourceLocation TEXTURE =
            MnAIntegratedAdventures.id("textures/gui/jei/jei_recipecategory_02.png");
    private static final int WIDTH = 152;
    private static final int HEIGHT = 177;
    private static final int INPUT_SWORD_X = 15;
    private static final int OUTPUT_SWORD_X = 121;
    private static final int SWORD_Y = 38;
    private static final int WISDOM_X = 68;
    private static final int WISDOM_Y = 78;
    private static final int STAGE_TEXT_Y = 12;
    /**
     * Eight positions: indices 0 to 3 form the ingredient row and 4 to 7 the materia row, matching
     * the offsets 0 and 4 passed to addIngredientSlots.
     */
    private static final int[][] INGREDIENT_SLOTS = {
            {30, 108}, {56, 108}, {81, 108}, {107, 108},
            {29, 132}, {55, 132}, {80, 132}, {106, 132}
    };

    private final IDrawableStatic background;
    private final IDrawable icon;

    public ResonantHeartRecipeCategory(IGuiHelper guiHelper) {
        // The declared texture size equals the panel size, so the whole image is drawn as the
        // background at 1:1.
        this.background = guiHelper.drawableBuilder(TEXTURE, 0, 0, WIDTH, HEIGHT)
                .setTextureSize(WIDTH, HEIGHT)
                .build();
        this.icon = guiHelper.createDrawableItemStack(new ItemStack(ItemInit.ASTRO_BLADE.get()));
    }

    @Override
    public RecipeType<ResonantHeartJeiRecipe> getRecipeType() {
        return MIAJeiPlugin.RESONANT_HEART;
    }

    @Override
    public Component getTitle() {
        return Component.m_237115_("jei.mia.resonant_heart");
    }

    @Override
    public IDrawable getBackground() {
        return background;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public ResourceLocation getRegistryName(ResonantHeartJeiRecipe recipe) {
        // Returns the per-stage id built in ResonantHeartJeiRecipe, so JEI can tell apart entries
        // that share a source recipe.
        return recipe.id();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, ResonantHeartJeiRecipe recipe, IFocusGroup focuses) {
        builder.addSlot(RecipeIngredientRole.INPUT, INPUT_SWORD_X, SWORD_Y)
                .addItemStack(recipe.inputSword());
        builder.addSlot(RecipeIngredientRole.OUTPUT, OUTPUT_SWORD_X, SWORD_Y)
                .addItemStack(recipe.outputSword());
        // Left out for wisdom levels without a stone, such as values outside 1 to 4 or when
        // magichem's item is not registered.
        if (!recipe.wisdomStone().m_41619_()) {
            builder.addSlot(RecipeIngredientRole.INPUT, WISDOM_X, WISDOM_Y)
                    .addItemStack(recipe.wisdomStone());
        }
        addIngredientSlots(builder, recipe.ingredients(), 0);
        addIngredientSlots(builder, recipe.materia(), 4);
    }

    /**
     * Caps each list at four, so an offset of 4 never indexes past 7. Stacks beyond the fourth are
     * not shown: six materia fill slots 4 through 7 and drop the last two.
     */
    private static void addIngredientSlots(IRecipeLayoutBuilder builder, List<ItemStack> stacks, int offset) {
        int count = Math.min(stacks.size(), 4);
        for (int index = 0; index < count; index++) {
            int[] position = INGREDIENT_SLOTS[offset + index];
            builder.addSlot(RecipeIngredientRole.INPUT, position[0], position[1])
                    .addItemStack(stacks.get(index));
        }
    }

    @Override
    public void draw(ResonantHeartJeiRecipe recipe, IRecipeSlotsView slots, GuiGraphics graphics,
                     double mouseX, double mouseY) {
        String text = Component.m_237110_("jei.mia.resonant_heart.stage",
                recipe.wisdom()).getString();
        Font font = Minecraft.m_91087_().f_91062_;
        // Centres the text horizontally as (152 - text width) / 2, so a 40 pixel string starts at
        // x 56; it is drawn in dark grey without a shadow.
        graphics.m_280056_(font, text, (WIDTH - font.m_92895_(text)) / 2, STAGE_TEXT_Y, 0x404040, false);
    }
}
