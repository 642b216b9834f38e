/*
 * Holds a recipe that ties a sword ingredient to four wisdom stages. Each stage lists ingredient
 * and materia payments, plus attribute modifiers to apply. find scans every loaded recipe of this
 * type and returns the first whose sword spec accepts a given stack. Callers can then pick a tier
 * with stage(wisdom). The container hooks are stubbed, so the recipe is never matched or crafted
 * through a container and is read as data instead.
 */
package com.belbevan.mia.recipe;

import com.aranaira.magichem.item.MateriaItem;
import com.belbevan.mia.registry.RecipeRegistry;
import com.belbevan.mia.vowblade.VowbladeData;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITag;

/**
 * Resonant Heart payment and Vowblade modifier schedule.
 */
public final class ResonantHeartRecipe implements Recipe<SimpleContainer> {
    private final ResourceLocation id;
    private final IngredientSpec sword;
    private final NonNullList<Stage> stages;

    public ResonantHeartRecipe(ResourceLocation id, IngredientSpec sword, NonNullList<Stage> stages) {
        this.id = id;
        this.sword = sword;
        this.stages = stages;
    }

    public IngredientSpec sword() { return sword; }
    public ItemStack previewSword() { return sword.preview(); }
    public List<ItemStack> previewSwords() { return sword.previews(); }
    public NonNullList<Stage> stages() { return stages; }
    /**
     * Linear scan that returns the first stage whose wisdom equals the argument, or null when none
     * does. JSON-loaded recipes hold wisdom 1 to 4 in order, so stage(0) or stage(5) gives null.
     */
    public Stage stage(int wisdom) { for (Stage stage : stages) if (stage.wisdom() == wisdom) return stage; return null; }

    public boolean matchesSword(ItemStack stack) { return sword.matches(stack); }

    /**
     * Returns the first recipe, in the recipe manager's iteration order, whose sword spec accepts
     * the stack, or null if none does. If two recipes accept the same sword, only one of them is
     * ever found.
     */
    public static ResonantHeartRecipe find(Level level, ItemStack stack) {
        for (ResonantHeartRecipe recipe : level.m_7465_().m_44013_(RecipeRegistry.RESONANT_HEART_TYPE.get())) {
            if (recipe.matchesSword(stack)) return recipe;
        }
        return null;
    }

    /**
     * Always false, so no container-based crafting path can fire this recipe; the result methods
     * below hand back empty stacks.
     */
    @Override public boolean m_5818_(SimpleContainer container, Level level) { return false; }
    @Override public ItemStack m_5874_(SimpleContainer container, RegistryAccess access) { return ItemStack.f_41583_; }
    @Override public boolean m_8004_(int width, int height) { return true; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return ItemStack.f_41583_; }
    @Override public boolean m_5598_() { return true; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeSerializer<?> m_7707_() { return RecipeRegistry.RESONANT_HEART_SERIALIZER.get(); }
    @Override public RecipeType<?> m_6671_() { return RecipeRegistry.RESONANT_HEART_TYPE.get(); }

    /**
     * Names either one item or an item tag by id. The count is carried for previews only: matches
     * checks identity, not stack size.
     */
    public record IngredientSpec(ResourceLocation id, boolean tag, int count) {
        public boolean matches(ItemStack stack) {
            if (stack.m_41619_()) return false;
            // Tests membership in the item tag with this id.
            if (tag) return stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, id));
            Item item = ForgeRegistries.ITEMS.getValue(id);
            return item != null && stack.m_150930_(item);
        }
        /**
         * First preview stack, or an empty stack when the tag is empty or the item is unknown.
         */
        public ItemStack preview() { return previews().stream().findFirst().orElse(ItemStack.f_41583_); }
        public List<ItemStack> previews() {
            if (tag) {
                ITag<Item> items = ForgeRegistries.ITEMS.tags().getTag(TagKey.m_203882_(Registries.f_256913_, id));
                // Air is filtered out, and each remaining item gets this spec's count; for
                // example, count 3 over a two-item tag gives two stacks of 3.
                return items.stream().filter(item -> item != Items.f_41852_)
                        .map(item -> new ItemStack(item, count)).toList();
            }
            Item item = ForgeRegistries.ITEMS.getValue(id);
            return item == null || item == Items.f_41852_ ? List.of() : List.of(new ItemStack(item, count));
        }
    }

    public record MateriaRequirement(ResourceLocation id, MateriaItem item, int count) {
        public ItemStack preview() { return new ItemStack(item, count); }
    }

    public record Stage(int wisdom, List<IngredientSpec> ingredients,
                        List<MateriaRequirement> materia, List<VowbladeData.ModifierSpec> attributes) {
        /**
         * List.copyOf makes each list unmodifiable and rejects null elements, so a stage cannot
         * change after it is built.
         */
        public Stage {
            ingredients = List.copyOf(ingredients);
            materia = List.copyOf(materia);
            attributes = List.copyOf(attributes);
        }
    }

    /**
     * Type marker for the registry; toString gives the recipe type id.
     */
    public static final class Type implements RecipeType<ResonantHeartRecipe> {
        @Override public String toString() { return "mia:resonant_heart"; }
    }
}
