/*
 * Turns one resonant heart recipe into flat display entries, one per previewed sword per stage.
 * Each entry pairs the sword as it would be before that stage with the sword after it, adds the
 * matching magichem wisdom stone, and holds the stage's ingredient and materia previews. Swords
 * are simulated by copying the preview stack and writing vowblade data onto it. The owner and
 * blade UUIDs are derived from the recipe and sword ids, so a rebuild produces the same UUIDs.
 */
package com.belbevan.mia.interop.jei;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.recipe.ResonantHeartRecipe;
import com.belbevan.mia.vowblade.VowbladeData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The two lists are copied at construction; the item stacks are stored as given.
 */
public final class ResonantHeartJeiRecipe {
    private final ResourceLocation id;
    private final int wisdom;
    private final ItemStack inputSword;
    private final ItemStack outputSword;
    private final ItemStack wisdomStone;
    private final List<ItemStack> ingredients;
    private final List<ItemStack> materia;

    private ResonantHeartJeiRecipe(ResourceLocation id, int wisdom, ItemStack inputSword, ItemStack outputSword,
                                   ItemStack wisdomStone, List<ItemStack> ingredients, List<ItemStack> materia) {
        this.id = id;
        this.wisdom = wisdom;
        this.inputSword = inputSword;
        this.outputSword = outputSword;
        this.wisdomStone = wisdomStone;
        // List.copyOf detaches the fields from the caller's lists and rejects null elements.
        this.ingredients = List.copyOf(ingredients);
        this.materia = List.copyOf(materia);
    }

    public static List<ResonantHeartJeiRecipe> from(ResonantHeartRecipe recipe) {
        List<ResonantHeartJeiRecipe> result = new ArrayList<>();
        // Empty stacks and items without a registry key are skipped, because the entry id is built
        // from the sword's key.
        for (ItemStack sword : recipe.previewSwords()) {
            ResourceLocation swordId = ForgeRegistries.ITEMS.getKey(sword.m_41720_());
            if (sword.m_41619_() || swordId == null) {
                continue;
            }
            for (ResonantHeartRecipe.Stage stage : recipe.stages()) {
                int wisdom = stage.wisdom();
                // When the previous stage is null, or wisdom - 1 is below 1, simulatedSword
                // returns a plain copy. For example, the stage 1 entry shows a bare sword as input
                // and a level 1 vowblade as output.
                ResonantHeartRecipe.Stage previous = recipe.stage(wisdom - 1);
                // The id embeds the recipe namespace and path, the sword namespace and path, and
                // the stage, e.g. resonant_heart/mia/foo/minecraft/iron_sword/stage_2, so entries
                // for different recipes, swords or wisdom levels get different ids.
                result.add(new ResonantHeartJeiRecipe(
                        MnAIntegratedAdventures.id("resonant_heart/"
                                + recipe.m_6423_().m_135827_() + "/" + recipe.m_6423_().m_135815_()
                                + "/" + swordId.m_135827_() + "/" + swordId.m_135815_()
                                + "/stage_" + wisdom),
                        wisdom,
                        simulatedSword(recipe, sword, previous, wisdom - 1),
                        simulatedSword(recipe, sword, stage, wisdom),
                        wisdomStone(wisdom),
                        stage.ingredients().stream().map(ResonantHeartRecipe.IngredientSpec::preview).toList(),
                        stage.materia().stream().map(ResonantHeartRecipe.MateriaRequirement::preview).toList()));
            }
        }
        return result;
    }

    private static ItemStack simulatedSword(ResonantHeartRecipe recipe, ItemStack previewSword,
                                            ResonantHeartRecipe.Stage stage, int level) {
        // Works on a copy so the recipe's preview stack is left unchanged.
        ItemStack sword = previewSword.m_41777_();
        if (sword.m_41619_() || stage == null || level < 1) {
            return sword;
        }
        ResourceLocation swordId = ForgeRegistries.ITEMS.getKey(sword.m_41720_());
        // Seeding from the recipe id and sword id keeps the UUIDs stable across reloads, and the
        // different suffixes keep owner and blade apart.
        String identity = recipe.m_6423_() + ":" + swordId;
        UUID owner = UUID.nameUUIDFromBytes((identity + ":jei-owner").getBytes(StandardCharsets.UTF_8));
        UUID blade = UUID.nameUUIDFromBytes((identity + ":jei-blade").getBytes(StandardCharsets.UTF_8));
        VowbladeData.write(sword, owner, blade, level, stage.attributes());
        return sword;
    }

    private static ItemStack wisdomStone(int wisdom) {
        // Only wisdom 1 through 4 has a stone; any other value yields the empty stack, which the
        // category then leaves out.
        if (wisdom < 1 || wisdom > 4) {
            return ItemStack.f_41583_;
        }
        // Index 0 is never read because of the range check, which lets wisdom index the array
        // directly.
        String[] names = {"", "wisdom_stone_nigredo", "wisdom_stone_albedo", "wisdom_stone_citrinitas", "wisdom_stone_rubedo"};
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("magichem", names[wisdom]));
        // Gives the empty stack when magichem has not registered that item.
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    public ResourceLocation id() {
        return id;
    }

    public int wisdom() {
        return wisdom;
    }

    public ItemStack inputSword() {
        return inputSword;
    }

    public ItemStack outputSword() {
        return outputSword;
    }

    public ItemStack wisdomStone() {
        return wisdomStone;
    }

    public List<ItemStack> ingredients() {
        return ingredients;
    }

    public List<ItemStack> materia() {
        return materia;
    }
}
