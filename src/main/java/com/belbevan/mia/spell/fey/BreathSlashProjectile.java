/*
 * A short-lived slash entity that moves along its velocity each tick and clips against block
 * colliders. It is discarded at the first block it meets or once its lifetime runs out. On the
 * server it resolves the caster through BreathCastService from its cast id, sweeps living entities
 * across its width along this tick's segment, and passes each one to applyHit in path order, at
 * most once per slash. On the client it emits trail particles instead. Width and roll are synced
 * data, and width also sizes the entity. Server-side removal releases the slash's count in the
 * service exactly once. The cast id, width and roll are saved to the tag.
 */
package com.belbevan.mia.spell.fey;

import com.belbevan.mia.registry.EntityRegistry;
import com.belbevan.mia.util.MIATargeting;
import com.mna.api.particles.MAParticleType;
import com.mna.api.particles.ParticleInit;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * One wind slash. On the server it sweeps its width along each tick's path and
 * hits every living target at most once; on the client it leaves a particle trail.
 */
public final class BreathSlashProjectile extends Entity {
	/**
	 * This is the velocity length, so each tick's segment is 4 long unless a block cuts it short.
	 */
	public static final double SPEED = 4.0;
	public static final int LIFETIME_TICKS = 12;
	public static final float HEIGHT = 0.5f;
	private static final EntityDataAccessor<Float> DATA_WIDTH = SynchedEntityData.m_135353_(
			BreathSlashProjectile.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> DATA_ROLL = SynchedEntityData.m_135353_(
			BreathSlashProjectile.class, EntityDataSerializers.f_135029_);
	/**
	 * Scoped to this slash only, so another slash of the same cast can still hit a target that
	 * this one has already hit.
	 */
	private final Set<UUID> hitTargets = new HashSet<>();
	private UUID castId;
	private boolean released;

	public BreathSlashProjectile(EntityType<? extends BreathSlashProjectile> type, Level level) {
		super(type, level);
		this.f_19794_ = true;
	}

	BreathSlashProjectile(ServerLevel level, Player caster, UUID castId,
			float width, Vec3 direction) {
		this(EntityRegistry.BREATH_SLASH.get(), level);
		this.castId = castId;
		// Width is clamped to between 2 and 64. Roll is a random float scaled by 60 and shifted by
		// -30.
		this.f_19804_.m_135381_(DATA_WIDTH, Mth.m_14036_(width, 2f, 64f));
		this.f_19804_.m_135381_(DATA_ROLL,
				level.f_46441_.m_188501_() * 60.0f - 30.0f);
		Vec3 normalized = direction.m_82541_();
		// The start point is one block ahead of the caster's m_146892_ point along the normalised
		// direction.
		Vec3 origin = caster.m_146892_().m_82549_(normalized.m_82490_(1.0));
		this.m_146884_(origin);
		this.m_20256_(normalized.m_82490_(SPEED));
		// 57.2957763671875 converts radians to degrees, and the atan2 results give yaw from x and
		// z and pitch from y and the horizontal length.
		this.m_146922_((float) (Mth.m_14136_(normalized.f_82479_,
				normalized.f_82481_) * 57.2957763671875));
		this.m_146926_((float) (Mth.m_14136_(normalized.f_82480_,
				normalized.m_165924_()) * 57.2957763671875));
		this.f_19859_ = this.m_146908_();
		this.f_19860_ = this.m_146909_();
	}

	@Override protected void m_8097_() {
		// These defaults hold only until the spawning constructor or a loaded tag overwrites them.
		this.f_19804_.m_135372_(DATA_WIDTH, 3.0f);
		this.f_19804_.m_135372_(DATA_ROLL, 0.0f);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// A squared speed below 0.001 means a speed under about 0.032, which counts as stalled.
		if (this.f_19797_ > LIFETIME_TICKS || this.m_20184_().m_82556_() < 1.0E-3) {
			this.m_146870_();
			return;
		}

		Vec3 start = this.m_20182_();
		Vec3 intendedEnd = start.m_82549_(this.m_20184_());
		BlockHitResult blockHit = this.m_9236_().m_45547_(new ClipContext(start, intendedEnd,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		boolean blocked = blockHit.m_6662_() == HitResult.Type.BLOCK;
		// When a block is hit, the segment ends at the hit point, so the entity sweep never
		// reaches past the wall.
		Vec3 end = blocked ? blockHit.m_82450_() : intendedEnd;

		if (!this.m_9236_().m_5776_()
				&& this.m_9236_() instanceof ServerLevel level) {
			this.hitEntities(level, start, end);
		} else if (this.m_9236_().m_5776_()) {
			this.spawnTrail(end, this.m_20184_().m_82541_());
		}

		// The entity moves only after hits are processed, so the sweep uses this tick's start
		// point. A blocked slash is discarded at the hit point.
		this.m_146884_(end);
		if (blocked) this.m_146870_();
	}

	private void hitEntities(ServerLevel level, Vec3 start, Vec3 end) {
		// A slash loaded without a cast id cannot resolve a caster, so it removes itself.
		if (this.castId == null) {
			this.m_146870_();
			return;
		}
		UUID casterId = BreathCastService.casterId(this.castId);
		Player caster = casterId == null ? null
				: level.m_7654_().m_6846_().m_11259_(casterId);
		// A dropped cast or an offline caster ends the slash. Its removal hook then calls
		// releaseSlash, which does nothing for a cast that is already gone.
		if (caster == null) {
			this.m_146870_();
			return;
		}

		double halfWidth = this.getSlashWidth() * 0.5;
		// This broad box is only a prefilter. With width 4 the half-width is 2, so the box grows
		// by 3 horizontally and by 1.5 vertically.
		AABB broad = new AABB(start, end).m_82377_(halfWidth + 1.0, 1.5, halfWidth + 1.0);
		Vec3 motion = end.m_82546_(start);
		// The floor avoids dividing by zero when start and end coincide.
		double lengthSquared = Math.max(1.0E-4, motion.m_82556_());
		// Targets this slash has already hit are skipped, and MIATargeting.canAutoTarget decides
		// which entities may be hit.
		level.m_6443_(LivingEntity.class, broad, target ->
				!this.hitTargets.contains(target.m_20148_())
				&& MIATargeting.canAutoTarget(caster, target)).stream()
				.filter(target -> target.m_20191_().m_82377_(halfWidth, 0.25, halfWidth)
						.m_82371_(start, end).isPresent())
				.sorted(Comparator
						.comparingDouble((LivingEntity target) -> Mth.m_14008_(
								target.m_20191_().m_82399_().m_82546_(start).m_82526_(motion)
								/ lengthSquared, 0.0, 1.0))
						.thenComparing((Function<LivingEntity, UUID>)
								Entity::m_20148_))
				.forEach(target -> {
					// The target is recorded before applyHit runs, so a hit the service rejects is
					// not retried by this slash.
					this.hitTargets.add(target.m_20148_());
					BreathCastService.applyHit(level, this, this.castId, target);
				});
	}

	public float getSlashWidth() {
		return this.f_19804_.m_135370_(DATA_WIDTH);
	}

	public float getRoll() { return this.f_19804_.m_135370_(DATA_ROLL); }

	private void spawnTrail(Vec3 center, Vec3 forward) {
		// A different reference vector is used when forward is nearly vertical, so the cross
		// product does not collapse to zero.
		Vec3 worldUp = Math.abs(forward.f_82480_) > 0.98
				? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
		Vec3 right = worldUp.m_82537_(forward).m_82541_();
		// Slashes 4 or more wide emit two particles on even ticks, and every other case emits one.
		int count = this.getSlashWidth() >= 4.0f && (this.f_19797_ & 1) == 0 ? 2 : 1;
		for (int i = 0; i < count; i++) {
			// The lateral offset is spread across 85% of the width, centred on the path.
			double lateral = (this.m_9236_().f_46441_.m_188500_() - 0.5)
					* this.getSlashWidth() * 0.85;
			Vec3 position = center.m_82549_(right.m_82490_(lateral)).m_82546_(forward.m_82490_(0.15));
			Vec3 velocity = forward.m_82490_(-0.045)
					.m_82549_(right.m_82490_((this.m_9236_().f_46441_.m_188500_() - 0.5) * 0.035))
					.m_82520_(0.0, (this.m_9236_().f_46441_.m_188500_() - 0.5) * 0.025, 0.0);
			int palette = this.m_9236_().f_46441_.m_188503_(3);
			int red = 255;
			int green = palette == 0 ? 175 : palette == 1 ? 205 : 235;
			int blue = palette == 0 ? 220 : palette == 1 ? 235 : 247;
			this.m_9236_().m_7106_(new MAParticleType((ParticleType) ParticleInit.AIR_VELOCITY.get())
					.setScale(0.07f + this.m_9236_().f_46441_.m_188501_() * 0.03f)
					.setMaxAge(6 + this.m_9236_().f_46441_.m_188503_(4))
					.setColor(red, green, blue),
					position.f_82479_, position.f_82480_, position.f_82481_,
					velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
		}
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return EntityDimensions.m_20395_(this.getSlashWidth(), HEIGHT);
	}

	@Override
	public void m_7350_(EntityDataAccessor<?> key) {
		// m_6972_ derives the size from the width, so a change to the width triggers m_6210_.
		if (DATA_WIDTH.equals(key)) this.m_6210_();
		super.m_7350_(key);
	}

	@Override public boolean m_6087_() { return false; }

	@Override public boolean m_6097_() { return false; }

	@Override public boolean m_7313_(Entity entity) { return true; }

	@Override
	public void m_142687_(Entity.RemovalReason reason) {
		// Only the server releases, and the released flag keeps it to a single call per slash.
		if (!this.released && this.castId != null && !this.m_9236_().m_5776_()) {
			this.released = true;
			BreathCastService.releaseSlash(this.castId);
		}
		super.m_142687_(reason);
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		if (this.castId != null) tag.m_128362_("CastId", this.castId);
		tag.m_128350_("Width", this.getSlashWidth());
		tag.m_128350_("Roll", this.getRoll());
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		// A tag without CastId loads a null id, and hitEntities then discards the slash.
		this.castId = tag.m_128403_("CastId") ? tag.m_128342_("CastId") : null;
		this.f_19804_.m_135381_(DATA_WIDTH, tag.m_128457_("Width"));
		this.f_19804_.m_135381_(DATA_ROLL, tag.m_128457_("Roll"));
	}

	@Override public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
