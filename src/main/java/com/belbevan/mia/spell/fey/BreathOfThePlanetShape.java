/*
 * Defines the fey-only Breath of the Planet shape, which has duration, damage and width attributes
 * and is channelled. A player caster gets back a target list holding only themselves, and on the
 * server a BreathChannelController is also spawned, which then produces the slashes. Non-player or
 * null sources get only NONE, and NPC casts follow the same path with their target hint ignored.
 * Channel time is the duration value converted to ticks.
 */
package com.belbevan.mia.spell.fey;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mna.api.faction.IFaction;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.factions.Factions;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Mobile wind-channel shape. */
public final class BreathOfThePlanetShape extends Shape implements FeyIntrinsicDamageShape {

	public BreathOfThePlanetShape() {
		super(MnAIntegratedAdventures.id("textures/spell/shape/breath_of_the_planet.png"),
				new com.mna.api.spells.attributes.AttributeValuePair[] {
						new com.mna.api.spells.attributes.AttributeValuePair(Attribute.DURATION,
								3f, 2f, 10f, 1f, 3f),
						new com.mna.api.spells.attributes.AttributeValuePair(Attribute.DAMAGE,
								3f, 1f, 12f, 0.3f, 3f),
						new com.mna.api.spells.attributes.AttributeValuePair(Attribute.WIDTH,
								3f, 2f, 6f, 1f, 20f)
				});
	}

	@Override
	public List<SpellTarget> Target(SpellSource source,
			Level level, IModifiedSpellPart<Shape> attributes,
			ISpellDefinition recipe) {
		// Because NPC targeting delegates here, NPC casts also end at this check unless the source
		// reports a player caster.
		if (source == null || !source.isPlayerCaster()) {
			return List.of(SpellTarget.NONE);
		}

		// Only the server spawns the channel entity that drives the slashes.
		if (level instanceof ServerLevel sl && source.getPlayer() instanceof ServerPlayer player) {
			sl.m_7967_(new BreathChannelController(sl, player, recipe, source.getHand()));
		}
		// The player is returned on both sides, but only the server spawns the controller.
		return List.of(new SpellTarget(source.getPlayer()));
	}

	@Override
	public List<SpellTarget> TargetNPCCast(SpellSource source,
			Level level, IModifiedSpellPart<Shape> attributes,
			ISpellDefinition recipe, SpellTarget targetHint) {
		return Target(source, level, attributes, recipe);
	}

	@Override public boolean spawnsTargetEntity() { return true; }

	@Override public boolean isChanneled() { return true; }

	@Override
	public int maxChannelTime(com.mna.api.spells.base.IModifiedSpellPart<Shape> shape) {
		// Duration is multiplied by 20 and rounded, with a floor of one tick: 3 gives 60 ticks,
		// and 0.01 rounds to 0 and becomes 1.
		return Math.max(1, Math.round(shape.getValue(Attribute.DURATION) * 20f));
	}

	@Override public IFaction getFactionRequirement() { return Factions.FEY; }

	@Override public boolean canBeOnRandomStaff() { return false; }

	@Override public float initialComplexity() { return 35f; }

	@Override public int requiredXPForRote() { return 500; }
}
