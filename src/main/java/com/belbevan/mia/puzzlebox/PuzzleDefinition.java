/*
 * Immutable record of one puzzle: id, answer item, hint translation key and required mod.
 */
package com.belbevan.mia.puzzlebox;

import net.minecraft.resources.ResourceLocation;

public record PuzzleDefinition(ResourceLocation id, ResourceLocation answer, String hintKey,
        String requiredMod) {
}
