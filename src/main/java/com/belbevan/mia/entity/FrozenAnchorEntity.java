/*
 * Frost counterpart of CalvariaContainmentEntity, with the same passenger, sizing and packet rules
 * but no caster. Each m_8119_ call where m_5776_ is false keeps the single LivingEntity passenger
 * only while it passes the m_213877_ and m_6084_ checks, shares this level and
 * FrostStatusService.isEffectivelyFrozen reports it frozen. While that holds,
 * PhysicalContainmentService.tickForcedDescent acts on both entities; otherwise the entity calls
 * m_146870_ on itself. prepareForPassenger stores the passenger's size for m_6972_, and the empty
 * tag methods keep nothing between loads.
 */
package com.belbevan.mia.entity;

import com.belbevan.mia.combat.FrostStatusService;
import com.belbevan.mia.combat.PhysicalContainmentService;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.network.NetworkHooks;

public final class FrozenAnchorEntity extends Entity {
	@Nullable
	private EntityDimensions passengerDimensions;

	public FrozenAnchorEntity(EntityType<? extends FrozenAnchorEntity> type, Level level) {
		super(type, level);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (this.m_9236_().m_5776_()) {
			return;
		}

		// m_7310_ admits a passenger only into an empty list, so index 0 is the only one.
		Entity passenger = this.m_20197_().isEmpty() ? null : this.m_20197_().get(0);
		if (passenger instanceof LivingEntity living
				&& !living.m_213877_()
				&& living.m_6084_()
				&& living.m_9236_() == this.m_9236_()
				&& FrostStatusService.isEffectivelyFrozen(living)) {
			PhysicalContainmentService.tickForcedDescent(this, living);
			return;
		}

		// Reached with no passenger, a non-living one, one in another level, or one no longer
		// frozen.
		this.m_146870_();
	}

	public void prepareForPassenger(LivingEntity passenger) {
		// Snapshot survives the passenger leaving; only another call here replaces it.
		this.passengerDimensions = passenger.m_6972_(passenger.m_20089_());
		this.m_6210_();
	}

	@Override
	protected void m_8097_() {
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
	}

	@Override
	protected boolean m_7310_(Entity passenger) {
		// One LivingEntity at a time.
		return this.m_20197_().isEmpty() && passenger instanceof LivingEntity;
	}

	@Override
	protected void m_20348_(Entity passenger) {
		super.m_20348_(passenger);
		// Recomputes size through m_6972_ after the passenger list changes; m_20351_ does the same
		// on the other change.
		this.m_6210_();
	}

	@Override
	protected void m_20351_(Entity passenger) {
		super.m_20351_(passenger);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Snapshot first, then the live passenger's size, then the superclass default.
		if (this.passengerDimensions != null) {
			return this.passengerDimensions;
		}

		Entity passenger = this.m_20197_().isEmpty() ? null : this.m_20197_().get(0);
		if (passenger instanceof LivingEntity living) {
			return living.m_6972_(living.m_20089_());
		}

		return super.m_6972_(pose);
	}

	@Override
	protected void m_19956_(Entity passenger, MoveFunction callback) {
		// No offset: the callback gets this entity's own three coordinates.
		callback.m_20372_(passenger, this.m_20185_(), this.m_20186_(), this.m_20189_());
	}

	@Override
	public boolean m_6087_() {
		return false;
	}

	@Override
	public boolean m_6097_() {
		return false;
	}

	@Override
	public boolean m_7313_(Entity entity) {
		return true;
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	public boolean isPushedByFluid(FluidType type) {
		// Fluid flow does not move it.
		return false;
	}

	@Override
	public boolean shouldRiderSit() {
		return false;
	}

	@Override
	public boolean m_142391_() {
		return false;
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
