/*
 * Maintains a timed acid pool entity set on the block surface beneath a target, and lets other
 * code ask which pool precision currently affects a living entity. spawnAtGround checks the ground
 * under the target and passes the result to spawnOrMerge, which either refreshes a nearby pool
 * from the same caster or creates a new one. Past the m_5776_() check, each tick counts the synced
 * lifetime down and, every QUERY_INTERVAL ticks, rebuilds the member UUID set and emits particles.
 * maxPrecisionFor reads those member sets, so its answer can trail by up to one refresh interval.
 */
package com.belbevan.mia.combat;

import com.belbevan.mia.registry.EntityRegistry;
import com.belbevan.mia.registry.ParticleRegistry;
import com.mna.api.particles.MAParticleType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public final class AcidAreaEntity extends Entity {
	/**
	 * Precision and remaining lifetime live in synced entity data rather than fields; both setters
	 * clamp before writing, so readers see precision in 1..MAX_PRECISION and lifetime of at least
	 * 0.
	 */
	private static final EntityDataAccessor<Integer> PRECISION =
			SynchedEntityData.m_135353_(AcidAreaEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> REMAINING_LIFETIME =
			SynchedEntityData.m_135353_(AcidAreaEntity.class, EntityDataSerializers.f_135028_);

	/**
	 * Used three ways: to grow the merge search box, as the bound on squared horizontal distance
	 * in closeTo, and as the vertical tolerance there.
	 */
	private static final double MERGE_RADIUS = 1.0;
	private static final double EFFECT_RADIUS = 1.5;
	private static final double EFFECT_MIN_Y = -2.0;
	private static final double EFFECT_MAX_Y = 1.0;
	/**
	 * The member search box reaches half a block past the feet band at each end;
	 * hasFeetInEffectRange then applies the exact band.
	 */
	private static final double MEMBER_SEARCH_MIN_Y = EFFECT_MIN_Y - 0.5;
	private static final double MEMBER_SEARCH_MAX_Y = EFFECT_MAX_Y + 0.5;
	private static final double MEMBER_LOOKUP_VERTICAL_PADDING = 2.5;
	/**
	 * Pools sit SURFACE_OFFSET above the block surface, and code that needs the surface back
	 * subtracts it again, so poolSurfaceY equals the surfaceY found at spawn.
	 */
	private static final double SURFACE_OFFSET = 0.01;
	private static final int QUERY_INTERVAL = 5;
	private static final int PARTICLE_COUNT = 8;
	private static final double PARTICLE_SPREAD = 0.65;
	private static final int BUBBLE_COUNT = 4;
	private static final double POOL_Y_OFFSET = 0.04;
	private static final double BUBBLE_Y_OFFSET = 0.08;
	private static final double MAX_PARTICLE_RISE = EFFECT_MAX_Y;

	/**
	 * UUIDs accepted on the last refresh; rebuilt from scratch every QUERY_INTERVAL ticks, emptied
	 * on merge, and read by maxPrecisionFor.
	 */
	private final Set<UUID> members = new HashSet<>();

	/**
	 * Null for a pool spawned without a caster; saved to NBT and used both to keep the caster out
	 * of members and to restrict merging to pools of the same caster.
	 */
	@Nullable
	private UUID caster;

	public AcidAreaEntity(EntityType<? extends AcidAreaEntity> type, Level level) {
		super(type, level);
		this.f_19794_ = true;
		this.m_20242_(true);
	}

	/**
	 * Does nothing unless target.m_20096_() holds and the block just under the target's box has a
	 * non-empty shape whose top lies within half a block of that box's f_82289_ value.
	 */
	public static void spawnAtGround(ServerLevel level, LivingEntity target, @Nullable LivingEntity caster, int precision,
			int lifetime) {
		if (!target.m_20096_()) return;

		// Probing SURFACE_OFFSET below the f_82289_ value picks the block beneath a height sitting
		// exactly on a block boundary, e.g. 64.0 - 0.01 floors into block y 63.
		BlockPos support = BlockPos.m_274561_(
				target.m_20185_(),
				target.m_20191_().f_82289_ - SURFACE_OFFSET,
				target.m_20189_()
		);
		BlockState state = level.m_8055_(support);
		VoxelShape shape = state.m_60812_(level, support);
		if (shape.m_83281_()) return;

		double surfaceY = support.m_123342_() + shape.m_83297_(Direction.Axis.Y);
		// Rejects when the gap exceeds 0.5 either way, e.g. surfaceY 64.0 against 64.6 returns
		// without spawning.
		if (Math.abs(surfaceY - target.m_20191_().f_82289_) > 0.5) return;

		spawnOrMerge(level, caster, support, surfaceY, precision, lifetime);
	}

	private static void spawnOrMerge(ServerLevel level, @Nullable LivingEntity caster, BlockPos anchor, double surfaceY,
			int precision, int lifetime) {
		// Clamped once so both the merge comparison and a new pool use the 1..MAX_PRECISION value.
		int clampedPrecision = AcidAreaService.clampPrecision(precision);
		AABB search = new AABB(anchor).m_82400_(MERGE_RADIUS);
		List<AcidAreaEntity> nearby = level.m_6443_(AcidAreaEntity.class, search,
				nearbyArea -> nearbyArea.sameCaster(caster) && nearbyArea.closeTo(anchor, surfaceY));
		// When several pools qualify, only the first one returned is refreshed; the rest keep
		// running unchanged.
		AcidAreaEntity existing = nearby.stream().findFirst().orElse(null);

		if (existing != null) {
			existing.m_6034_(anchor.m_123341_() + 0.5, surfaceY + SURFACE_OFFSET, anchor.m_123343_() + 0.5);
			// Merging never lowers precision or lifetime: a precision 3 pool with 40 ticks left,
			// hit by a precision 2, 100 tick spawn, becomes precision 3 with 100 ticks.
			existing.setPrecision(Math.max(existing.getPrecision(), clampedPrecision));
			existing.setRemainingLifetime(Math.max(existing.remainingLifetime(), lifetime));
			// With members cleared, maxPrecisionFor ignores this pool until its next refresh, even
			// for entities still standing in it.
			existing.members.clear();
			return;
		}

		AcidAreaEntity area = EntityRegistry.ACID_AREA.get().m_20615_(level);
		// Creation can yield null; the spawn is then dropped without effect.
		if (area == null) return;

		area.caster = caster == null ? null : caster.m_20148_();
		area.setPrecision(clampedPrecision);
		area.setRemainingLifetime(lifetime);
		// Pools are centred on the anchor block's column and raised SURFACE_OFFSET above its
		// surface, the same point closeTo measures later spawns against.
		area.m_6034_(anchor.m_123341_() + 0.5, surfaceY + SURFACE_OFFSET, anchor.m_123343_() + 0.5);
		level.m_7967_(area);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Nothing below runs when m_5776_() is true, so lifetime, membership and particles are
		// driven from the other side only, and the ServerLevel cast further down is reached only
		// past this check.
		if (this.m_9236_().m_5776_()) return;

		int remaining = this.remainingLifetime() - 1;
		this.setRemainingLifetime(remaining);
		// A pool created or loaded with lifetime 0 is discarded on its first tick: the decrement
		// gives -1, the setter stores 0, and the check fires.
		if (remaining <= 0) {
			this.m_146870_();
			return;
		}

		// The entity query and particle sends run only on ticks where f_19797_ is a multiple of
		// QUERY_INTERVAL, one tick in five.
		if (this.f_19797_ % QUERY_INTERVAL == 0) {
			this.refreshMembers();
			this.emitParticles((ServerLevel) this.m_9236_());
		}
	}

	private void refreshMembers() {
		this.members.clear();
		// The box is square, ±EFFECT_RADIUS on x and z, so its corners reach past that radius;
		// only height is refined afterwards.
		AABB range = new AABB(
				this.m_20185_() - EFFECT_RADIUS,
				this.m_20186_() + MEMBER_SEARCH_MIN_Y,
				this.m_20189_() - EFFECT_RADIUS,
				this.m_20185_() + EFFECT_RADIUS,
				this.m_20186_() + MEMBER_SEARCH_MAX_Y,
				this.m_20189_() + EFFECT_RADIUS
		);
		for (LivingEntity living : this.m_9236_().m_6443_(LivingEntity.class, range,
				candidate -> candidate.m_6084_() && !this.isCaster(candidate) && this.hasFeetInEffectRange(candidate))
		) {
			this.members.add(living.m_20148_());
		}
	}

	private boolean hasFeetInEffectRange(LivingEntity living) {
		double feetY = living.m_20191_().f_82289_;
		// With the pool at surface + SURFACE_OFFSET this recovers the surface; e.g. surface 64.0
		// accepts feetY from 62.0 to 65.0 inclusive.
		double poolSurfaceY = this.m_20186_() - SURFACE_OFFSET;
		return feetY >= poolSurfaceY + EFFECT_MIN_Y && feetY <= poolSurfaceY + EFFECT_MAX_Y;
	}

	private void emitParticles(ServerLevel level) {
		// Each of PARTICLE_COUNT tries picks a random point around the pool; tries whose ray
		// misses or lands too high are skipped, so fewer pool particles can appear.
		List<SurfaceSample> samples = new ArrayList<>(PARTICLE_COUNT);
		for (int i = 0; i < PARTICLE_COUNT; i++) {
			double x = this.m_20185_() + randomOffset(level, PARTICLE_SPREAD);
			double z = this.m_20189_() + randomOffset(level, PARTICLE_SPREAD);
			SurfaceSample sample = this.sampleSurface(level, x, z);
			if (sample == null) continue;

			samples.add(sample);
			this.sendParticle(level, AcidParticles.forPrecision(this.getPrecision()), sample, POOL_Y_OFFSET);
		}

		MAParticleType bubble = AcidParticles.forBubblePrecision(this.getPrecision());
		// Bubbles reuse the first successful samples, giving min(BUBBLE_COUNT, hits) of them; e.g.
		// 3 hits give 3 pool and 3 bubble particles.
		for (int i = 0; i < Math.min(BUBBLE_COUNT, samples.size()); i++) {
			this.sendParticle(level, bubble, samples.get(i), BUBBLE_Y_OFFSET);
		}
	}

	private static double randomOffset(ServerLevel level, double spread) {
		return level.m_213780_().m_188583_() * spread;
	}

	@Nullable
	private SurfaceSample sampleSurface(ServerLevel level, double x, double z) {
		double poolSurfaceY = this.m_20186_() - SURFACE_OFFSET;
		// The ray runs from 2 above to 2 below the pool surface against block colliders only,
		// ignoring fluids.
		double startY = poolSurfaceY + 2.0;
		double endY = poolSurfaceY - 2.0;
		BlockHitResult hit = level.m_45547_(new ClipContext(
				new Vec3(x, startY, z),
				new Vec3(x, endY, z),
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,
				this
		));
		if (hit.m_6662_() != HitResult.Type.BLOCK) return null;

		double surfaceY = hit.m_82450_().f_82480_;
		double maximumParticleY = poolSurfaceY + MAX_PARTICLE_RISE;
		// Hits more than MAX_PARTICLE_RISE above the pool are dropped; e.g. pool surface 64.0
		// rejects any hit above 65.0.
		if (surfaceY > maximumParticleY) return null;

		return new SurfaceSample(x, surfaceY, z);
	}

	private void sendParticle(ServerLevel level, MAParticleType particle, SurfaceSample sample, double yOffset) {
		// One particle with zero spread and speed, so its position comes entirely from the sample
		// and yOffset.
		level.m_8767_(
				particle,
				sample.x(),
				sample.y() + yOffset,
				sample.z(),
				1,
				0.0,
				0.0,
				0.0,
				0.0
		);
	}

	/**
	 * Returns 0 when no pool in the padded box lists the target, otherwise the highest precision
	 * among those that do.
	 */
	public static int maxPrecisionFor(LivingEntity target) {
		AABB search = target.m_20191_().m_82377_(EFFECT_RADIUS, MEMBER_LOOKUP_VERTICAL_PADDING, EFFECT_RADIUS);
		int precision = 0;
		// Only areas that listed the target as a member on their last refresh count.
		for (AcidAreaEntity area : target.m_9236_().m_6443_(AcidAreaEntity.class, search,
				candidate -> candidate.members.contains(target.m_20148_()))) {
			precision = Math.max(precision, area.getPrecision());
		}
		return precision;
	}

	private boolean sameCaster(@Nullable LivingEntity other) {
		// A null caster matches only a null other, so caster-less pools merge only with other
		// caster-less spawns.
		return this.caster == null ? other == null : other != null && this.caster.equals(other.m_20148_());
	}

	private boolean isCaster(LivingEntity living) {
		return this.caster != null && this.caster.equals(living.m_20148_());
	}

	private boolean closeTo(BlockPos anchor, double surfaceY) {
		double dx = this.m_20185_() - (anchor.m_123341_() + 0.5);
		double dz = this.m_20189_() - (anchor.m_123343_() + 0.5);
		// MERGE_RADIUS is compared with squared horizontal distance; at 1.0 this equals a 1 block
		// limit, e.g. offsets 0.6 and 0.6 give 0.72 and merge.
		return dx * dx + dz * dz <= MERGE_RADIUS
				&& Math.abs(this.m_20186_() - (surfaceY + SURFACE_OFFSET)) <= MERGE_RADIUS;
	}

	public int getPrecision() {
		return this.f_19804_.m_135370_(PRECISION);
	}

	private void setPrecision(int precision) {
		this.f_19804_.m_135381_(PRECISION, AcidAreaService.clampPrecision(precision));
	}

	private int remainingLifetime() {
		return this.f_19804_.m_135370_(REMAINING_LIFETIME);
	}

	private void setRemainingLifetime(int lifetime) {
		this.f_19804_.m_135381_(REMAINING_LIFETIME, Math.max(0, lifetime));
	}

	@Override
	protected void m_8097_() {
		// Precision 1 and 100 ticks hold until a spawn or NBT load overwrites them.
		this.f_19804_.m_135372_(PRECISION, 1);
		this.f_19804_.m_135372_(REMAINING_LIFETIME, 100);
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		// Caster stays null when the key is absent; precision and lifetime pass through the
		// clamping setters.
		if (tag.m_128403_("Caster")) this.caster = tag.m_128342_("Caster");
		this.setPrecision(tag.m_128451_("Precision"));
		this.setRemainingLifetime(tag.m_128451_("Lifetime"));
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		if (this.caster != null) tag.m_128362_("Caster", this.caster);
		tag.m_128405_("Precision", this.getPrecision());
		tag.m_128405_("Lifetime", this.remainingLifetime());
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		// Forge's spawning packet, so clients create the entity too.
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public boolean m_142391_() {
		return false;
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
	public boolean m_6094_() {
		return false;
	}

	private record SurfaceSample(double x, double y, double z) {
	}

	private static final class AcidParticles {
		private static MAParticleType forPrecision(int precision) {
			// Input is clamped first, so default is reached only for 5, and out-of-range precision
			// maps to the nearest end.
			return switch (AcidAreaService.clampPrecision(precision)) {
				case 1 -> wrap(ParticleRegistry.ACID_PRECISION_1.get());
				case 2 -> wrap(ParticleRegistry.ACID_PRECISION_2.get());
				case 3 -> wrap(ParticleRegistry.ACID_PRECISION_3.get());
				case 4 -> wrap(ParticleRegistry.ACID_PRECISION_4.get());
				default -> wrap(ParticleRegistry.ACID_PRECISION_5.get());
			};
		}

		private static MAParticleType forBubblePrecision(int precision) {
			return switch (AcidAreaService.clampPrecision(precision)) {
				case 1 -> wrap(ParticleRegistry.ACID_BUBBLE_PRECISION_1.get());
				case 2 -> wrap(ParticleRegistry.ACID_BUBBLE_PRECISION_2.get());
				case 3 -> wrap(ParticleRegistry.ACID_BUBBLE_PRECISION_3.get());
				case 4 -> wrap(ParticleRegistry.ACID_BUBBLE_PRECISION_4.get());
				default -> wrap(ParticleRegistry.ACID_BUBBLE_PRECISION_5.get());
			};
		}

		@SuppressWarnings({"rawtypes", "unchecked"})
		private static MAParticleType wrap(ParticleType<?> registeredType) {
			return new MAParticleType((ParticleType) registeredType);
		}
	}
}
