/*
 * Shows a two-page book screen for choosing a summon recipe. The left page lists entities whose
 * recipes the menu's wisdom level unlocks, filtered by a search box, and the right page previews
 * one recipe. rebuildEntries groups recipes by entity id into filteredEntries, which the drawing,
 * click and scroll handlers all index through scrollOffset. viewSelectedSummon holds the recipe id
 * being previewed; the committed choice is read from the codex stack or the menu and is changed
 * only by sending SelectSummonC2SPacket to the server. Grid cells, arrows and the select button
 * use the same panel-relative coordinates for drawing and for hit tests.
 */
package com.belbevan.mia.gui;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.client.render.SummonEntityRenderer;
import com.belbevan.mia.item.CodexSummonItem;
import com.belbevan.mia.network.SelectSummonC2SPacket;
import com.belbevan.mia.recipe.SummonEntryRecipe;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.util.WisdomUnlocks;
import com.ibm.icu.text.Transliterator;
import com.mojang.blaze3d.systems.RenderSystem;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class CodexSummonScreen extends AbstractContainerScreen<CodexSummonMenu> {
    /**
     * Shared ICU transliterator that normalizePinyin uses to turn Han characters into Latin
     * letters.
     */
    private static final Transliterator HAN_TO_LATIN = Transliterator.getInstance("Han-Latin");
    /**
     * Single texture sheet that holds the panel background and every sprite below; the U/V
     * constants address regions of it.
     */
    private static final ResourceLocation TEXTURE = MnAIntegratedAdventures.id("textures/gui/gui_codex_summon.png");

    /**
     * Panel size in pixels. The constructor copies these into f_97726_ and f_97727_, and the wheel
     * hit test uses PANEL_WIDTH as the right edge.
     */
    private static final int PANEL_WIDTH = 256;
    private static final int PANEL_HEIGHT = 185;
    private static final int SHEET_SIZE = 256;

    /**
     * Search box position on the left page; the text offset places the box 5 pixels below
     * SEARCH_Y.
     */
    private static final int SEARCH_X = 25;
    private static final int SEARCH_Y = 22;
    private static final int SEARCH_TEXT_Y_OFFSET = 5;
    private static final int SEARCH_WIDTH = 88;
    private static final int SEARCH_HEIGHT = 12;

    /**
     * Grid cell sprites: the outlined box for normal entries and the solid box at ENTRY_SOLID_U/V
     * for the previewed entry. The entity inside a cell is drawn at ENTRY_RENDER_SIZE.
     */
    private static final int ENTRY_BOX_U = 27;
    private static final int ENTRY_BOX_V = 191;
    private static final int ENTRY_BOX_SIZE = 18;
    private static final int ENTRY_RENDER_SIZE = 16;
    private static final int ENTRY_SOLID_U = 59;
    private static final int ENTRY_SOLID_V = 191;

    /**
     * Check mark drawn over the cell whose entity owns the committed recipe. It is offset from the
     * cell corner, and CHECK_Y is negative, so it sticks out above the cell.
     */
    private static final int CHECK_U = 88;
    private static final int CHECK_V = 195;
    private static final int CHECK_WIDTH = 11;
    private static final int CHECK_HEIGHT = 11;
    private static final int CHECK_X = 13;
    private static final int CHECK_Y = -4;

    /**
     * Grid of 4 columns by 5 rows with a pitch of 18 + 4 = 22 pixels, so the cell at column 2, row
     * 1 starts at (25 + 44, 48 + 22) = (69, 70).
     */
    private static final int ENTRY_START_X = 25;
    private static final int ENTRY_START_Y = 48;
    private static final int ENTRY_COLUMNS = 4;
    private static final int ENTRY_ROWS = 5;
    private static final int ENTRY_GAP = 4;
    private static final int VISIBLE_ENTRIES = ENTRY_COLUMNS * ENTRY_ROWS;

    /**
     * Scroll bookmark drawn left of the panel (negative X). Its Y slides between BOOKMARK_MIN_Y
     * and BOOKMARK_MAX_Y, and its sprite U shows whether the list is at the top, at the end or in
     * between.
     */
    private static final int BOOKMARK_UP_U = 12;
    private static final int BOOKMARK_MIDDLE_U = 45;
    private static final int BOOKMARK_DOWN_U = 80;
    private static final int BOOKMARK_V = 217;
    private static final int BOOKMARK_WIDTH = 32;
    private static final int BOOKMARK_HEIGHT = 27;
    private static final int BOOKMARK_X = -26;
    private static final int BOOKMARK_MIN_Y = 45;
    private static final int BOOKMARK_MAX_Y = 135;

    /**
     * Stretchable bar sprites: a 114-pixel source strip with 8-pixel caps, which drawHorizontalBar
     * draws 100 pixels wide for the title and for the select button.
     */
    private static final int TITLE_BAR_U = 127;
    private static final int TITLE_BAR_V = 228;
    private static final int BAR_SOURCE_WIDTH = 114;
    private static final int BAR_CAP_WIDTH = 8;
    private static final int TITLE_BAR_WIDTH = 100;
    private static final int TITLE_BAR_HEIGHT = 18;
    private static final int BUTTON_BAR_U = 127;
    private static final int BUTTON_BAR_V = 206;
    private static final int BUTTON_BAR_WIDTH = 100;
    private static final int BUTTON_BAR_HEIGHT = 18;

    /**
     * Right page layout. TITLE_Y, and BUTTON_Y plus the button height, also bound the area where
     * the mouse wheel switches recipe variants.
     */
    private static final int RIGHT_PAGE_X = 128;
    private static final int RIGHT_PAGE_CENTER_X = 186;
    private static final int TITLE_X = 136;
    private static final int TITLE_Y = 22;
    private static final int CENTER_X = RIGHT_PAGE_CENTER_X;
    private static final int CENTER_Y = 86;
    private static final int MODEL_RENDER_SIZE = 44;
    private static final int ITEM_ROW_Y = 114;
    private static final int ITEM_ROW_GAP = 3;
    private static final int INGREDIENT_REGION_LEFT_X = 148;
    private static final int INGREDIENT_REGION_WIDTH = 73;
    private static final int WISDOM_SLOT_X = 212;
    private static final int WISDOM_SLOT_Y = ITEM_ROW_Y - 30;
    private static final int COUNT_X = 219;
    private static final int COUNT_Y = 101;
    private static final int RECIPE_INDEX_Y = 135;
    private static final int RECIPE_ARROW_LEFT_X = 152;
    private static final int RECIPE_ARROW_RIGHT_X = 215;
    private static final int RECIPE_ARROW_WIDTH = 8;
    private static final int RECIPE_ARROW_HEIGHT = 10;
    private static final int BUTTON_X = RIGHT_PAGE_X + 8;
    private static final int BUTTON_Y = 150;

    /**
     * Assigned only in m_7856_, so it is null before then; m_181908_ and rebuildEntries both check
     * for that.
     */
    private EditBox searchBox;
    /**
     * Entities shown in the grid, one per entity id, each with at least one recipe; replaced on
     * every rebuildEntries.
     */
    private List<EntityEntry> filteredEntries = List.of();
    /**
     * Index into filteredEntries of the first visible cell. It only moves in whole rows of 4 and
     * is clamped to 0..maxScrollOffset, so it stays a multiple of ENTRY_COLUMNS.
     */
    private int scrollOffset;
    /**
     * Recipe id previewed on the right page. It is separate from the committed selection given by
     * currentNbtSelectedSummon, and it is cleared when a search hides its entity.
     */
    @Nullable
    private ResourceLocation viewSelectedSummon;

    public CodexSummonScreen(CodexSummonMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Replaces the inherited size fields with this panel's 256 by 185 dimensions.
        this.f_97726_ = PANEL_WIDTH;
        this.f_97727_ = PANEL_HEIGHT;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The box is placed in screen coordinates (panel origin added) at SEARCH_Y + 5, unlike the
        // grid, which is drawn and hit-tested panel-relative.
        this.searchBox = new EditBox(
                this.f_96547_,
                this.f_97735_ + SEARCH_X,
                this.f_97736_ + SEARCH_Y + SEARCH_TEXT_Y_OFFSET,
                SEARCH_WIDTH,
                SEARCH_HEIGHT,
                Component.m_237115_("gui.mia.codex_summon.search"));
        this.searchBox.m_94182_(false);
        // Each text change passed to this responder refilters the grid.
        this.searchBox.m_94151_(ignored -> rebuildEntries());
        this.m_142416_(this.searchBox);
        this.m_7522_(this.searchBox);
        this.searchBox.m_93692_(true);
        // Fills the grid for the initial text as well.
        rebuildEntries();
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        // Guarded because searchBox is only assigned in m_7856_.
        if (this.searchBox != null) {
            this.searchBox.m_94120_();
        }
    }

    /**
     * Recomputes filteredEntries from the recipes in SummonEntryRecipe.sorted order. It drops
     * recipes above the menu's wisdom level, recipes that don't match the search and recipes
     * without an entity id, then groups the rest by entity id. Without a client level the list is
     * emptied.
     */
    private void rebuildEntries() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            this.filteredEntries = List.of();
            return;
        }

        // The needle is lowercased like the name and id it is compared with, so matching ignores
        // case.
        String needle = this.searchBox == null ? "" : this.searchBox.m_94155_().toLowerCase(Locale.ROOT);
        // Pinyin matching applies only when the language code starts with zh. The query is
        // normalized once, outside the loop.
        boolean pinyinSearchEnabled = minecraft.m_91102_()
                .m_264236_()
                .toLowerCase(Locale.ROOT)
                .startsWith("zh");
        String pinyinNeedle = pinyinSearchEnabled ? normalizePinyin(needle) : "";
        Map<ResourceLocation, EntityEntryBuilder> grouped = new LinkedHashMap<>();
        for (SummonEntryRecipe recipe : SummonEntryRecipe.sorted(minecraft.f_91073_)) {
            if (!WisdomUnlocks.hasWisdomLevel(this.f_97732_.getWisdom(), recipe.getWisdom())) {
                continue;
            }

            String entity = recipe.getEntityName().getString().toLowerCase(Locale.ROOT);
            String id = recipe.m_6423_().toString().toLowerCase(Locale.ROOT);
            // A blank pinyin needle must not count as a match, since an empty string is contained
            // in every name.
            boolean matchesPinyin = pinyinSearchEnabled
                    && !pinyinNeedle.isBlank()
                    && normalizePinyin(recipe.getEntityName().getString()).contains(pinyinNeedle);
            // A blank query keeps every unlocked recipe. Otherwise the display name, the recipe id
            // or the pinyin form must contain the query.
            if (!needle.isBlank() && !entity.contains(needle) && !id.contains(needle) && !matchesPinyin) {
                continue;
            }

            ResourceLocation entityId = recipe.getEntityId();
            if (entityId == null) {
                continue;
            }
            // The LinkedHashMap keeps entities in the order of their first matching recipe, and
            // each entity's recipes stay in sorted order. The entity type stored is the one from
            // the first recipe.
            grouped.computeIfAbsent(entityId, ignored -> new EntityEntryBuilder(entityId, recipe.getEntityType()))
                    .recipes()
                    .add(recipe);
        }

        // Freezes each group into an immutable EntityEntry. Every entry has at least one recipe,
        // because a builder is only created when a recipe is about to be added.
        this.filteredEntries = grouped.values()
                .stream()
                .map(builder -> new EntityEntry(
                        builder.entityId(),
                        builder.entityType(),
                        List.copyOf(builder.recipes())))
                .toList();
        // A shorter list can lower maxScrollOffset, so the offset is clamped to keep the first
        // visible cell in range. For example, 27 entries at offset 8 narrowed to 22 entries drops
        // the offset to 4.
        this.scrollOffset = Math.min(this.scrollOffset, maxScrollOffset());
        // Drops the preview when its recipe was filtered out, so the right page never shows an
        // entity that is missing from the grid.
        if (this.viewSelectedSummon != null
                && this.filteredEntries.stream().noneMatch(entry -> entry.hasRecipe(this.viewSelectedSummon))) {
            this.viewSelectedSummon = null;
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Draws the panel background from the top-left of the texture at the panel origin.
        RenderSystem.setShader(GameRenderer::m_172817_);
        graphics.m_280218_(TEXTURE, this.f_97735_, this.f_97736_, 0, 0, PANEL_WIDTH, PANEL_HEIGHT);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the background first, then the base rendering and the base tooltip call, and last
        // the right-page item tooltips, so those appear over everything else.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
        renderRightPageItemTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Draws up to 20 cells starting at scrollOffset and stops early at the end of the list.
        for (int slot = 0; slot < VISIBLE_ENTRIES; slot++) {
            int index = this.scrollOffset + slot;
            if (index >= this.filteredEntries.size()) {
                break;
            }

            EntityEntry entry = this.filteredEntries.get(index);
            // The cell shows the previewed variant's entity when this entry is previewed;
            // otherwise it shows the first recipe's, because recipeIndex falls back to 0.
            SummonEntryRecipe recipe = entry.currentRecipe(this.viewSelectedSummon);
            int column = slot % ENTRY_COLUMNS;
            int row = slot / ENTRY_COLUMNS;
            int x = ENTRY_START_X + column * (ENTRY_BOX_SIZE + ENTRY_GAP);
            int y = ENTRY_START_Y + row * (ENTRY_BOX_SIZE + ENTRY_GAP);

            // viewed picks the solid cell sprite for the previewed entity, and committed adds the
            // check mark for the entity holding the selected recipe. Both can be true for the same
            // cell.
            boolean viewed = entry.hasRecipe(this.viewSelectedSummon);
            boolean committed = entry.hasRecipe(currentNbtSelectedSummon());
            graphics.m_280218_(TEXTURE,
                    x,
                    y,
                    viewed ? ENTRY_SOLID_U : ENTRY_BOX_U,
                    viewed ? ENTRY_SOLID_V : ENTRY_BOX_V,
                    ENTRY_BOX_SIZE,
                    ENTRY_BOX_SIZE);
            // The entity is anchored at the cell's horizontal centre, 2 pixels above its bottom
            // edge.
            SummonEntityRenderer.renderEntityType(
                    graphics,
                    recipe.getEntityType(),
                    x + ENTRY_BOX_SIZE / 2,
                    y + ENTRY_BOX_SIZE - 2,
                    ENTRY_RENDER_SIZE);

            if (committed) {
                drawSelectedMark(graphics, x, y);
            }
        }

        renderLeftBookmark(graphics);
        renderRightPage(graphics);
    }

    /**
     * Shown only when there are more than 20 entries. The offset maps linearly onto the bookmark
     * track: with maxScroll 8 and offset 4, the fraction 0.5 gives y = 45 + round(90 * 0.5) = 90.
     */
    private void renderLeftBookmark(GuiGraphics graphics) {
        if (this.filteredEntries.size() <= VISIBLE_ENTRIES) {
            return;
        }

        int maxScroll = maxScrollOffset();
        float fraction = maxScroll == 0 ? 0.0F : (float) this.scrollOffset / maxScroll;
        int y = BOOKMARK_MIN_Y + Math.round((BOOKMARK_MAX_Y - BOOKMARK_MIN_Y) * fraction);
        // The top of the list uses the down sprite, the end of the list the up sprite, and
        // anywhere else the middle sprite.
        int u = this.scrollOffset == 0 ? BOOKMARK_DOWN_U : this.scrollOffset >= maxScroll ? BOOKMARK_UP_U : BOOKMARK_MIDDLE_U;
        graphics.m_280218_(TEXTURE, BOOKMARK_X, y, u, BOOKMARK_V, BOOKMARK_WIDTH, BOOKMARK_HEIGHT);
    }

    /**
     * Draws the preview from getViewRecipe: the title bar, a large entity model, the summon count,
     * the ingredients and wisdom icon, the variant index and the select button. The button label
     * says whether this exact recipe is the committed one. Nothing is drawn when there is no
     * preview.
     */
    private void renderRightPage(GuiGraphics graphics) {
        SummonEntryRecipe recipe = getViewRecipe();
        if (recipe == null) {
            return;
        }

        drawHorizontalBar(graphics, TITLE_X, TITLE_Y, TITLE_BAR_U, TITLE_BAR_V, TITLE_BAR_WIDTH, TITLE_BAR_HEIGHT);
        Component entityName = recipe.getEntityName();
        // Trims the name to 88 pixels, leaving 6 pixels of margin on each side of the 100-pixel
        // bar.
        String title = this.f_96547_.m_92834_(entityName.getString(), TITLE_BAR_WIDTH - 12);
        graphics.m_280137_(this.f_96547_,
                title,
                CENTER_X,
                TITLE_Y + 5,
                0xFFFFFF);
        SummonEntityRenderer.renderEntityType(
                graphics,
                recipe.getEntityType(),
                CENTER_X,
                CENTER_Y + 14,
                MODEL_RENDER_SIZE);

        drawSummonCount(graphics, recipe.getSummonCount());
        for (ItemSlot slot : rightPageItemSlots(recipe)) {
            graphics.m_280480_(slot.stack(), slot.x(), slot.y());
        }

        renderRecipeIndex(graphics);

        // Compares recipe ids, not entities, so another variant of the committed entity still
        // shows the select label.
        boolean selected = recipe.m_6423_().equals(currentNbtSelectedSummon());
        Component label = Component.m_237115_(selected
                ? "gui.mia.codex_summon.selected"
                : "gui.mia.codex_summon.select");
        drawHorizontalBar(graphics, BUTTON_X, BUTTON_Y, BUTTON_BAR_U, BUTTON_BAR_V, BUTTON_BAR_WIDTH, BUTTON_BAR_HEIGHT);
        graphics.m_280653_(this.f_96547_,
                label,
                CENTER_X,
                BUTTON_Y + 5,
                0xFFFFFF);
    }

    /**
     * Lays out the ingredients as a row centred in the 73-pixel region. For 3 ingredients the
     * width is 3*16 + 2*3 = 54, so x starts at 148 + (73 - 54) / 2 = 157 and steps by 19, to 176
     * and then 195. The wisdom stone, if any, goes last at a fixed spot above the row. Drawing and
     * tooltips both call this, so they use identical positions.
     */
    private static List<ItemSlot> rightPageItemSlots(SummonEntryRecipe recipe) {
        List<ItemSlot> slots = new ArrayList<>();
        ItemStack wisdomIcon = wisdomIcon(recipe.getWisdom());

        int ingredientCount = recipe.getIngredientStacks().size();
        int ingredientWidth = ingredientCount * ENTRY_RENDER_SIZE + Math.max(0, ingredientCount - 1) * ITEM_ROW_GAP;
        int x = INGREDIENT_REGION_LEFT_X + (INGREDIENT_REGION_WIDTH - ingredientWidth) / 2;
        for (ItemStack stack : recipe.getIngredientStacks()) {
            slots.add(new ItemSlot(stack, x, ITEM_ROW_Y));
            x += ENTRY_RENDER_SIZE + ITEM_ROW_GAP;
        }

        // A wisdom value with no icon gives an empty stack and adds no slot.
        if (!wisdomIcon.m_41619_()) {
            slots.add(new ItemSlot(wisdomIcon, WISDOM_SLOT_X, WISDOM_SLOT_Y));
        }
        return slots;
    }

    /**
     * Hit-tests the same slots renderRightPage draws, in panel-relative coordinates, and shows the
     * first hovered stack's tooltip at the mouse.
     */
    private void renderRightPageItemTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        SummonEntryRecipe recipe = getViewRecipe();
        if (recipe == null) {
            return;
        }

        int localX = mouseX - this.f_97735_;
        int localY = mouseY - this.f_97736_;
        for (ItemSlot slot : rightPageItemSlots(recipe)) {
            if (localX >= slot.x()
                    && localX < slot.x() + ENTRY_RENDER_SIZE
                    && localY >= slot.y()
                    && localY < slot.y() + ENTRY_RENDER_SIZE) {
                graphics.m_280153_(this.f_96547_, slot.stack(), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * Right-aligns the text so it ends at COUNT_X whatever the width of the count.
     */
    private void drawSummonCount(GuiGraphics graphics, int count) {
        String text = "x" + count;
        graphics.m_280056_(this.f_96547_,
                text,
                COUNT_X - this.f_96547_.m_92895_(text),
                COUNT_Y,
                0xFFFFFF,
                true);
    }

    /**
     * Shows "n / total" and arrows only for entities with several variants. Each arrow appears
     * only when a step in its direction exists, the same rule recipeIndexClicked uses for its hit
     * boxes.
     */
    private void renderRecipeIndex(GuiGraphics graphics) {
        EntityEntry entry = getViewEntry();
        if (entry == null || entry.recipes().size() <= 1) {
            return;
        }

        int index = Math.max(0, entry.recipeIndex(this.viewSelectedSummon));
        String text = (index + 1) + " / " + entry.recipes().size();
        graphics.m_280137_(this.f_96547_, text, CENTER_X, RECIPE_INDEX_Y, 0xFFFFFF);
        if (index > 0) {
            graphics.m_280056_(this.f_96547_, "<", RECIPE_ARROW_LEFT_X, RECIPE_INDEX_Y, 0xFFFFFF, true);
        }
        if (index < entry.recipes().size() - 1) {
            graphics.m_280056_(this.f_96547_, ">", RECIPE_ARROW_RIGHT_X, RECIPE_INDEX_Y, 0xFFFFFF, true);
        }
    }

    /**
     * Pushes the pose and moves 300 units forward in depth, so the mark is drawn in front of the
     * entity rendered in the cell. It then pops, so later drawing is unaffected.
     */
    private void drawSelectedMark(GuiGraphics graphics, int frameX, int frameY) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        graphics.m_280218_(
                TEXTURE,
                frameX + CHECK_X,
                frameY + CHECK_Y,
                CHECK_U,
                CHECK_V,
                CHECK_WIDTH,
                CHECK_HEIGHT);
        graphics.m_280168_().m_85849_();
    }

    // Draws both end caps and fills the width between them by repeating the middle of the source strip.
    private static void drawHorizontalBar(GuiGraphics graphics, int x, int y, int u, int v, int width, int height) {
        graphics.m_280218_(TEXTURE, x, y, u, v, BAR_CAP_WIDTH, height);
        // The body is drawn one pixel column at a time. Columns wrap modulo the 98-pixel source
        // body, so a bar wider than 114 repeats the pattern, while the 100-pixel bars use source
        // columns 8 to 91.
        int bodyWidth = width - BAR_CAP_WIDTH * 2;
        int sourceBodyWidth = BAR_SOURCE_WIDTH - BAR_CAP_WIDTH * 2;
        for (int i = 0; i < bodyWidth; i++) {
            int sourceX = u + BAR_CAP_WIDTH + i % sourceBodyWidth;
            graphics.m_280218_(TEXTURE, x + BAR_CAP_WIDTH + i, y, sourceX, v, 1, height);
        }
        // The right cap comes from the last 8 pixels of the source strip.
        graphics.m_280218_(TEXTURE,
                x + width - BAR_CAP_WIDTH,
                y,
                u + BAR_SOURCE_WIDTH - BAR_CAP_WIDTH,
                v,
                BAR_CAP_WIDTH,
                height);
    }

    /**
     * Maps wisdom levels 1 to 4 onto item registry names in a fixed namespace. Other levels, and
     * lookups that return null, give an empty stack.
     */
    private static ItemStack wisdomIcon(int wisdom) {
        if (wisdom <= 0 || wisdom > 4) {
            return ItemStack.f_41583_;
        }

        String[] paths = {"", "wisdom_stone_nigredo", "wisdom_stone_albedo", "wisdom_stone_citrinitas", "wisdom_stone_rubedo"};
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("magichem", paths[wisdom]));
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /**
     * An item stack plus the panel-relative top-left corner where it is drawn and hit-tested.
     */
    private record ItemSlot(ItemStack stack, int x, int y) {
    }

    /**
     * One grid entity and its recipes, and the list is never empty. hasRecipe is false for a null
     * id, while recipeIndex and currentRecipe treat a null or unknown id as the first recipe.
     */
    private record EntityEntry(
            ResourceLocation entityId,
            EntityType<?> entityType,
            List<SummonEntryRecipe> recipes) {
        boolean hasRecipe(@Nullable ResourceLocation recipeId) {
            return recipeId != null && recipes.stream().anyMatch(recipe -> recipe.m_6423_().equals(recipeId));
        }

        /**
         * Returns the position of recipeId in recipes, or 0 when the id is null or absent, so
         * callers cannot tell a miss from the first recipe.
         */
        int recipeIndex(@Nullable ResourceLocation recipeId) {
            if (recipeId != null) {
                for (int i = 0; i < recipes.size(); i++) {
                    if (recipes.get(i).m_6423_().equals(recipeId)) {
                        return i;
                    }
                }
            }
            return 0;
        }

        SummonEntryRecipe currentRecipe(@Nullable ResourceLocation recipeId) {
            return recipes.get(recipeIndex(recipeId));
        }
    }

    /**
     * Mutable accumulator used while grouping in rebuildEntries; the two-argument constructor
     * starts it with an empty list.
     */
    private record EntityEntryBuilder(
            ResourceLocation entityId,
            EntityType<?> entityType,
            List<SummonEntryRecipe> recipes) {
        EntityEntryBuilder(ResourceLocation entityId, EntityType<?> entityType) {
            this(entityId, entityType, new ArrayList<>());
        }
    }

    /**
     * Returns the committed selection: the id stored on the player's codex stack when that lookup
     * gives a non-null id, otherwise the menu's getNbtSelectedSummon value.
     */
    @Nullable
    private ResourceLocation currentNbtSelectedSummon() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            ResourceLocation selected = CodexSummonItem.getSelectedSummon(this.f_97732_.getCodexStack(player));
            if (selected != null) {
                return selected;
            }
        }
        return this.f_97732_.getNbtSelectedSummon();
    }

    @Nullable
    private SummonEntryRecipe getViewRecipe() {
        EntityEntry entry = getViewEntry();
        return entry == null ? null : entry.currentRecipe(this.viewSelectedSummon);
    }

    @Nullable
    private EntityEntry getViewEntry() {
        if (this.viewSelectedSummon == null) {
            return null;
        }
        for (EntityEntry entry : this.filteredEntries) {
            if (entry.hasRecipe(this.viewSelectedSummon)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Clicking an entity previews its committed recipe if it has one, otherwise its first recipe.
     */
    private void setViewEntry(EntityEntry entry) {
        ResourceLocation selected = currentNbtSelectedSummon();
        if (entry.hasRecipe(selected)) {
            this.viewSelectedSummon = selected;
        } else {
            this.viewSelectedSummon = entry.recipes().get(0).m_6423_();
        }
    }

    /**
     * Steps the previewed variant by delta, clamped to the recipe list. It returns false when
     * there is nothing to step or the clamp leaves the index unchanged, so callers can fall back
     * to other handling.
     */
    private boolean changeRecipeVariant(int delta) {
        EntityEntry entry = getViewEntry();
        if (entry == null || entry.recipes().size() <= 1) {
            return false;
        }

        int index = entry.recipeIndex(this.viewSelectedSummon);
        int next = Math.max(0, Math.min(entry.recipes().size() - 1, index + delta));
        if (next == index) {
            return false;
        }

        this.viewSelectedSummon = entry.recipes().get(next).m_6423_();
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double localX = mouseX - this.f_97735_;
        double localY = mouseY - this.f_97736_;
        if (button == 0) {
            for (int slot = 0; slot < VISIBLE_ENTRIES; slot++) {
                int index = this.scrollOffset + slot;
                if (index >= this.filteredEntries.size()) {
                    break;
                }
                int column = slot % ENTRY_COLUMNS;
                int row = slot / ENTRY_COLUMNS;
                int x = ENTRY_START_X + column * (ENTRY_BOX_SIZE + ENTRY_GAP);
                int y = ENTRY_START_Y + row * (ENTRY_BOX_SIZE + ENTRY_GAP);
                // Uses the same cell geometry as m_280003_, so a click lands on the cell that was
                // drawn there.
                if (localX >= x
                        && localX < x + ENTRY_BOX_SIZE
                        && localY >= y
                        && localY < y + ENTRY_BOX_SIZE) {
                    setViewEntry(this.filteredEntries.get(index));
                    return true;
                }
            }

            if (recipeIndexClicked(localX, localY)) {
                return true;
            }

            SummonEntryRecipe recipe = getViewRecipe();
            if (recipe != null
                    && localX >= BUTTON_X
                    && localX < BUTTON_X + BUTTON_BAR_WIDTH
                    && localY >= BUTTON_Y
                    && localY < BUTTON_Y + BUTTON_BAR_HEIGHT) {
                // Only sends the chosen recipe id to the server. The check mark and the label
                // change once currentNbtSelectedSummon reports the new id.
                PacketRegistry.CHANNEL.sendToServer(new SelectSummonC2SPacket(recipe.m_6423_()));
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Each arrow's hit box is 8 by 10 pixels from RECIPE_INDEX_Y at that arrow's X. An arrow only
     * reacts when renderRecipeIndex would draw it.
     */
    private boolean recipeIndexClicked(double localX, double localY) {
        EntityEntry entry = getViewEntry();
        if (entry == null || entry.recipes().size() <= 1
                || localY < RECIPE_INDEX_Y
                || localY >= RECIPE_INDEX_Y + RECIPE_ARROW_HEIGHT) {
            return false;
        }

        int index = entry.recipeIndex(this.viewSelectedSummon);
        if (index > 0
                && localX >= RECIPE_ARROW_LEFT_X
                && localX < RECIPE_ARROW_LEFT_X + RECIPE_ARROW_WIDTH) {
            return changeRecipeVariant(-1);
        }
        if (index < entry.recipes().size() - 1
                && localX >= RECIPE_ARROW_RIGHT_X
                && localX < RECIPE_ARROW_RIGHT_X + RECIPE_ARROW_WIDTH) {
            return changeRecipeVariant(1);
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keep the inventory key from closing the screen while typing in the search box.
        if (this.searchBox != null && this.searchBox.m_93696_()
                && Minecraft.m_91087_().f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Returns the largest scrollOffset, in entries: the hidden count rounded up to whole rows.
     * With 27 entries, 7 are hidden, which rounds up to 2 rows and gives 8; the last screen then
     * shows entries 8 to 26.
     */
    private int maxScrollOffset() {
        int hiddenEntries = this.filteredEntries.size() - VISIBLE_ENTRIES;
        if (hiddenEntries <= 0) {
            return 0;
        }
        int columns = ENTRY_COLUMNS;
        return ((hiddenEntries + columns - 1) / columns) * columns;
    }

    // Turns Han characters into lowercase pinyin without tone marks or whitespace.
    private static String normalizePinyin(String text) {
        String transliterated = HAN_TO_LATIN.transliterate(text).toLowerCase(Locale.ROOT);
        // NFD splits accented letters into a base letter plus combining marks, and removing the
        // marks drops the tone marks. Removing whitespace lets a query typed without syllable
        // spaces match.
        return Normalizer.normalize(transliterated, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("\\s+", "");
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double localX = mouseX - this.f_97735_;
        double localY = mouseY - this.f_97736_;
        if (localX >= RIGHT_PAGE_X
                && localX < PANEL_WIDTH
                && localY >= TITLE_Y
                && localY < BUTTON_Y + BUTTON_BAR_HEIGHT) {
            int direction = delta < 0.0D ? 1 : -1;
            if (changeRecipeVariant(direction)) {
                return true;
            }
        }

        if (this.filteredEntries.size() > VISIBLE_ENTRIES) {
            // A zero delta is passed to super instead of being consumed.
            int direction = delta < 0.0D ? 1 : delta > 0.0D ? -1 : 0;
            if (direction == 0) {
                return super.m_6050_(mouseX, mouseY, delta);
            }
            this.scrollOffset = Math.max(
                    0,
                    Math.min(maxScrollOffset(), this.scrollOffset + direction * ENTRY_COLUMNS));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }
}
