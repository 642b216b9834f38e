/*
 * Runs a channelled Breath cast on the server. The spell-casting constructor registers the cast
 * with BreathCastService and keeps its id. Each tick the entity moves to the caster's m_146892_
 * point before the base tick runs, and applyEffect spawns a slash on selected ticks and retains it
 * in the service. On removal it ends the channel once, which lets the service drop the cast after
 * its last slash goes. All particle hooks are empty.
 */
package com.belbevan.mia.spell.fey;

import com.belbevan.mia.registry.EntityRegistry;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.entities.sorcery.base.ChanneledSpellEntity;
import com.mna.spells.crafting.SpellRecipe;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Server-authoritative timer entity that follows the caster's eyes and, while
 * channelled, fires a slash every third tick of each 20-tick cycle
 * (phases 0, 3, 6, 9, 12, 15 and 18).
 */
public final class BreathChannelController extends ChanneledSpellEntity {
	/**
	 * Stays null when the entity is built through the registry constructor, and applyEffect then
	 * discards the entity.
	 */
	private UUID castId;
	private boolean ended;

	public BreathChannelController(EntityType<? extends BreathChannelController> type, Level level) {
		super(type, level);
		this.f_19794_ = true;
	}

	public BreathChannelController(ServerLevel level, ServerPlayer caster, ISpellDefinition spell,
			InteractionHand hand) {
		super(EntityRegistry.BREATH_CHANNEL.get(), caster, spell, level);
		this.f_19794_ = true;
		SpellRecipe resolved = this.getSpell();
		// The service snapshots the recipe resolved by the base class, and slashes read their hits
		// from that snapshot.
		this.castId = BreathCastService.begin(caster, resolved, hand);
		this.m_146884_(caster.m_146892_());
	}

	@Override protected int getApplicationRate() { return 1; }

	@Override
	protected void applyEffect(ItemStack stack, SpellRecipe recipe, LivingEntity caster, ServerLevel level) {
		// Non-player casters and entities without a cast id discard themselves instead of firing.
		if (!(caster instanceof ServerPlayer player) || this.castId == null) {
			this.m_146870_();
			return;
		}

		// Traced values: f_19797_ 1 gives index 0 and fires, 19 gives phase 18 and fires, 20 gives
		// phase 19 and is skipped, 21 wraps to phase 0 and fires. The gap from phase 18 to the
		// next phase 0 is therefore two ticks instead of three.
		int index = this.f_19797_ - 1;
		int phase = Math.floorMod(index, 20);
		if (index < 0 || phase > 18 || phase % 3 != 0) return;

		Vec3 direction = player.m_20154_().m_82541_();
		// Width is floored at 2 here, and the slash clamps it again to at most 64.
		float width = Math.max(2.0f, recipe.getShape().getValue(Attribute.WIDTH));
		BreathSlashProjectile slash = new BreathSlashProjectile(level, player, this.castId,
				width, direction);
		// Retained before spawning, so the count already includes the slash whenever its removal
		// releases it.
		BreathCastService.retainSlash(this.castId);
		level.m_7967_(slash);
	}

	@Override
	public void m_8119_() {
		LivingEntity caster = this.getCaster();
		// With no caster the entity keeps its last position.
		if (caster != null) this.m_146884_(caster.m_146892_());
		super.m_8119_();
	}

	@Override
	public void m_142687_(Entity.RemovalReason reason) {
		// The ended flag makes sure endChannel runs at most once, even if removal is reported
		// again.
		if (!this.ended && this.castId != null) {
			this.ended = true;
			BreathCastService.endChannel(this.castId);
		}
		super.m_142687_(reason);
	}

	@Override protected void spawnParticles() {}
	@Override protected void spawnAirParticles(SpellRecipe recipe) {}
	@Override protected void spawnEarthParticles(SpellRecipe recipe) {}
	@Override protected void spawnFireParticles(SpellRecipe recipe, boolean hellfire, boolean lightning) {}
	@Override protected void spawnWaterParticles(SpellRecipe recipe, boolean frost) {}
	@Override protected void spawnEnderParticles(SpellRecipe recipe, boolean blood) {}
	@Override protected void spawnArcaneParticles(SpellRecipe recipe) {}
	@Override public boolean m_6087_() { return false; }
	@Override public boolean m_6097_() { return false; }
	@Override public boolean m_7313_(Entity entity) { return true; }
}
