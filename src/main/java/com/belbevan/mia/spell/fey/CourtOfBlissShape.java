/*
 * Defines the fey-only Court of Bliss toggle shape, with duration, radius, damage and magnitude
 * attributes. Targeting passes the player, recipe and hand to CourtOfBlissService.toggle. When
 * toggle reports true, the cast is marked cancelled and yields only NONE. Otherwise the player is
 * the sole target. Sources that are null or not player casters get NONE without reaching toggle.
 */
package com.belbevan.mia.spell.fey;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.spell.offfield.OffFieldCancellation;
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

import net.minecraft.world.level.Level;

/** Toggle shape. */
public final class CourtOfBlissShape extends Shape implements FeyIntrinsicDamageShape {

	public CourtOfBlissShape() {
		super(MnAIntegratedAdventures.id("textures/spell/shape/the_court_of_bliss.png"),
				new com.mna.api.spells.attributes.AttributeValuePair[] {
						new com.mna.api.spells.attributes.AttributeValuePair(Attribute.DURATION,
								180f, 60f, 600f, 10f, 3f),
						new com.mna.api.spells.attributes.AttributeValuePair(Attribute.RADIUS,
								8f, 4f, 16f, 1f, 20f),
						new com.mna.api.spells.attributes.AttributeValuePair(Attribute.DAMAGE,
								3f, 1f, 12f, 0.3f, 3f),
						new com.mna.api.spells.attributes.AttributeValuePair(Attribute.MAGNITUDE,
								1f, 1f, 2f, 1f, 20f)
				});
	}

	@Override
	public List<SpellTarget> Target(SpellSource source,
			Level level, IModifiedSpellPart<Shape> attributes,
			ISpellDefinition recipe) {
		// This check comes first, so toggle is only ever called with a player caster.
		if (source == null || !source.isPlayerCaster()) return List.of(SpellTarget.NONE);
		// Unlike Breath of the Planet, this has no server-side check, so toggle runs on whichever
		// side calls Target.
		if (CourtOfBlissService.toggle(source.getPlayer(), recipe, source.getHand())) {
			// The cancellation mark is set before NONE is returned, on the same path that toggle
			// reported true.
			OffFieldCancellation.markCancelled();
			return List.of(SpellTarget.NONE);
		}
		// Reached only when toggle returns false.
		return List.of(new SpellTarget(source.getPlayer()));
	}

	@Override public boolean spawnsTargetEntity() { return true; }

	@Override public IFaction getFactionRequirement() { return Factions.FEY; }

	@Override public boolean canBeOnRandomStaff() { return false; }

	@Override public float initialComplexity() { return 40f; }

	@Override public int requiredXPForRote() { return 500; }
}
