/*
 * Shows a summon entry recipe in a 96x105 JEI panel. Up to four item inputs run across the top
 * row, and the recipe's wisdom level appears as a magichem wisdom stone slot. The summoned entity
 * is the output, drawn as the custom entity ingredient at 32 pixels, with the summon count printed
 * beneath it. Because the output slot uses MIAJeiPlugin.SUMMON_ENTITY, JEI lookups on that entity
 * ingredient can lead to the recipe.
 */
package com.belbevan.mia.interop.jei;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.recipe.SummonEntryRecipe;
import com.belbevan.mia.registry.ItemRegistry;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class SummonEntryRecipeCategory implements IRecipeCategory<SummonEntryRecipe> {
    private static final ResourceLocation TEXTURE =
            MnAIntegratedAdventures.id("textures/gui/jei/jei_recipecategory_01.png");

    private static final int PANEL_U = 0;
    private static final int PANEL_V = 0;
    private static final int PANEL_WIDTH = 96;
    private static final int PANEL_HEIGHT = 105;
    /**
     * Top-row input positions, 19 pixels apart; the number of entries caps how many ingredient
     * stacks are shown.
     */
    private static final int[][] INPUT_SLOTS = {
            {12, 6},
            {31, 6},
            {50, 6},
            {69, 6}
    };
    private static final int OUTPUT_SLOT_X = 31;
    private static final int OUTPUT_SLOT_Y = 67;
    private static final int WISDOM_ICON_X = 61;
    private static final int WISDOM_ICON_Y = 50;
    private static final int COUNT_Y = 90;

    private final IDrawableStatic background;
    private final IDrawable icon;
    /**
     * The renderer keeps only its size, so one instance serves all displayed recipes.
     */
    private final SummonEntityIngredientRenderer entityRenderer = new SummonEntityIngredientRenderer(32);

    public SummonEntryRecipeCategory(IGuiHelper guiHelper) {
        this.background = guiHelper.drawableBuilder(TEXTURE, PANEL_U, PANEL_V, PANEL_WIDTH, PANEL_HEIGHT)
                .setTextureSize(PANEL_WIDTH, PANEL_HEIGHT)
                .build();
        this.icon = guiHelper.createDrawableItemStack(new ItemStack(ItemRegistry.CODEX_SUMMON.get()));
    }

    @Override
    public RecipeType<SummonEntryRecipe> getRecipeType() {
        return MIAJeiPlugin.SUMMON_ENTRY;
    }

    @Override
    public Component getTitle() {
        return Component.m_237115_("jei.mia.summon_entry");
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
    public void setRecipe(IRecipeLayoutBuilder builder, SummonEntryRecipe recipe, IFocusGroup focuses) {
        // Inputs beyond the fourth are not shown, and fewer than four leave the trailing slots
        // empty.
        int ingredientCount = Math.min(recipe.getIngredientStacks().size(), INPUT_SLOTS.length);
        for (int i = 0; i < ingredientCount; i++) {
            builder.addSlot(RecipeIngredientRole.INPUT, INPUT_SLOTS[i][0], INPUT_SLOTS[i][1])
                    .addItemStack(recipe.getIngredientStacks().get(i));
        }

        ItemStack wisdom = wisdomIcon(recipe.getWisdom());
        // Left out when the wisdom level has no matching stone.
        if (!wisdom.m_41619_()) {
            builder.addSlot(RecipeIngredientRole.INPUT, WISDOM_ICON_X, WISDOM_ICON_Y)
                    .addItemStack(wisdom);
        }

        // The slot's custom renderer overrides the 16 pixel renderer registered with the
        // ingredient type, so the entity is drawn at 32 pixels here.
        builder.addSlot(RecipeIngredientRole.OUTPUT, OUTPUT_SLOT_X, OUTPUT_SLOT_Y)
                .setCustomRenderer(MIAJeiPlugin.SUMMON_ENTITY, entityRenderer)
                .addIngredient(MIAJeiPlugin.SUMMON_ENTITY,
                        new SummonEntityIngredient(recipe.getEntityType(), recipe.getSummonCount()));
    }

    @Override
    public void draw(SummonEntryRecipe recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
        drawSummonCount(graphics, recipe.getSummonCount());
    }

    private static ItemStack wisdomIcon(int wisdom) {
        // Only levels 1 through 4 have stones; zero, negative and higher values give the empty
        // stack.
        if (wisdom <= 0 || wisdom > 4) {
            return ItemStack.f_41583_;
        }
        String[] paths = {"", "wisdom_stone_nigredo", "wisdom_stone_albedo", "wisdom_stone_citrinitas", "wisdom_stone_rubedo"};
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("magichem", paths[wisdom]));
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    private static void drawSummonCount(GuiGraphics graphics, int count) {
        String text = "x" + count;
        Font font = Minecraft.m_91087_().f_91062_;
        // Centres the text on x 69, e.g. "x3" at 12 pixels wide starts at x 63; it is drawn white
        // with a shadow at y 90, below the output slot.
        int x = 69 - font.m_92895_(text) / 2;
        graphics.m_280056_(font, text, x, COUNT_Y, 0xFFFFFF, true);
    }
}
