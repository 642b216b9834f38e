/*
 * Names a court for a position. The two dimension keys checked first return fixed names. Otherwise
 * the result is the first PRIORITY entry whose court tag contains the biome, with plains as the
 * fallback.
 */
package com.belbevan.mia.spell.fey;

import com.belbevan.mia.MnAIntegratedAdventures;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/** Ordered data-tag classifier; datapacks may opt additional biomes into any court tag. */
public final class CourtBiomeClassifier {

	/**
	 * Order decides ties: a biome tagged both caves and forests is classified as caves.
	 */
	private static final List<String> PRIORITY = List.of(
			"ominous", "caves", "depths", "swamps", "cold",
			"mountains", "forests", "wastes", "plains");

	private CourtBiomeClassifier() {}

	public static String classify(Level level, BlockPos pos) {
		if (level.m_46472_() == Level.f_46430_) return "end"; // THE_END
		if (level.m_46472_() == Level.f_46429_) return "hells"; // THE_NETHER
		Holder<Biome> biome = level.m_204166_(pos);
		for (String key : PRIORITY) {
			if (biome.m_203656_(TagKey.m_203882_(Registries.f_256952_,
					MnAIntegratedAdventures.id("court/" + key)))) {
				return key;
			}
		}
		// Plains is also the last tag checked, so an untagged biome and a plains-tagged one give
		// the same result.
		return "plains";
	}
}
