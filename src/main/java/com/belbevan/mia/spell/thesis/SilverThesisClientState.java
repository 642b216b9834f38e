/*
 * Holds the client's copy of the wisdom needed to unlock each managed silver shape, along with the
 * player's own wisdom level, and answers unlock checks from them.
 */
package com.belbevan.mia.spell.thesis;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class SilverThesisClientState
{
	private static volatile Map<ResourceLocation, Integer> WISDOM_BY_SHAPE = Map.of();
	private static volatile int playerWisdom;

	private SilverThesisClientState()
	{
	}

	public static void update(Map<ResourceLocation, Integer> definitions, int wisdom)
	{
		WISDOM_BY_SHAPE = Map.copyOf(definitions);
		playerWisdom = wisdom;
	}

	public static int requiredWisdom(ResourceLocation shape)
	{
		// Shapes missing from the map give -1, which hasWisdom always rejects.
		return WISDOM_BY_SHAPE.getOrDefault(shape, -1);
	}

	public static boolean hasWisdom(int required)
	{
		return required >= 0 && playerWisdom >= required;
	}
}
