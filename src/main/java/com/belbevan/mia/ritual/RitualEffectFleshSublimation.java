/*
 * A ritual that installs a flesh organ, taken from the collected reagents, into the caster. The
 * organ is the first reagent that FleshOrgan.fromStack recognises. Starting is refused when the
 * caster already has that organ. On application the caster takes 30 surgery damage. If m_21224_ is
 * then true, one organ is dropped back instead of being installed. Otherwise the organ is
 * installed, the attributes are synced and a per-organ message is sent.
 */
package com.belbevan.mia.ritual;

import com.aranaira.magichem.data.MagiChemDamageTypes;
import com.belbevan.mia.flesh.FleshOrgan;
import com.belbevan.mia.flesh.FleshSublimationAttributes;
import com.belbevan.mia.flesh.FleshSublimationState;
import com.mna.api.rituals.IRitualContext;
import com.mna.api.rituals.RitualEffect;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class RitualEffectFleshSublimation extends RitualEffect {
	public RitualEffectFleshSublimation(ResourceLocation ritualName) {
		super(ritualName);
	}

	@Override
	public Component canRitualStart(IRitualContext context) {
		FleshOrgan organ = organFromContext(context);
		// A non-null component blocks the start, and null lets it proceed. No recognised organ
		// also counts as allowed here.
		if (organ != null && FleshSublimationState.has(context.getCaster(), organ)) {
			return Component.m_237119_();
		}
		return null;
	}

	@Override
	protected boolean applyRitualEffect(IRitualContext context) {
		Player player = context.getCaster();
		ItemStack organStack = organStackFromContext(context);
		FleshOrgan organ = FleshOrgan.fromStack(organStack);

		// Checked again because the caster's installed organs may have changed since the start
		// check.
		if (organ != null && !FleshSublimationState.has(player, organ)) {
			// The damage is applied before installing, so the follow-up check decides between
			// refund and installation.
			player.m_6469_(MagiChemDamageTypes.source(context.getLevel().m_9598_(), MagiChemDamageTypes.SURGERY), 30.0f);
			if (player.m_21224_()) {
				// Only a single item is dropped, however large the reagent stack was. It appears
				// one block above the caster, with m_32010_ set to 20.
				ItemStack returned = organStack.m_41777_();
				returned.m_41764_(1);
				ItemEntity itemEntity = new ItemEntity(context.getLevel(), player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), returned);
				itemEntity.m_32010_(20);
				context.getLevel().m_7967_(itemEntity);
				// Reports success so the ritual completes even though nothing was installed.
				return true;
			}
			FleshSublimationState.install(player, organ);
			FleshSublimationAttributes.sync(player);
			// The key is built from the organ id; for example, an id "heart" gives
			// "feedback.ritual.flesh_sublimation.heart.success".
			player.m_213846_(Component.m_237115_("feedback.ritual.flesh_sublimation." + organ.id() + ".success"));
			return true;
		}
		// Reached when no reagent is an organ or the organ is already installed.
		return false;
	}

	@Override
	public boolean spawnRitualParticles(IRitualContext context) {
		return true;
	}

	@Override
	protected int getApplicationTicks(IRitualContext context) {
		return 1;
	}

	private static FleshOrgan organFromContext(IRitualContext context) {
		return FleshOrgan.fromStack(organStackFromContext(context));
	}

	/**
	 * The first recognised organ wins, and later organ stacks are ignored. ItemStack.f_41583_ is
	 * returned when none match.
	 */
	private static ItemStack organStackFromContext(IRitualContext context) {
		for (ItemStack stack : context.getCollectedReagents()) {
			FleshOrgan organ = FleshOrgan.fromStack(stack);
			if (organ != null) {
				return stack;
			}
		}
		return ItemStack.f_41583_;
	}
}
