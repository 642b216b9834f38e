/*
 * Carries recipe output NBT for MagiChem sublimation and exaltation handling. It parses an SNBT
 * string from a recipe's JSON output onto the output stack, and copies the output tag into and
 * back out of a network compound under one shared key. It finds recipes whose alchemy object or
 * result matches a given stack by exact item plus NBT. It also keeps a per-thread copy of an
 * output that must be captured before it is consumed; consuming clears it.
 */
package com.belbevan.mia.compat;

import com.aranaira.magichem.recipe.ExaltationRecipe;
import com.aranaira.magichem.recipe.SublimationRecipe;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Centralizes NBT propagation for supported MagiChem recipes.
 */
public final class MagiChemRecipeNbtSupport {
    /**
     * Both writeNetworkOutputNbt and readNetworkOutputNbt use this key, so they stay compatible
     * only while they share it.
     */
    private static final String NETWORK_OUTPUT_NBT_KEY = "miaOutputNbt";
    /**
     * Each thread sees only its own value, so a consume finds nothing unless a capture ran earlier
     * on the same thread.
     */
    private static final ThreadLocal<ItemStack> PENDING_RECIPE_OUTPUT = new ThreadLocal<>();

    private MagiChemRecipeNbtSupport() {
    }

    /**
     * Leaves output untouched when the object is null or has no "nbt" key. Otherwise it reads the
     * value as a string and parses it with TagParser. A parse failure is rethrown as
     * JsonSyntaxException so recipe loading reports it as a JSON error.
     */
    public static void applyJsonNbt(ItemStack output, @Nullable JsonObject serializedOutput) {
        if (output.m_41619_() || serializedOutput == null || !serializedOutput.has("nbt")) {
            return;
        }
        String snbt = GsonHelper.m_13906_(serializedOutput, "nbt");
        try {
            output.m_41751_(TagParser.m_129359_(snbt));
        } catch (CommandSyntaxException exception) {
            throw new JsonSyntaxException("Invalid MagiChem output NBT: " + exception.getMessage(), exception);
        }
    }

    public static void writeNetworkOutputNbt(CompoundTag compound, ItemStack output) {
        // When this check fails no key is written, and readNetworkOutputNbt then leaves the stack
        // as it was.
        if (output.m_41782_()) {
            // A copy of the tag is stored so later edits to the stack do not change the compound.
            compound.m_128365_(NETWORK_OUTPUT_NBT_KEY, output.m_41783_().m_6426_());
        }
    }

    public static void readNetworkOutputNbt(CompoundTag compound, ItemStack output) {
        // 10 is the compound tag type id
        if (output.m_41619_() || !compound.m_128425_(NETWORK_OUTPUT_NBT_KEY, 10)) {
            return;
        }
        // The stored tag is copied again before it is set, keeping the compound independent of the
        // stack.
        output.m_41751_(compound.m_128469_(NETWORK_OUTPUT_NBT_KEY).m_6426_());
    }

    /**
     * Matches the recipe's alchemy object against the input by exact item plus NBT.
     */
    @Nullable
    public static SublimationRecipe findMatchingSublimationRecipe(Level level, ItemStack input) {
        if (input == null || input.m_41619_()) {
            return null;
        }
        // The first recipe in the manager's iteration order wins, so a later duplicate with the
        // same alchemy object is never returned.
        for (SublimationRecipe recipe : level.m_7465_()
            .m_44013_(SublimationRecipe.Type.INSTANCE)) {
            if (ItemStack.m_150942_(recipe.getAlchemyObject(), input)) {
                return recipe;
            }
        }
        return null;
    }

    /**
     * Identifies the recipe by its output item plus NBT.
     */
    @Nullable
    public static ExaltationRecipe findMatchingExaltationRecipe(Level level, ItemStack output) {
        if (output == null || output.m_41619_()) {
            return null;
        }
        // As with sublimation, the first recipe whose result matches is returned and any later
        // duplicate is ignored.
        for (ExaltationRecipe recipe : level.m_7465_()
            .m_44013_(ExaltationRecipe.Type.INSTANCE)) {
            if (ItemStack.m_150942_(recipe.getResultItem(), output)) {
                return recipe;
            }
        }
        return null;
    }

    public static void capturePendingRecipeOutput(ItemStack output) {
        // A copy is stored so later changes to the caller's stack do not alter the captured
        // output.
        PENDING_RECIPE_OUTPUT.set(output.m_41777_());
    }

    @Nullable
    public static ItemStack consumePendingRecipeOutput() {
        ItemStack result = PENDING_RECIPE_OUTPUT.get();
        // Removing the value here makes a second consume on the same thread return null.
        PENDING_RECIPE_OUTPUT.remove();
        return result;
    }
}
