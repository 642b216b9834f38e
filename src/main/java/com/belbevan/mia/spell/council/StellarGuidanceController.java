/*
 * Controller entity for a channeled spell that stays at its impact point. Its radius, precision,
 * ray count and seed are synced, and both sides rebuild the same rays (clipped against blocks and
 * cached) and orb pulses from StellarGuidanceGeometry. On each call after the windup, applyEffect
 * collects entities touched by the rays on round boundaries and by any orb landing that tick. It
 * then applies the spell components to each collected entity once.
 */
package com.belbevan.mia.spell.council;

import com.belbevan.mia.registry.EntityRegistry;
import com.belbevan.mia.util.MIATargeting;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.entities.sorcery.base.ChanneledSpellEntity;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stationary guidance field. After the windup its rays and the recurring orbs apply the spell to
 * what they touch; the rays and orbs are rebuilt from the synced seed on both sides.
 */
public final class StellarGuidanceController extends ChanneledSpellEntity {
    /**
     * Field radius, with a default of 4 until the server writes the cast's value.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.m_135353_(StellarGuidanceController.class, EntityDataSerializers.f_135029_);
    /**
     * Precision sets the orb round interval and also feeds pulse generation.
     */
    private static final EntityDataAccessor<Integer> DATA_PRECISION =
            SynchedEntityData.m_135353_(StellarGuidanceController.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_RAY_COUNT =
            SynchedEntityData.m_135353_(StellarGuidanceController.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(StellarGuidanceController.class, EntityDataSerializers.f_244073_);
    /**
     * The downward ground search from the renderer's start 8 above the field reaches its culling
     * floor 32 below.
     */
    private static final double GROUND_SEARCH_DEPTH = 40D;

    /**
     * Cache of the clipped rays for the inputs recorded in raysKey. Each side's instance of the
     * entity keeps its own.
     */
    private List<RaySegment> rays;
    private RayKey raysKey;

    public StellarGuidanceController(EntityType<? extends StellarGuidanceController> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Server constructor. It stores the synced inputs and places the field at the impact point;
     * nothing in this class moves it afterwards.
     */
    public StellarGuidanceController(Level level, LivingEntity caster, ISpellDefinition spell, Vec3 impact,
                                     float radius, int precision, int rayCount, long visualSeed) {
        super(EntityRegistry.STELLAR_GUIDANCE.get(), caster, spell, level);
        this.f_19794_ = true;
        this.f_19804_.m_135381_(DATA_RADIUS, radius);
        this.f_19804_.m_135381_(DATA_PRECISION, precision);
        this.f_19804_.m_135381_(DATA_RAY_COUNT, rayCount);
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, visualSeed);
        this.m_146884_(impact);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_RADIUS, 4F);
        this.f_19804_.m_135372_(DATA_PRECISION, 0);
        this.f_19804_.m_135372_(DATA_RAY_COUNT, 1);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, 0L);
    }

    /**
     * A rate of 1 leaves applyEffect to decide, tick by tick, when the rays and orbs hit.
     */
    @Override protected int getApplicationRate() { return 1; }

    /**
     * Rays hit once they are fully extended and then once per orb round; each orb hits at its
     * impact tick. A target is hit at most once per tick.
     */
    @Override
    protected void applyEffect(ItemStack stack, SpellRecipe recipe, LivingEntity caster, ServerLevel level) {
        int age = activeAge();
        // The active age is negative during the windup, so nothing hits before the windup ends.
        if (age < 0) return;
        // The interval must be positive, because it is used with % and / below.
        int interval = StellarGuidanceGeometry.orbRoundInterval(getPrecision());
        // Using a set means an entity touched by several rays and orbs in one tick is gathered
        // once, and the linked set keeps the order of discovery.
        Set<LivingEntity> targets = new LinkedHashSet<>();
        int rayAge = age - StellarGuidanceGeometry.RAY_EXTENSION_TICKS;
        // Example: with an extension of 10 ticks and an interval of 20, the rays hit at active
        // ages 10, 30, 50 and so on.
        if (rayAge >= 0 && rayAge % interval == 0) {
            double radius = StellarGuidanceGeometry.RAY_RADIUS;
            for (RaySegment ray : raySegments()) {
                // The same two-step test as the beam: the segment's box grown by the ray radius
                // finds candidates. Then the target's box grown by that radius must contain the
                // ray start or be crossed by the segment.
                for (LivingEntity target : candidates(level, caster, new AABB(ray.start(), ray.end()).m_82400_(radius))) {
                    AABB box = target.m_20191_().m_82400_(radius);
                    if (box.m_82390_(ray.start()) || box.m_82371_(ray.start(), ray.end()).isPresent()) targets.add(target);
                }
            }
        }
        // age / interval picks the round. With an interval of 20, active age 45 asks for the
        // pulses of round 2.
        for (StellarGuidanceGeometry.PulseDefinition pulse : StellarGuidanceGeometry.pulses(
                this.m_20182_(), getFieldRadius(), getPrecision(), getVisualSeed(), age / interval)) {
            // Only pulses whose impact tick equals this age can hit, so each orb hits on one tick
            // only.
            if (pulse.impactActiveTick() != age) continue;
            // Ground is searched straight down at the pulse's x and z, starting 8 above the field.
            GroundImpact ground = findGround(level, this, pulse.position().f_82479_,
                    pulse.position().f_82481_, this.m_20186_() + 8D);
            // An orb with no ground within the search depth hits nothing.
            if (ground == null) continue;
            Vec3 center = ground.location().m_82520_(0D, pulse.centerHeight(), 0D);
            // A zero-size box grown by the pulse radius is a cube whose half-width is that radius,
            // centred above the ground point.
            targets.addAll(candidates(level, caster, new AABB(center, center).m_82400_(pulse.radius())));
        }
        // The source records the caster and the hand the caster is using.
        SpellSource source = new SpellSource(caster, caster.m_7655_());
        SpellContext context = new SpellContext(level, recipe);
        for (LivingEntity target : targets) {
            SpellCaster.ApplyComponents(recipe, source, new SpellTarget(target), context);
        }
    }

    /**
     * Shared target filter: not the caster, alive, and, for a player caster, allowed by
     * MIATargeting.canAutoTarget.
     */
    private static List<LivingEntity> candidates(ServerLevel level, LivingEntity caster, AABB area) {
        return level.m_6443_(LivingEntity.class, area, e -> e != caster && e.m_6084_()
                && (!(caster instanceof Player player) || MIATargeting.canAutoTarget(player, e)));
    }

    /**
     * Ticks since the windup ended; this is negative before that.
     */
    public int activeAge() { return this.f_19797_ - StellarGuidanceGeometry.WINDUP_TICKS; }
    public float getFieldRadius() { return this.f_19804_.m_135370_(DATA_RADIUS); }
    public int getPrecision() { return this.f_19804_.m_135370_(DATA_PRECISION); }
    public long getVisualSeed() { return this.f_19804_.m_135370_(DATA_VISUAL_SEED); }

    /** Rebuilt only when the position or a synced input changes. */
    public List<RaySegment> raySegments() {
        // The key holds the position, radius, seed and ray count. Vec3 and record equality compare
        // by value, so when these inputs are unchanged the cached list is returned.
        RayKey key = new RayKey(this.m_20182_(), getFieldRadius(), getVisualSeed(),
                this.f_19804_.m_135370_(DATA_RAY_COUNT));
        if (rays != null && key.equals(raysKey)) return rays;
        List<RaySegment> segments = new ArrayList<>();
        for (StellarGuidanceGeometry.RayDefinition ray : StellarGuidanceGeometry.rays(
                key.origin(), key.radius(), key.seed(), key.count())) {
            // Unclipped end: the ray's origin plus its direction scaled by RAY_LENGTH.
            Vec3 end = ray.origin().m_82549_(ray.direction().m_82490_(StellarGuidanceGeometry.RAY_LENGTH));
            BlockHitResult hit = this.m_9236_().m_45547_(
                    new ClipContext(ray.origin(), end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // Only a BLOCK hit shortens the ray and records the block. Otherwise the ray keeps its
            // full length and a null block position.
            boolean blocked = hit.m_6662_() == HitResult.Type.BLOCK;
            segments.add(new RaySegment(ray.origin(), blocked ? hit.m_82450_() : end, ray.starScale(),
                    blocked ? hit.m_82425_() : null));
        }
        // The list is stored as an unmodifiable copy, so callers cannot change the cache.
        rays = List.copyOf(segments);
        raysKey = key;
        return rays;
    }

    /** The first surface straight below the start point, or null within the search depth. */
    @Nullable
    public static GroundImpact findGround(Level level, Entity entity, double x, double z, double startY) {
        // The search runs GROUND_SEARCH_DEPTH blocks down against collision shapes and ignores
        // fluids. Example: a startY of 72 searches down to 32.
        Vec3 start = new Vec3(x, startY, z);
        BlockHitResult hit = level.m_45547_(new ClipContext(start, start.m_82520_(0D, -GROUND_SEARCH_DEPTH, 0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // The exact hit point is returned, not the block position, so a pulse centre is measured
        // from the surface itself.
        return hit.m_6662_() == HitResult.Type.BLOCK ? new GroundImpact(hit.m_82450_()) : null;
    }

    /**
     * These empty overrides stop the base channeled entity's element particles.
     */
    @Override protected void spawnParticles() {}
    @Override protected void spawnAirParticles(SpellRecipe recipe) {}
    @Override protected void spawnEarthParticles(SpellRecipe recipe) {}
    @Override protected void spawnFireParticles(SpellRecipe recipe, boolean hellfire, boolean lightning) {}
    @Override protected void spawnWaterParticles(SpellRecipe recipe, boolean frost) {}
    @Override protected void spawnEnderParticles(SpellRecipe recipe, boolean blood) {}
    @Override protected void spawnArcaneParticles(SpellRecipe recipe) {}
    /**
     * Both return false, keeping the field out of crosshair picking and attacks.
     */
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }

    /**
     * blockPos is the block that cut the ray short, or null when the ray ran its full length.
     */
    public record RaySegment(Vec3 start, Vec3 end, float starScale, @Nullable BlockPos blockPos) {}

    public record GroundImpact(Vec3 location) {}

    /**
     * Cache key for raySegments. Record equality compares all four inputs.
     */
    private record RayKey(Vec3 origin, float radius, long seed, int count) {}
}
