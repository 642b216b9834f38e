/*
 * Entity that carries at most one living passenger for a stored caster. prepareForPassenger
 * records the caster UUID and the passenger's size, and from then on m_6972_ reports that size as
 * this entity's own. On each m_8119_ call where m_9236_().m_5776_() is false, the passenger is
 * kept only while it is a LivingEntity in the same level and StarOfCalvariaService.isCaptured
 * holds for the caster. While that holds, PhysicalContainmentService.tickForcedDescent works on
 * both entities; once it fails, the entity calls m_146870_ on itself. Neither field goes through
 * the CompoundTag methods, so both exist only on the live object.
 */
package com.belbevan.mia.entity;

import com.belbevan.mia.combat.PhysicalContainmentService;
import com.belbevan.mia.combat.StarOfCalvariaService;

import java.util.UUID;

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

public final class CalvariaContainmentEntity extends Entity {
	@Nullable
	private EntityDimensions passengerDimensions;
	@Nullable
	private UUID casterId;

	public CalvariaContainmentEntity(EntityType<? extends CalvariaContainmentEntity> type, Level level) {
		super(type, level);
	}

	/**
	 * The size is kept after the passenger leaves, until a later call replaces it, so m_6972_
	 * keeps returning it.
	 */
	public void prepareForPassenger(UUID casterId, LivingEntity passenger) {
		this.casterId = casterId;
		this.passengerDimensions = passenger.m_6972_(passenger.m_20089_());
		this.m_6210_();
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (this.m_9236_().m_5776_()) {
			return;
		}

		// Only the first passenger is checked; m_7310_ admits one only when the list is empty.
		Entity passenger = this.m_20197_().isEmpty() ? null : this.m_20197_().get(0);
		if (passenger instanceof LivingEntity living
				&& this.casterId != null
				&& !living.m_213877_()
				&& living.m_6084_()
				&& living.m_9236_() == this.m_9236_()
				&& StarOfCalvariaService.isCaptured(this.casterId, living)) {
			PhysicalContainmentService.tickForcedDescent(this, living);
			return;
		}

		// Any failed check ends here, including no passenger and a null casterId, which is the
		// state before prepareForPassenger runs.
		this.m_146870_();
	}

	/**
	 * Left empty like both tag methods below, so neither field is written to or read from a tag.
	 */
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
		// Accepts only a LivingEntity and only while no passenger is present, which keeps the
		// single-passenger rule that the other methods rely on.
		return this.m_20197_().isEmpty() && passenger instanceof LivingEntity;
	}

	@Override
	protected void m_20348_(Entity passenger) {
		// m_6210_ runs after the superclass call so the size is recomputed from m_6972_ with the
		// updated passenger list.
		super.m_20348_(passenger);
		this.m_6210_();
	}

	@Override
	protected void m_20351_(Entity passenger) {
		super.m_20351_(passenger);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Order of choice: the stored snapshot, then the current passenger's size for its own
		// m_20089_ pose, then the superclass default for the given pose.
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
		// Hands the callback this entity's m_20185_, m_20186_ and m_20189_ values with no offset
		// added.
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
		// Forge's spawning packet is used because this is a modded entity type.
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
