/*
 * Holds one summonable entity entry: the entity type, the wisdom level it needs, how many are
 * summoned, and its ingredient stacks. Entries are looked up through the level's recipe manager,
 * either by id with find or as a complete ordered list with sorted. The container hooks never
 * match and return empty stacks, so the entry is never crafted.
 */
package com.belbevan.mia.recipe;

import com.belbevan.mia.registry.RecipeRegistry;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class SummonEntryRecipe implements Recipe<SimpleContainer> {
    private final ResourceLocation id;
    private final EntityType<?> entityType;
    private final int wisdom;
    private final int summonCount;
    private final NonNullList<ItemStack> ingredients;

    public SummonEntryRecipe(ResourceLocation id, EntityType<?> entityType, int wisdom, int summonCount, NonNullList<ItemStack> ingredients) {
        this.id = id;
        this.entityType = entityType;
        this.wisdom = wisdom;
        this.summonCount = summonCount;
        this.ingredients = ingredients;
    }

    public EntityType<?> getEntityType() { return entityType; }

    /**
     * Looks up the registry key of the stored type on each call.
     */
    public ResourceLocation getEntityId() { return ForgeRegistries.ENTITY_TYPES.getKey(entityType); }

    public Component getEntityName() { return entityType.m_20676_(); }

    public int getWisdom() { return wisdom; }

    public int getSummonCount() { return summonCount; }

    public NonNullList<ItemStack> getIngredientStacks() { return ingredients; }

    /**
     * Always false, so the recipe is never crafted through a container.
     */
    @Override public boolean m_5818_(SimpleContainer container, Level level) { return false; }

    @Override public ItemStack m_5874_(SimpleContainer container, RegistryAccess ra) { return ItemStack.f_41583_; }

    @Override public boolean m_8004_(int width, int height) { return true; }

    /**
     * Returns an air stack, which counts as empty.
     */
    @Override public ItemStack m_8043_(RegistryAccess ra) { return Items.f_41852_.m_7968_(); }

    @Override public boolean m_5598_() { return true; }

    @Override public ResourceLocation m_6423_() { return id; }

    @Override public RecipeSerializer<?> m_7707_() { return RecipeRegistry.SUMMON_ENTRY_SERIALIZER.get(); }

    @Override public RecipeType<?> m_6671_() { return RecipeRegistry.SUMMON_ENTRY_TYPE.get(); }

    /**
     * Returns null when no recipe has this id or when the recipe under it is of another class.
     */
    @Nullable public static SummonEntryRecipe find(Level level, ResourceLocation id) {
        return level.m_7465_().m_44043_(id)
                .filter(r -> r instanceof SummonEntryRecipe)
                .map(r -> (SummonEntryRecipe) r)
                .orElse(null);
    }

    /**
     * Orders by wisdom ascending, then by entity display name, then by recipe id, so entries with
     * equal names still sort deterministically. For example, wisdom-1 entries Zombie and Skeleton
     * list Skeleton first, and both come before any wisdom-2 entry.
     */
    public static List<SummonEntryRecipe> sorted(Level level) {
        return level.m_7465_()
                .m_44013_(RecipeRegistry.SUMMON_ENTRY_TYPE.get())
                .stream()
                .sorted(Comparator.comparingInt(SummonEntryRecipe::getWisdom)
                        .thenComparing(r -> r.getEntityName().getString())
                        .thenComparing(r -> r.m_6423_().toString()))
                .toList();
    }

    public static class Type implements RecipeType<SummonEntryRecipe> {
        @Override public String toString() { return "mia:summon_entry"; }
    }
}
