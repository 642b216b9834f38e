/*
 * Tracks channeled Blazing Waltz casts on the server and the flame vortices each cast spawns,
 * using three static maps: casts by id, live vortices by entity id, and per-vortex sets of target
 * ids to pull. A cast is opened by begin and grows through trySpawn while channeling. It stops
 * growing at endChannel and is dropped once its channel has ended and its last vortex has reported
 * through vortexEnded; abort and cleanupOwner tear casts down early. At the start of each server
 * level tick the code rebuilds which vortex pulls which target, and applySuction then moves those
 * targets.
 */
package com.belbevan.mia.spell.demon;

import com.belbevan.mia.config.MIACommonConfig;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlazingWaltzService {
    public static final int SPAWN_INTERVAL_TICKS = 20;
    public static final int PULSE_INTERVAL_TICKS = 5;
    public static final int SPAWN_CANDIDATES = 12;

    private static final int SURFACE_SEARCH_BLOCKS = 2;

    /**
     * Keyed by cast id; insertion order gives a fixed iteration order in activeCount and
     * cleanupOwner.
     */
    private static final Map<UUID, CastState> CASTS = new LinkedHashMap<>();
    /**
     * Each vortex added by trySpawn stays here until vortexEnded, abort, cleanupOwner or server
     * stop removes it.
     */
    private static final Map<UUID, BlazingFlameVortexEntity> VORTICES = new LinkedHashMap<>();
    /**
     * Vortex id to the target ids only that vortex may pull; rewritten for a level at the start of
     * each of its ticks.
     */
    private static final Map<UUID, Set<UUID>> SUCTION_TARGETS = new HashMap<>();

    private BlazingWaltzService() {}

    /**
     * Returns null and creates nothing when the recipe is absent or not shaped as Blazing Waltz.
     * Otherwise it runs normalizeInfernalRecipe first, so the saved tag holds any hellfire
     * adjustment, and stores the tag with a seed drawn from the level's random source; the cast
     * starts channeling with no vortices.
     */
    static UUID begin(ServerLevel caster_level, ServerPlayer caster, ISpellDefinition recipe, InteractionHand hand) {
        if (recipe == null || !BlazingWaltzShape.isBlazingSpell(recipe)) return null;
        BlazingWaltzShape.normalizeInfernalRecipe(recipe);

        CompoundTag payload = new CompoundTag();
        recipe.writeToNBT(payload);
        UUID castId = UUID.randomUUID();

        CastState state = new CastState(
                castId,
                caster.m_20148_(),
                caster_level.m_46472_(),
                hand,
                payload,
                caster_level.f_46441_.m_188505_()
        );
        CASTS.put(castId, state);
        return castId;
    }

    /**
     * Spawns at most one vortex per call. It does nothing for an unknown or finished cast, a
     * player failing validOwner, a caster already at the configured cap of live vortices, an
     * unreadable recipe, or when no placement fits.
     */
    static void trySpawn(UUID cast, ServerPlayer caster) {
        CastState state = CASTS.get(cast);
        if (state == null || !state.channeling || !validOwner(state, caster)) return;

        int cap = MIACommonConfig.BLAZING_WALTZ_ACTIVE_CAP_PER_CASTER.get();
        if (activeCount(caster.m_20148_()) >= cap) return;

        SpellRecipe recipe = state.recipe();
        if (recipe == null || !recipe.isValid()) return;

        // Radius and height are floored at 1 and the search width at 4, so low attribute values
        // never give a zero-sized body or a tiny search square.
        float radius = Math.max(1.0F, recipe.getShape().getValue(Attribute.RADIUS));
        float height = Math.max(1.0F, recipe.getShape().getValue(Attribute.HEIGHT));
        // The post-increment means the placement seed uses the count before this attempt and the
        // vortex seed the count after it: on the first call placement gets randomSeed + 0 and the
        // vortex gets randomSeed XOR the constant times 1. The counter rises even when placement
        // fails, so retries sample other spots.
        Placement placement = findPlacement(
                caster.m_284548_(),
                caster,
                Math.max(4.0D, recipe.getShape().getValue(Attribute.WIDTH)),
                radius,
                height,
                state.randomSeed + state.spawnAttempts++
        );
        if (placement == null) return;

        BlazingFlameVortexEntity vortex = new BlazingFlameVortexEntity(
                caster.m_284548_(),
                caster,
                state.castId,
                state.payload,
                state.hand,
                radius,
                height,
                state.randomSeed ^ (state.spawnAttempts * 0x9E3779B97F4A7C15L),
                placement.position()
        );
        // An entity the level does not accept is never tracked, so it never counts toward the cap.
        if (!caster.m_284548_().m_7967_(vortex)) return;

        state.vortexIds.add(vortex.m_20148_());
        VORTICES.put(vortex.m_20148_(), vortex);
    }

    /**
     * The state is kept while vortices remain so vortexEnded can still find it and remove it after
     * the last one.
     */
    static void endChannel(UUID cast) {
        CastState state = CASTS.get(cast);
        if (state == null) return;
        state.channeling = false;
        if (state.vortexIds.isEmpty()) CASTS.remove(cast);
    }

    /**
     * Removes the cast at once and discards every vortex still tracked for it, whether or not the
     * channel had ended.
     */
    static void abort(UUID cast) {
        CastState state = CASTS.remove(cast);
        if (state == null) return;
        // Loops over a copy so the live set may change while vortices are discarded.
        for (UUID id : List.copyOf(state.vortexIds)) {
            BlazingFlameVortexEntity vortex = VORTICES.remove(id);
            if (vortex != null && !vortex.m_213877_()) vortex.m_146870_();
        }
        state.vortexIds.clear();
    }

    /**
     * Unknown ids make this a no-op apart from the map removals. The cast is dropped only when its
     * channel has ended and this was its last vortex.
     */
    static void vortexEnded(UUID cast, UUID vortex) {
        VORTICES.remove(vortex);
        SUCTION_TARGETS.remove(vortex);
        CastState state = CASTS.get(cast);
        if (state == null) return;
        state.vortexIds.remove(vortex);
        if (!state.channeling && state.vortexIds.isEmpty()) CASTS.remove(cast);
    }

    /**
     * Counts live vortices across all of the owner's casts. Along the way it prunes any id whose
     * vortex is gone from VORTICES or flagged by m_213877_, so stale ids neither count toward the
     * cap nor keep a finished cast's set non-empty.
     */
    private static int activeCount(UUID caster) {
        int total = 0;
        for (CastState state : CASTS.values()) {
            if (!state.ownerId.equals(caster)) continue;
            Iterator<UUID> iterator = state.vortexIds.iterator();
            while (iterator.hasNext()) {
                BlazingFlameVortexEntity vortex = VORTICES.get(iterator.next());
                if (vortex == null || vortex.m_213877_()) iterator.remove();
                else total++;
            }
        }
        return total;
    }

    /**
     * The player must match the cast's stored owner id and dimension, pass m_6084_ and fail
     * m_5833_; after leaving the cast's dimension a player can add no more vortices.
     */
    private static boolean validOwner(CastState state, ServerPlayer caster) {
        return caster.m_6084_()
                && !caster.m_5833_()
                && caster.m_9236_().m_46472_().equals(state.dimension)
                && caster.m_20148_().equals(state.ownerId);
    }

    /**
     * Tries SPAWN_CANDIDATES random columns within width blocks of the caster on each axis, each
     * at the five heights from two below to two above the caster's floored Y, so up to 60 samples.
     * A sample counts only if it is loaded, inside the world border and has a surface, and if the
     * body placed there fits the border and collides with nothing. The lowest score wins.
     */
    private static Placement findPlacement(ServerLevel level, ServerPlayer caster, double width,
                                           double radius, double height, long seed) {
        Placement best = null;
        double bestScore = Double.MAX_VALUE;
        for (int i = 0; i < SPAWN_CANDIDATES; i++) {
            long candidateSeed = seed + i * 0xD1B54A32D192ED03L;
            // unit returns a value in [0, 1), so the offset lies in [-width, width); Z reuses the
            // same seed shifted right by 17 bits.
            double x = caster.m_20185_() + ((unit(candidateSeed) * 2.0D) - 1.0D) * width;
            double z = caster.m_20189_() + ((unit(candidateSeed >>> 17) * 2.0D) - 1.0D) * width;
            int baseY = Mth.m_14107_(caster.m_20186_());
            for (int dy = -SURFACE_SEARCH_BLOCKS; dy <= SURFACE_SEARCH_BLOCKS; dy++) {
                BlockPos sample = BlockPos.m_274561_(x, baseY + dy, z);
                if (!level.m_46805_(sample) || !level.m_6857_().m_61937_(sample)) continue;
                Double surface = surfaceAt(level, sample);
                if (surface == null) continue;

                AABB body = bodyBox(x, surface, z, radius, height);
                if (!level.m_6857_().m_61935_(body) || !level.m_45756_(null, body)) continue;

                double callerDistance = caster.m_20275_(x, surface, z);
                // Score is the squared distance to the caster plus 2.5% of the squared distance to
                // the current best. A sample 3 blocks from the caster and 4 from the best so far
                // scores 9 + 16 × 0.025 = 9.4. The first accepted sample has no separation term.
                double separation = best == null ? 0.0D : best.position().m_82531_(x, surface, z) * 0.025D;
                double score = callerDistance + separation;
                if (score < bestScore) {
                    bestScore = score;
                    best = new Placement(new Vec3(x, surface, z));
                }
            }
        }
        // When no sample fits, the caster's exact position is tried with the same body checks; if
        // that fails too, trySpawn gets null and skips this attempt.
        if (best == null) {
            double x = caster.m_20185_();
            double y = caster.m_20186_();
            double z = caster.m_20189_();
            AABB body = bodyBox(x, y, z, radius, height);
            if (level.m_6857_().m_61935_(body) && level.m_45756_(null, body)) {
                best = new Placement(new Vec3(x, y, z));
            }
        }
        return best;
    }

    /**
     * Returns the Y a vortex stands at, or null. A fluid in the sample block comes first (block Y
     * plus fluid height), then a fluid in the block below. Otherwise it uses the top of the shape
     * of the block below, so a full block at y=63 gives 64.0 and a shape whose top is at 0.5 gives
     * 63.5. An empty shape below means no surface.
     */
    private static Double surfaceAt(ServerLevel level, BlockPos sample) {
        FluidState fluid = level.m_6425_(sample);
        if (!fluid.m_76178_()) return (double) sample.m_123342_() + fluid.m_76155_(level, sample);

        BlockPos fluidPos = sample.m_7495_();
        FluidState belowFluid = level.m_6425_(fluidPos);
        if (!belowFluid.m_76178_()) return (double) fluidPos.m_123342_() + belowFluid.m_76155_(level, fluidPos);

        BlockPos supportPos = sample.m_7495_();
        BlockState state = level.m_8055_(supportPos);
        VoxelShape shape = state.m_60812_(level, supportPos);
        if (shape.m_83281_()) return null;
        double top = shape.m_83297_(Direction.Axis.Y);
        return supportPos.m_123342_() + top;
    }

    /**
     * Runs the loaded, border, surface and collision checks of findPlacement for one sample, but
     * passes the vortex itself to the collision test and skips the border check on the body.
     */
    static Double surfaceForMovement(ServerLevel level, BlockPos sample, double x, double z,
                                     double radius, double height, BlazingFlameVortexEntity vortex) {
        if (!level.m_46805_(sample) || !level.m_6857_().m_61937_(sample)) return null;
        Double surface = surfaceAt(level, sample);
        if (surface == null) return null;
        AABB body = bodyBox(x, surface, z, radius, height);
        return level.m_45756_(vortex, body) ? surface : null;
    }

    /**
     * Spans radius on each horizontal side of (x, z) and rises height from y, so radius 1.5 and
     * height 5 give a 3 by 5 by 3 box.
     */
    private static AABB bodyBox(double x, double y, double z, double radius, double height) {
        return new AABB(x - radius, y, z - radius, x + radius, y + height, z + radius);
    }

    /**
     * Mixes the seed's 64 bits with xor-shifts and multiplications so nearby seeds give unrelated
     * results, then keeps the top 53 bits and scales by 2^-53 into [0, 1).
     */
    private static double unit(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= value >>> 33;
        return (value >>> 11) * 0x1.0p-53D;
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Only the START phase on server levels, so assignments are in place before that level's
        // tick runs.
        if (event.phase != TickEvent.Phase.START || !(event.level instanceof ServerLevel level)) return;
        rebuildSuctionAssignments(level);
    }

    /**
     * Only vortices in this level are reset. It first collects, for each living entity in any
     * vortex's suction bounds that the vortex can target and see, every vortex able to pull it; a
     * vortex whose owner lookup returns null adds nothing. Each target then goes to exactly one
     * vortex, chosen among those with the fewest assignments so far, with ties broken by the
     * level's random source. With vortices A and B both reaching two targets, the first goes to A
     * or B at random and the second to the other, which still has zero.
     */
    private static void rebuildSuctionAssignments(ServerLevel level) {
        List<BlazingFlameVortexEntity> vortices = VORTICES.values().stream()
                .filter(vortex -> !vortex.m_213877_() && vortex.m_9236_() == level)
                .toList();
        for (BlazingFlameVortexEntity vortex : vortices) SUCTION_TARGETS.remove(vortex.m_20148_());

        Map<UUID, List<BlazingFlameVortexEntity>> candidates = new HashMap<>();
        for (BlazingFlameVortexEntity vortex : vortices) {
            ServerPlayer caster = vortex.owner(level);
            if (caster == null) continue;
            for (LivingEntity target : level.m_6443_(LivingEntity.class, vortex.suctionBounds(),
                    candidate -> vortex.canTarget(caster, candidate) && vortex.hasLineOfSightTo(candidate))) {
                candidates.computeIfAbsent(target.m_20148_(), ignored -> new ArrayList<>()).add(vortex);
            }
        }

        Map<UUID, Integer> assignedCounts = new HashMap<>();
        // Targets come in HashMap order, so which target is assigned first is not fixed.
        for (Map.Entry<UUID, List<BlazingFlameVortexEntity>> entry : candidates.entrySet()) {
            List<BlazingFlameVortexEntity> possible = entry.getValue();
            int minimum = possible.stream()
                    .mapToInt(vortex -> assignedCounts.getOrDefault(vortex.m_20148_(), 0))
                    .min()
                    .orElse(0);
            possible = possible.stream()
                    .filter(vortex -> assignedCounts.getOrDefault(vortex.m_20148_(), 0) == minimum)
                    .toList();

            BlazingFlameVortexEntity selected = possible.get(level.f_46441_.m_188503_(possible.size()));
            SUCTION_TARGETS.computeIfAbsent(selected.m_20148_(), ignored -> new HashSet<>()).add(entry.getKey());
            assignedCounts.merge(selected.m_20148_(), 1, Integer::sum);
        }
    }

    /**
     * Does nothing for a vortex with no assigned targets, outside a server level, or whose owner
     * lookup fails. Targets are checked again with the same conditions because the assignment was
     * made at tick start.
     */
    static void applySuction(BlazingFlameVortexEntity vortex) {
        Set<UUID> assigned = SUCTION_TARGETS.getOrDefault(vortex.m_20148_(), Set.of());
        if (assigned.isEmpty() || !(vortex.m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer caster = vortex.owner(level);
        if (caster == null) return;

        // Pull per target weakens as a vortex holds more targets: 5 targets give 0.05 / 2.0 =
        // 0.025, and from 27 targets on the 0.008 floor applies.
        double strength = Math.max(0.008D, 0.05D / (1.0D + assigned.size() * 0.2D));
        for (LivingEntity target : level.m_6443_(LivingEntity.class, vortex.suctionBounds(),
                entity -> assigned.contains(entity.m_20148_())
                        && vortex.canTarget(caster, entity)
                        && vortex.hasLineOfSightTo(entity))) {
            // The attribute, clamped to [0, 1], scales the pull down: 0.5 halves it and 1 cancels
            // it.
            double resistance = Mth.m_14008_(target.m_21133_(Attributes.f_22278_), 0.0D, 1.0D);
            double scale = strength * (1.0D - resistance);
            Vec3 delta = vortex.suctionPoint().m_82546_(target.m_20182_());
            // Direction is normalised by the horizontal distance, floored at 0.25 so a target
            // standing at the suction point causes no division by near zero.
            double distance = Math.max(0.25D, delta.m_165924_());
            double x = Mth.m_14008_((delta.f_82479_ / distance) * scale, -0.12D, 0.12D);
            double z = Mth.m_14008_((delta.f_82481_ / distance) * scale, -0.12D, 0.12D);
            // Vertical pull grows with the height difference but caps at 0.035, reached at 1.75
            // blocks: a target 3 blocks below gets 0.06, clamped to 0.035, before resistance.
            double y = Mth.m_14008_(delta.f_82480_ * 0.02D, -0.035D, 0.035D) * (1.0D - resistance);
            target.m_5997_(x, y, z);
            target.f_19864_ = true;
        }
    }

    /**
     * Removes every cast owned by the player, discarding its tracked vortices and dropping their
     * suction entries.
     */
    static void cleanupOwner(MinecraftServer server, UUID player) {
        // Iterates a copy because casts are removed from CASTS inside the loop.
        for (CastState state : List.copyOf(CASTS.values())) {
            if (!state.ownerId.equals(player)) continue;
            for (UUID id : List.copyOf(state.vortexIds)) {
                BlazingFlameVortexEntity vortex = VORTICES.remove(id);
                SUCTION_TARGETS.remove(id);
                if (vortex != null && !vortex.m_213877_()) vortex.m_146870_();
            }
            CASTS.remove(state.castId);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Only server levels hold tracked vortices; ending here covers any way a vortex leaves its
        // level.
        if (!(event.getLevel() instanceof ServerLevel)) return;
        if (event.getEntity() instanceof BlazingFlameVortexEntity vortex) vortexEnded(vortex.castId(), vortex.m_20148_());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanupOwner(player.m_20194_(), player.m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanupOwner(player.m_20194_(), player.m_20148_());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanupOwner(player.m_20194_(), player.m_20148_());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Casts tied to the replaced player entity are dropped, so none carry over to the new one.
        if (event.getOriginal() instanceof ServerPlayer player && player.m_20194_() != null) {
            cleanupOwner(player.m_20194_(), player.m_20148_());
        }
    }

    /**
     * The static maps outlive a server instance in the same JVM, so any vortex still tracked is
     * discarded and the maps are emptied.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        for (BlazingFlameVortexEntity vortex : List.copyOf(VORTICES.values())) {
            if (!vortex.m_213877_()) vortex.m_146870_();
        }
        CASTS.clear();
        VORTICES.clear();
        SUCTION_TARGETS.clear();
    }

    private record Placement(Vec3 position) {}

    /**
     * The recipe is kept only as a saved tag and is rebuilt when needed.
     */
    static final class CastState {
        private final UUID castId;
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final InteractionHand hand;
        private final CompoundTag payload;
        /**
         * Drawn at begin; together with spawnAttempts it seeds both placement and each vortex.
         */
        private final long randomSeed;
        /**
         * May still hold ended vortices until activeCount prunes them or vortexEnded removes them.
         */
        private final Set<UUID> vortexIds = new HashSet<>();

        private int spawnAttempts;
        /**
         * True from begin until endChannel; trySpawn refuses once it is false.
         */
        private boolean channeling = true;

        private CastState(UUID castId, UUID ownerId, ResourceKey<Level> dimension,
                          InteractionHand hand, CompoundTag payload, long randomSeed) {
            this.castId = castId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.hand = hand;
            this.payload = payload.m_6426_();
            this.randomSeed = randomSeed;
        }

        /**
         * Rebuilds the recipe from the stored tag on each call and returns null if it can't be
         * read or isn't valid.
         */
        private SpellRecipe recipe() {
            SpellRecipe recipe = SpellRecipe.fromNBT(payload.m_6426_());
            return recipe == null || !recipe.isValid() ? null : recipe;
        }
    }
}
