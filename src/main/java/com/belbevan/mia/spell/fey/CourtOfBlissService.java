/*
 * Runs a toggled spell effect for each player that paints a trail of plant cells on a grid of
 * 2×2-block patches around the caster and repeatedly hits living targets that stand on those
 * cells. The cells exist only as packet data sent to clients; this code never places them as
 * blocks. toggle starts or stops a cast and stores a State keyed by the player. The server tick
 * then prunes, repaints and runs contact checks on fixed tick intervals. Cells from stopped,
 * evicted or moved casts go to a per-dimension fading list until they expire, so players who start
 * tracking the caster later can still be sent them.
 */
package com.belbevan.mia.spell.fey;

import com.belbevan.mia.compat.MagiChemCompat;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.network.CourtCellsS2CPacket;
import com.belbevan.mia.registry.MIADamageTypes;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.util.MIATargeting;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Registered on the Forge event bus, so the static handlers below receive tick, player lifecycle
 * and tracking events; all state is static and shared by every caster.
 */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CourtOfBlissService {
    /**
     * Side length in blocks of one patch; each patch holds at most one cell, and patch coordinates
     * are world coordinates divided by this.
     */
    private static final int PATCH_SIZE = 2;
    private static final int GROWTH_INTERVAL = 5;
    /**
     * Ticks a cell lives after it is created or refreshed; also the grace period before a stale
     * per-target cooldown entry is dropped.
     */
    private static final int CELL_LIFETIME = 200;
    /**
     * A patch the brush passes over gets a new expiry only when its current one is this many ticks
     * away or less, so refresh packets are not sent on every growth pass.
     */
    private static final int VISUAL_REFRESH_WINDOW = 40;
    /**
     * Eviction cuts a cell's remaining life to at most this many ticks so it disappears soon
     * instead of living out its full lifetime.
     */
    private static final int EVICTION_FADE = 10;
    /**
     * Serves as both the gap between contact passes and the per-target cooldown after a hit.
     */
    private static final int CONTACT_INTERVAL = 40;
    private static final int VERTICAL_SEARCH_RADIUS = 6;
    private static final int WATER_SURFACE_PROBE = 2;

    /**
     * Active casts keyed by the caster's UUID; a player has at most one, since toggle removes any
     * existing entry before creating another.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Cells that no longer belong to an active patch, keyed by dimension id string, kept until
     * their expiry so new trackers can be sent them.
     */
    private static final Map<String, List<FadingCell>> FADING = new ConcurrentHashMap<>();

    private CourtOfBlissService() {
    }

    /**
     * Stops the player's current cast if there is one, otherwise starts a new one. Returns false
     * on the client and when a cast was started, and true when a cast was stopped or none could be
     * started.
     */
    public static boolean toggle(Player caster, ISpellDefinition definition, InteractionHand hand) {
        if (caster.m_9236_().m_5776_()) {
            return false;
        }
        // Removing first makes a second call act as an off switch: the old cast fades and no new
        // one is made.
        State existing = STATES.remove(caster.m_20148_());
        if (existing != null) {
            fade(existing);
            return true;
        }
        if (!(caster instanceof ServerPlayer player)) {
            return true;
        }
        // Any other definition is written to NBT and read back as a SpellRecipe, so later code can
        // rely on the recipe type and its shape attributes.
        SpellRecipe recipe = definition instanceof SpellRecipe spell ? spell : SpellRecipe.fromNBT(serialize(definition));
        if (!recipe.isValid()) {
            return true;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        // The end tick is measured on the overworld clock, the same clock tick() checks it
        // against. The duration is at least 1 and is multiplied by 20 to get ticks, so a duration
        // of 5 ends the cast 100 ticks later.
        float duration = MagiChemCompat.positiveDuration(player, Math.max(1.0F, recipe.getShape().getValue(Attribute.DURATION)));
        State state = new State(
                UUID.randomUUID(),
                player.m_9236_().m_46472_().m_135782_().toString(),
                serialize(recipe),
                hand,
                Math.max(0.0F, recipe.getShape().getValue(Attribute.RADIUS)),
                Math.max(0.0F, recipe.getShape().getValue(Attribute.DAMAGE)),
                Math.max(1.0F, recipe.getShape().getValue(Attribute.MAGNITUDE)),
                now + Math.max(1L, Math.round(duration * 20.0F)),
                now,
                now);
        STATES.put(player.m_20148_(), state);
        // Paints right away so the first cells appear on the cast tick instead of waiting for the
        // first growth pass.
        paintPath(player, state, player.m_20182_(), now);
        return false;
    }

    /**
     * Ends an active cast and returns true; returns false on the client or when the player has no
     * cast.
     */
    public static boolean cancelIfActive(Player caster) {
        if (caster.m_9236_().m_5776_()) {
            return false;
        }
        State state = STATES.remove(caster.m_20148_());
        if (state == null) {
            return false;
        }
        fade(state);
        return true;
    }

    public static boolean hasActive(Player caster) {
        return STATES.containsKey(caster.m_20148_());
    }

    /**
     * Runs once per server tick, in the END phase only. For each online player with a cast it ends
     * casts that are invalid or past endTick. Otherwise it runs growth and contact passes when
     * their per-level tick is due, then drops fading cells whose expiry has passed.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        long globalNow = event.getServer().m_129783_().m_46467_();
        for (ServerPlayer caster : event.getServer().m_6846_().m_11314_()) {
            State state = STATES.get(caster.m_20148_());
            if (state == null) {
                continue;
            }
            // Ending here means removing the cast and fading its cells, the same steps as a manual
            // cancel.
            if (!valid(caster, state) || globalNow >= state.endTick) {
                STATES.remove(caster.m_20148_());
                fade(state);
                continue;
            }
            // Growth and contact timing use the caster's own level clock, while endTick is checked
            // against the overworld clock above.
            long localNow = caster.m_284548_().m_46467_();
            if (localNow >= state.nextGrowth) {
                // Pruning comes before painting, so a patch that lost its support is removed first
                // and its slot can be planted again in the same pass.
                state.nextGrowth = localNow + GROWTH_INTERVAL;
                prune(caster, state, localNow);
                paintPath(caster, state, caster.m_20182_(), localNow);
            }
            if (localNow >= state.nextContact) {
                state.nextContact = localNow + CONTACT_INTERVAL;
                contact(caster, state, localNow);
            }
        }
        // Empty dimension lists are removed afterwards so the map does not keep growing with
        // unused keys.
        FADING.values().forEach(cells -> cells.removeIf(cell -> globalNow >= cell.expiryTick()));
        FADING.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /**
     * A cast stays valid only while the caster is alive, is not a spectator and is in the
     * dimension the cast was recorded in.
     */
    private static boolean valid(ServerPlayer caster, State state) {
        return caster.m_6084_() && !caster.m_5833_()
                && state.dimension.equals(caster.m_9236_().m_46472_().m_135782_().toString());
    }

    /**
     * Moves an active cast to the player's new dimension instead of ending it. Does nothing if
     * there is no cast or the dimension did not change.
     */
    private static void rehome(ServerPlayer caster) {
        State state = STATES.get(caster.m_20148_());
        if (state == null) {
            return;
        }
        String dimension = caster.m_9236_().m_46472_().m_135782_().toString();
        if (state.dimension.equals(dimension)) {
            return;
        }
        // Fading runs before the dimension is updated, so the old cells are filed under the old
        // dimension's key. The brush, target cooldowns and timers are then reset, and the first
        // contact pass waits a full interval.
        fade(state);
        state.dimension = dimension;
        state.lastBrushCenter = null;
        state.nextTargetTrigger.clear();
        long now = caster.m_284548_().m_46467_();
        state.nextGrowth = now;
        state.nextContact = now + CONTACT_INTERVAL;
        paintPath(caster, state, caster.m_20182_(), now);
    }

    /**
     * Stamps the brush from the last painted position to the current one. The first paint, and any
     * jump whose squared distance is over 1024 (32 blocks), stamps only the current position.
     */
    private static void paintPath(ServerPlayer caster, State state, Vec3 current, long now) {
        Vec3 previous = state.lastBrushCenter;
        state.lastBrushCenter = current;
        if (previous == null || previous.m_82557_(current) > 1024.0) {
            paintBrush(caster, state, current, now);
            return;
        }
        // Fill the gap between the last and the current position so fast movement leaves no holes.
        double horizontal = Math.hypot(current.f_82479_ - previous.f_82479_, current.f_82481_ - previous.f_82481_);
        // One stamp per 1.5 horizontal blocks, between 1 and 16 stamps, each at an evenly spaced
        // point from previous to current. Moving 4 blocks gives ceil(2.67) = 3 stamps at 1/3, 2/3
        // and the full way. Vertical movement is ignored for the count.
        int steps = Math.min(16, Math.max(1, Mth.m_14165_(horizontal / 1.5)));
        for (int i = 1; i <= steps; i++) {
            paintBrush(caster, state, previous.m_165921_(current, i / (double) steps), now);
        }
    }

    /**
     * Visits every patch whose centre lies within the cast radius of the given point. Known
     * patches get a refreshed timestamp and, when near expiry, a longer life. New patches are
     * planted if the density hash and a placement search allow it. All changes go to clients in
     * one packet.
     */
    private static void paintBrush(ServerPlayer caster, State state, Vec3 center, long now) {
        ServerLevel level = caster.m_284548_();
        double radius = state.radius;
        // Floor division gives the patch range; for example centre x 5.2 with radius 3 covers x
        // from 2.2 to 8.2, so patches 1 through 4 with centres at x 3, 5, 7 and 9.
        int minPatchX = Mth.m_14107_((center.f_82479_ - radius) / PATCH_SIZE);
        int maxPatchX = Mth.m_14107_((center.f_82479_ + radius) / PATCH_SIZE);
        int minPatchZ = Mth.m_14107_((center.f_82481_ - radius) / PATCH_SIZE);
        int maxPatchZ = Mth.m_14107_((center.f_82481_ + radius) / PATCH_SIZE);
        List<CourtCellsS2CPacket.Cell> additions = new ArrayList<>();
        for (int patchX = minPatchX; patchX <= maxPatchX; patchX++) {
            for (int patchZ = minPatchZ; patchZ <= maxPatchZ; patchZ++) {
                double x = patchX * PATCH_SIZE + 1.0;
                double z = patchZ * PATCH_SIZE + 1.0;
                double dx = x - center.f_82479_;
                double dz = z - center.f_82481_;
                // The circle test uses the patch centre (patch origin plus 1), so a patch is in
                // range only if its centre is within the radius.
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                long key = patchKey(patchX, patchZ);
                Patch existing = state.patches.get(key);
                // Reading the patch with get also moves it to the end of the access-ordered map,
                // which keeps it out of the next eviction.
                if (existing != null) {
                    existing.lastRefreshTick = now;
                    if (existing.visual.expiryTick - now <= VISUAL_REFRESH_WINDOW) {
                        existing.visual = existing.visual.withExpiry(now + CELL_LIFETIME);
                        additions.add(packetCell(existing.visual));
                    }
                    continue;
                }
                BlockPos biomeSample = new BlockPos(Mth.m_14107_(x), Mth.m_14107_(center.f_82480_), Mth.m_14107_(z));
                String category = CourtBiomeClassifier.classify(level, biomeSample);
                // Caves plant only a quarter as densely. The biome is sampled at the patch centre
                // and the brush height.
                double densityScale = "caves".equals(category) ? 0.25 : 1.0;
                if (!selectedForDensity(state, key, densityScale)) {
                    continue;
                }
                Patch created = createPatch(level, state, patchX, patchZ, Mth.m_14107_(center.f_82480_), category, now);
                if (created == null) {
                    continue;
                }
                // Room is made before insertion, so the active count never goes above the
                // configured cap after the put.
                evictForCapacity(state, now, additions);
                state.patches.put(key, created);
                additions.add(packetCell(created.visual));
            }
        }
        if (!additions.isEmpty()) {
            send(caster, new CourtCellsS2CPacket(state.castId, additions, new long[0]));
        }
    }

    /**
     * Tries a few random columns inside the patch, choosing a plant from the biome's pool each
     * time and searching vertically for a spot that fits the plant's placement. Returns null when
     * every attempt fails.
     */
    private static Patch createPatch(ServerLevel level, State state, int patchX, int patchZ, int sampleY, String category, long now) {
        // The attempt count rises with magnitude and is capped at 16; magnitude 1 gives 4 + 2·1 =
        // 6, and magnitude 6 or more gives 16.
        int attempts = Math.min(16, 4 + PATCH_SIZE * Math.max(1, Math.round(state.magnitude)));
        for (int attempt = 0; attempt < attempts; attempt++) {
            int x = patchX * PATCH_SIZE + level.f_46441_.m_188503_(PATCH_SIZE);
            int z = patchZ * PATCH_SIZE + level.f_46441_.m_188503_(PATCH_SIZE);
            BlockPos sample = new BlockPos(x, sampleY, z);
            // In the depths category the pool must give a plant of the kind the water at this
            // column allows: floating when open water is nearby, otherwise underwater.
            CourtPlantPools.Placement requiredPlacement = "depths".equals(category) ? depthPlacement(level, sample) : null;
            CourtPlantPools.Entry plant = CourtPlantPools.choose(category, level.f_46441_, requiredPlacement);
            if (plant == null) {
                continue;
            }
            Placement placement = findPlacement(level, sample, plant);
            if (placement == null) {
                continue;
            }
            Cell visual = new Cell(placement.pos, plant.state(), plant.placement(), placement.face,
                    now, now + CELL_LIFETIME);
            return new Patch(patchX, patchZ, placement.pos.m_123342_(), visual, now);
        }
        return null;
    }

    /**
     * Removes patches from the front of the access-ordered map, meaning those least recently read
     * or written, until there is space for one more. Each removed cell moves to the fading list
     * with a shortened expiry and is added to the outgoing update list so clients see the shorter
     * life.
     */
    private static void evictForCapacity(State state, long now, List<CourtCellsS2CPacket.Cell> updates) {
        int cap = Math.max(1, MIACommonConfig.COURT_ACTIVE_CELL_HARD_CAP.get());
        // The cap is at least 1 even if configured lower, so the loop always leaves room for the
        // new patch.
        while (state.patches.size() >= cap) {
            var iterator = state.patches.entrySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            Patch oldest = iterator.next().getValue();
            iterator.remove();
            // Min keeps an expiry that was already sooner; otherwise the cell gets EVICTION_FADE
            // more ticks.
            Cell fading = oldest.visual.withExpiry(Math.min(oldest.visual.expiryTick, now + EVICTION_FADE));
            FADING.computeIfAbsent(state.dimension, ignored -> new ArrayList<>())
                    .add(new FadingCell(state.castId, fading));
            updates.add(packetCell(fading));
        }
    }

    /**
     * Scans from 6 blocks above the sample down to 6 below, so the highest spot that fits wins.
     * Positions in unloaded chunks or outside the world border are skipped. Only the branch
     * matching the entry's placement kind can succeed.
     */
    private static Placement findPlacement(ServerLevel level, BlockPos sample, CourtPlantPools.Entry entry) {
        // The returned face is the side of the support the plant sits on: UP for floor and water,
        // DOWN for ceiling, and for clinging the side facing away from the wall.
        for (int dy = VERTICAL_SEARCH_RADIUS; dy >= -VERTICAL_SEARCH_RADIUS; dy--) {
            BlockPos pos = sample.m_7918_(0, dy, 0);
            if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)) {
                continue;
            }
            if (entry.placement() == CourtPlantPools.Placement.GROUND
                    && level.m_8055_(pos).m_60795_()
                    && hasPlantSpace(level, pos, entry.state())
                    && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
                return new Placement(pos, Direction.UP);
            }
            if (entry.placement() == CourtPlantPools.Placement.WATER_SURFACE
                    && level.m_8055_(pos).m_60795_()
                    && level.m_6425_(pos.m_7495_()).m_192917_(Fluids.f_76193_)) {
                return new Placement(pos, Direction.UP);
            }
            if (entry.placement() == CourtPlantPools.Placement.UNDERWATER
                    && level.m_6425_(pos).m_192917_(Fluids.f_76193_)
                    && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
                return new Placement(pos, Direction.UP);
            }
            if (entry.placement() == CourtPlantPools.Placement.CEILING
                    && level.m_8055_(pos).m_60795_()
                    && level.m_8055_(pos.m_7494_()).m_60783_(level, pos.m_7494_(), Direction.DOWN)) {
                return new Placement(pos, Direction.DOWN);
            }
            // Horizontal directions are checked in the enum's plane order, so when several walls
            // qualify the first one in that order is used.
            if (entry.placement() == CourtPlantPools.Placement.CLINGING && level.m_8055_(pos).m_60795_()) {
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    BlockPos support = pos.m_121945_(direction);
                    if (level.m_8055_(support).m_60783_(level, support, direction.m_122424_())) {
                        return new Placement(pos, direction.m_122424_());
                    }
                }
            }
        }
        return null;
    }

    private static boolean hasPlantSpace(ServerLevel level, BlockPos pos, BlockState state) {
        return !needsUpperHalf(state) || level.m_8055_(pos.m_7494_()).m_60795_();
    }

    /**
     * True for the lower half of a two-block plant, which also needs the block above it to be air.
     */
    private static boolean needsUpperHalf(BlockState state) {
        return state.m_61138_(BlockStateProperties.f_61401_)
                && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER;
    }

    /**
     * Looks for air directly over water within 2 blocks above or below the sample. Finding it
     * allows only floating plants; otherwise only underwater plants.
     */
    private static CourtPlantPools.Placement depthPlacement(ServerLevel level, BlockPos sample) {
        for (int dy = WATER_SURFACE_PROBE; dy >= -WATER_SURFACE_PROBE; dy--) {
            BlockPos surface = sample.m_7918_(0, dy, 0);
            if (level.m_8055_(surface).m_60795_()
                    && level.m_6425_(surface.m_7495_()).m_192917_(Fluids.f_76193_)) {
                return CourtPlantPools.Placement.WATER_SURFACE;
            }
        }
        return CourtPlantPools.Placement.UNDERWATER;
    }

    /**
     * Drops patches whose cell has expired without telling clients, since they already received
     * the expiry. Patches whose support is gone are also dropped, and their packed positions are
     * sent as removals.
     */
    private static void prune(ServerPlayer caster, State state, long now) {
        ServerLevel level = caster.m_284548_();
        List<Long> removals = new ArrayList<>();
        var iterator = state.patches.entrySet().iterator();
        while (iterator.hasNext()) {
            Patch patch = iterator.next().getValue();
            if (now >= patch.visual.expiryTick) {
                iterator.remove();
                continue;
            }
            // Removals are identified by the packed block position, not the patch key, which
            // matches what packetCell sends as the cell id.
            if (!supportValid(level, patch.visual)) {
                removals.add(patch.visual.pos.m_121878_());
                iterator.remove();
            }
        }
        if (!removals.isEmpty()) {
            send(caster, new CourtCellsS2CPacket(state.castId, List.of(),
                    removals.stream().mapToLong(Long::longValue).toArray()));
        }
    }

    /**
     * Checks again the same support rules findPlacement used, so a patch is removed once its block
     * is filled, its water drains or its supporting face is broken.
     */
    private static boolean supportValid(ServerLevel level, Cell cell) {
        if (!level.m_46805_(cell.pos)) {
            return false;
        }
        return switch (cell.placement) {
            case GROUND -> level.m_8055_(cell.pos).m_60795_() && hasPlantSpace(level, cell.pos, cell.state)
                    && level.m_8055_(cell.pos.m_7495_()).m_60783_(level, cell.pos.m_7495_(), Direction.UP);
            case WATER_SURFACE -> level.m_8055_(cell.pos).m_60795_()
                    && level.m_6425_(cell.pos.m_7495_()).m_192917_(Fluids.f_76193_);
            case UNDERWATER -> level.m_6425_(cell.pos).m_192917_(Fluids.f_76193_)
                    && level.m_8055_(cell.pos.m_7495_()).m_60783_(level, cell.pos.m_7495_(), Direction.UP);
            case CEILING -> level.m_8055_(cell.pos).m_60795_()
                    && level.m_8055_(cell.pos.m_7494_()).m_60783_(level, cell.pos.m_7494_(), Direction.DOWN);
            case CLINGING -> {
                if (!level.m_8055_(cell.pos).m_60795_()) {
                    yield false;
                }
                // face points away from the wall, so its opposite leads back to the supporting
                // block, and that block's face in the stored direction must still be sturdy.
                BlockPos support = cell.pos.m_121945_(cell.face.m_122424_());
                yield level.m_8055_(support).m_60783_(level, support, cell.face);
            }
        };
    }

    /**
     * A coarse box around all patches selects auto-targetable living entities. Each one off
     * cooldown whose slightly lowered bounding box touches a patch takes the stored damage and the
     * spell's components, then gets a cooldown.
     */
    private static void contact(ServerPlayer caster, State state, long now) {
        if (state.patches.isEmpty()) {
            return;
        }
        ServerLevel level = caster.m_284548_();
        AABB bounds = coverageBounds(state.patches.values());
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, bounds,
                target -> MIATargeting.canAutoTarget(caster, target));
        if (targets.isEmpty()) {
            return;
        }
        // The recipe is rebuilt from a copy of the stored NBT on each pass; if it no longer reads
        // as valid the cast ends and its cells fade.
        SpellRecipe recipe = SpellRecipe.fromNBT(state.payload.m_6426_());
        if (!recipe.isValid()) {
            STATES.remove(caster.m_20148_());
            fade(state);
            return;
        }
        SpellSource source = new SpellSource(caster, state.hand);
        SpellContext context = new SpellContext(level, recipe);
        for (LivingEntity target : targets) {
            // Targets with no entry default to 0 and so are always eligible.
            if (now < state.nextTargetTrigger.getOrDefault(target.m_20148_(), 0L)) {
                continue;
            }
            // The box is extended 0.15 blocks downward so an entity standing on the block under a
            // cell still counts as touching it.
            if (!touchesPatch(target.m_20191_().m_82363_(0.0, -0.15, 0.0), state.patches)) {
                continue;
            }
            SpellIntrinsicDamage.apply(caster, caster, target, MIADamageTypes.SPELL_BLUDGEONING, state.damage);
            SpellCaster.ApplyComponents(recipe, source, new SpellTarget(target), context);
            state.nextTargetTrigger.put(target.m_20148_(), now + CONTACT_INTERVAL);
        }
        // Cooldown entries are dropped once they are more than CELL_LIFETIME ticks past due, which
        // keeps the map small while targets come and go.
        state.nextTargetTrigger.entrySet().removeIf(entry -> now > entry.getValue() + CELL_LIFETIME);
    }

    /**
     * Builds one box spanning the outer patch edges horizontally and from half a block below the
     * lowest cell to 3 blocks above the highest. It can include empty gaps, which touchesPatch
     * then rules out.
     */
    private static AABB coverageBounds(Iterable<Patch> patches) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (Patch patch : patches) {
            minX = Math.min(minX, patch.patchX * PATCH_SIZE);
            minZ = Math.min(minZ, patch.patchZ * PATCH_SIZE);
            maxX = Math.max(maxX, patch.patchX * PATCH_SIZE + PATCH_SIZE);
            maxZ = Math.max(maxZ, patch.patchZ * PATCH_SIZE + PATCH_SIZE);
            minY = Math.min(minY, patch.surfaceY - 0.5);
            maxY = Math.max(maxY, patch.surfaceY + 3.0);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Looks up each patch the box covers horizontally and reports a hit if one exists whose cell
     * height falls within the box, allowing 0.25 below and 2.5 above the cell.
     */
    private static boolean touchesPatch(AABB box, Map<Long, Patch> patches) {
        int minPatchX = Math.floorDiv(Mth.m_14107_(box.f_82288_), PATCH_SIZE);
        int maxPatchX = Math.floorDiv(Mth.m_14107_(box.f_82291_), PATCH_SIZE);
        int minPatchZ = Math.floorDiv(Mth.m_14107_(box.f_82290_), PATCH_SIZE);
        int maxPatchZ = Math.floorDiv(Mth.m_14107_(box.f_82293_), PATCH_SIZE);
        for (int patchX = minPatchX; patchX <= maxPatchX; patchX++) {
            for (int patchZ = minPatchZ; patchZ <= maxPatchZ; patchZ++) {
                Patch patch = patches.get(patchKey(patchX, patchZ));
                // For example, with a cell at y 64 and an entity whose feet are at 64 and top at
                // 65.8: the lowered bottom 63.85 is at most 66.5 and the top 65.8 is at least
                // 63.75, so it touches.
                if (patch != null && box.f_82292_ >= patch.surfaceY - 0.25 && box.f_82289_ <= patch.surfaceY + 2.5) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Packs X into the high 32 bits and Z into the low 32 bits, so each pair maps to a distinct
     * key; X −1, Z 3 gives 0xFFFFFFFF00000003.
     */
    private static long patchKey(int patchX, int patchZ) {
        return ((long) patchX << 32) ^ (patchZ & 0xffffffffL);
    }

    // Deterministic per-cast hash of the patch key decides whether the patch is planted at this density.
    private static boolean selectedForDensity(State state, long patchKey, double densityScale) {
        // Density is 0.5 at magnitude 1, rising by 0.1 per magnitude to 1.0 at magnitude 6, then
        // scaled by the biome factor; caves at magnitude 1 give 0.125.
        double density = Mth.m_14008_(0.5 + 0.1 * (state.magnitude - 1.0), 0.5, 1.0)
                * Mth.m_14008_(densityScale, 0.0, 1.0);
        long mixed = patchKey
                ^ state.castId.getMostSignificantBits()
                ^ Long.rotateLeft(state.castId.getLeastSignificantBits(), 23);
        // The shift-multiply steps spread every input bit over the result; the top 53 bits then
        // become a number in [0, 1). The same patch therefore gets the same answer for the whole
        // cast, and different casts give different patterns.
        mixed ^= mixed >>> 33;
        mixed *= 0xff51afd7ed558ccdL;
        mixed ^= mixed >>> 33;
        mixed *= 0xc4ceb9fe1a85ec53L;
        mixed ^= mixed >>> 33;
        double unit = (mixed >>> 11) * 0x1.0p-53;
        return unit < density;
    }

    /**
     * Moves every active cell to the dimension's fading list with its current expiry and empties
     * the cast's patches. No packet is sent here, so clients keep whatever expiry they were last
     * given.
     */
    private static void fade(State state) {
        if (state.patches.isEmpty()) {
            return;
        }
        List<FadingCell> fading = FADING.computeIfAbsent(state.dimension, ignored -> new ArrayList<>());
        for (Patch patch : state.patches.values()) {
            fading.add(new FadingCell(state.castId, patch.visual));
        }
        state.patches.clear();
    }

    /**
     * Encodes a cell for the network: packed position, block state id, expiry tick, placement kind
     * as its enum ordinal and face as a direction index in one byte each.
     */
    private static CourtCellsS2CPacket.Cell packetCell(Cell cell) {
        return new CourtCellsS2CPacket.Cell(cell.pos.m_121878_(), Block.m_49956_(cell.state), cell.expiryTick,
                (byte) cell.placement.ordinal(), (byte) cell.face.m_122411_());
    }

    private static void send(ServerPlayer caster, CourtCellsS2CPacket packet) {
        // Sends to the caster and to every player tracking the caster.
        PacketRegistry.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), packet);
    }

    private static CompoundTag serialize(ISpellDefinition definition) {
        CompoundTag tag = new CompoundTag();
        definition.writeToNBT(tag);
        return tag;
    }

    /**
     * Ends the player's cast, if any, and fades its cells; shared by the logout, respawn and death
     * handlers.
     */
    private static void clear(Player player) {
        State state = STATES.remove(player.m_20148_());
        if (state != null) {
            fade(state);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            rehome(player);
        }
    }

    /**
     * Only a clone made on death ends the cast, on both the old and the new player object; clones
     * for other reasons keep it.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) {
            return;
        }
        clear(event.getOriginal());
        clear(event.getEntity());
    }

    /**
     * Lowest priority with receiveCanceled lets this see whether any other handler cancelled the
     * death; only a death that stands ends the cast.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof Player p) {
            clear(p);
        }
    }

    /**
     * When a player starts tracking a caster, sends that viewer the caster's current cells and all
     * fading cells in the caster's dimension, one packet per cast id.
     */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer) || !(event.getTarget() instanceof ServerPlayer caster)) {
            return;
        }
        State state = STATES.get(caster.m_20148_());
        if (state != null && valid(caster, state) && !state.patches.isEmpty()) {
            List<CourtCellsS2CPacket.Cell> cells = state.patches.values().stream()
                    .map(patch -> packetCell(patch.visual)).toList();
            PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    new CourtCellsS2CPacket(state.castId, cells, new long[0]));
        }
        // The fading list covers the whole dimension, so cells from other players' finished casts
        // there are also sent.
        List<FadingCell> fading = FADING.get(caster.m_9236_().m_46472_().m_135782_().toString());
        if (fading != null && !fading.isEmpty()) {
            Map<UUID, List<CourtCellsS2CPacket.Cell>> grouped = new HashMap<>();
            for (FadingCell cell : fading) {
                grouped.computeIfAbsent(cell.castId, ignored -> new ArrayList<>()).add(packetCell(cell.cell));
            }
            grouped.forEach((cast, cells) -> PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    new CourtCellsS2CPacket(cast, cells, new long[0])));
        }
    }

    /**
     * Clears both static maps when the server stops so no cast or fading cell carries over to a
     * later server start in the same process.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        STATES.clear();
        FADING.clear();
    }

    /**
     * Holds the settings and progress of one cast. Its fields are written only from the server
     * event handlers in this class.
     */
    private static final class State {
        private final UUID castId;
        private String dimension;
        private final CompoundTag payload;
        private final InteractionHand hand;
        private final float radius;
        private final float damage;
        private final float magnitude;
        private final long endTick;
        /**
         * Access-ordered (the third constructor argument is true), so iteration starts at the
         * patch read or written longest ago; evictForCapacity relies on that order.
         */
        private final LinkedHashMap<Long, Patch> patches = new LinkedHashMap<>(64, 0.75f, true);
        private final Map<UUID, Long> nextTargetTrigger = new HashMap<>();
        private long nextGrowth;
        private long nextContact;
        private Vec3 lastBrushCenter;

        private State(UUID castId, String dimension, CompoundTag payload, InteractionHand hand, float radius,
                float damage, float magnitude, long endTick, long nextGrowth, long nextContact) {
            this.castId = castId;
            this.dimension = dimension;
            this.payload = payload.m_6426_();
            this.hand = hand;
            this.radius = radius;
            this.damage = damage;
            this.magnitude = magnitude;
            this.endTick = endTick;
            this.nextGrowth = nextGrowth;
            this.nextContact = nextContact;
        }
    }

    /**
     * One planted grid square: its patch coordinates, the height of its cell used for contact
     * checks, and the cell currently shown.
     */
    private static final class Patch {
        private final int patchX;
        private final int patchZ;
        private final int surfaceY;
        private Cell visual;
        private long lastRefreshTick;

        private Patch(int patchX, int patchZ, int surfaceY, Cell visual, long lastRefreshTick) {
            this.patchX = patchX;
            this.patchZ = patchZ;
            this.surfaceY = surfaceY;
            this.visual = visual;
            this.lastRefreshTick = lastRefreshTick;
        }
    }

    /**
     * An immutable cell description; withExpiry makes a copy with a new expiry when a cell is
     * refreshed or evicted.
     */
    private record Cell(BlockPos pos, BlockState state, CourtPlantPools.Placement placement, Direction face,
            long spawnTick, long expiryTick) {
        private Cell withExpiry(long expiry) {
            return new Cell(pos, state, placement, face, spawnTick, expiry);
        }
    }

    private record Placement(BlockPos pos, Direction face) {
    }

    /**
     * A cell waiting to expire, tagged with its cast id so tracking packets can group fading cells
     * by cast.
     */
    private record FadingCell(UUID castId, Cell cell) {
        private long expiryTick() {
            return cell.expiryTick;
        }
    }
}
