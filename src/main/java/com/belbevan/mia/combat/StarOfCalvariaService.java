package com.belbevan.mia.combat;

import com.belbevan.mia.entity.CalvariaContainmentEntity;
import com.belbevan.mia.network.StarOfCalvariaStateS2CPacket;
import com.belbevan.mia.pocketwatch.PocketWatchService;
import com.belbevan.mia.registry.EntityRegistry;
import com.belbevan.mia.registry.MIADamageTypes;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.CrimsonBloodService;
import com.belbevan.mia.spell.elemental.ChannelProgressService;
import com.belbevan.mia.spell.fey.SpellIntrinsicDamage;
import com.mna.api.spells.ICanContainSpell;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.api.spells.targeting.SpellTargetHelper;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StarOfCalvariaService {
    public static final int PREPARATION_TICKS = 3600;
    public static final int STRIKE_WINDUP_TICKS = 20;
    public static final int PULSE_INTERVAL = 5;
    public static final int BLOOD_COST = 8_000;
    public static final float MAX_WIDTH_CHUNKS = 8.0F;
    private static final double CAPTURE_VERTICAL_MARGIN = 5.0;
    private static final double CAPTURE_RADIAL_MARGIN = 4.0;

    /**
     * One state per caster UUID. The map is concurrent because it is read from both game sides.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Per-thread result of the latest cast, read by the mana and first-cast hooks during the same
     * call chain.
     */
    private static final ThreadLocal<CastDecision> CAST_DECISION = new ThreadLocal<>();
    /**
     * Client view of the caster's own stage, set from pocket-watch data. volatile so a write on
     * one thread is seen by reads on another.
     */
    private static volatile ClientStage CLIENT_STAGE = ClientStage.NONE;

    private StarOfCalvariaService() {
    }

    public static CastDecision cast(Player caster, SpellSource source, IModifiedSpellPart<Shape> part,
                                    ISpellDefinition recipe) {
        // Clear any decision left on this thread first. consumeFirstCastAccepted and
        // isManaFreeCast read it after this call, and a stale FIRST_ACCEPTED or SECOND_ACCEPTED
        // would leak into an unrelated cast.
        CAST_DECISION.remove();
        if (caster instanceof ServerPlayer player) {
            State existing = STATES.get(player.getUUID());
            // A live state makes this a second cast. READY releases, PREPARING is refused, and
            // CHANNELING is refused below. Only a player with no state reaches the blood cost.
            if (existing != null && existing.stage != Stage.CHANNELING) {
                if (existing.stage == Stage.READY) {
                    CastDecision result = release(player, source);
                    CAST_DECISION.set(result);
                    return result;
                }
                CAST_DECISION.set(CastDecision.RETRY);
                return CastDecision.RETRY;
            }
            if (existing != null) {
                CAST_DECISION.set(CastDecision.RETRY);
                return CastDecision.RETRY;
            }
            // Blood is taken before any state exists. On failure nothing is stored and the client
            // is resynced so its pocket watch does not show a preparation.
            if (!CrimsonBloodService.tryConsume(player, BLOOD_COST)) {
                player.displayClientMessage(Component.translatable("message.mia.insufficient_crimson_blood"), true);
                syncPocketWatch(player);
                CAST_DECISION.set(CastDecision.RETRY);
                return CastDecision.RETRY;
            }
            CompoundTag nbt = new CompoundTag();
            recipe.writeToNBT(nbt);
            float yaw = player.getYRot();
            // With Minecraft's yaw convention the look direction is (-sin, cos), so (cos, sin) is
            // perpendicular to it. The strip's long axis therefore runs across the caster's
            // facing, not along it.
            double radians = Math.toRadians(yaw);
            long now = player.serverLevel().getGameTime();
            State state = new State(player.getUUID(), UUID.randomUUID(),
                    player.level().dimension().location(), nbt, source.getHand(), yaw,
                    Math.cos(radians), Math.sin(radians),
                    Math.max(16.0F, Math.min(48.0F, part.getValue(Attribute.RANGE))),
                    Math.max(3.0F, Math.min(MAX_WIDTH_CHUNKS, part.getValue(Attribute.WIDTH))),
                    Math.max(0.0F, part.getValue(Attribute.DAMAGE)),
                    now,
                    now + PREPARATION_TICKS,
                    player.getRandom().nextLong());
            STATES.put(player.getUUID(), state);
            syncPocketWatch(player);
            syncVisual(player, state);
            CAST_DECISION.set(CastDecision.FIRST_ACCEPTED);
            return CastDecision.FIRST_ACCEPTED;
        } else {
            CastDecision result = clientCast();
            CAST_DECISION.set(result);
            return result;
        }
    }

    private static CastDecision clientCast() {
        // Client-side prediction from the last pocket-watch sync. It never yields SECOND_ACCEPTED,
        // since only the server can release.
        if (CLIENT_STAGE == ClientStage.PREPARING) {
            return CastDecision.RETRY;
        }
        if (CLIENT_STAGE == ClientStage.READY) {
            return CastDecision.RETRY;
        }
        return CastDecision.FIRST_ACCEPTED;
    }

    private static CastDecision release(ServerPlayer player, SpellSource source) {
        State state = STATES.get(player.getUUID());
        if (state == null || state.stage != Stage.READY) {
            return CastDecision.RETRY;
        }
        LivingEntity target = findTarget(source, state.range);
        // The caster must stand outside the strip widened by CAPTURE_RADIAL_MARGIN on every side.
        // Otherwise the release would sit on the caster.
        if (target == null || !isCasterClear(player, state, target.position())) {
            return CastDecision.RETRY;
        }
        // Parsed from a copy so the stored tag is not shared with the channel controller.
        SpellRecipe recipe = SpellRecipe.fromNBT(state.recipe.copy());
        if (recipe == null || !recipe.isValid()) {
            return CastDecision.RETRY;
        }
        // Stage and strike geometry are set before the channel entity is spawned. If spawning
        // fails only stage and releaseAt are rolled back; center, targetY and releaseOrigin keep
        // this attempt's values until the next release overwrites them.
        state.stage = Stage.CHANNELING;
        state.center = target.position();
        state.targetY = target.getY();
        state.releaseOrigin = player.position();
        state.releaseAt = player.serverLevel().getGameTime();
        StarOfCalvariaChannelController channel = new StarOfCalvariaChannelController(
                player.serverLevel(), player, recipe);
        if (!player.serverLevel().addFreshEntity(channel)) {
            state.stage = Stage.READY;
            state.releaseAt = 0L;
            syncPocketWatch(player);
            return CastDecision.RETRY;
        }
        syncPocketWatch(player);
        syncVisual(player, state);
        return CastDecision.SECOND_ACCEPTED;
    }

    @Nullable
    private static LivingEntity findTarget(SpellSource source, float range) {
        if (source == null || source.getCaster() == null || range <= 0.0F) {
            return null;
        }
        HitResult hit = SpellTargetHelper.rayTrace(
                source.getCaster(), source.getCaster().level(), source.getOrigin(), source.getForward(),
                true, false, ClipContext.Block.COLLIDER,
                entity -> entity instanceof LivingEntity living
                        && living != source.getCaster() && living.isAlive(),
                source.getBoundingBox().inflate(range), range);
        // The hit is rechecked because the predicate only guides the ray trace.
        return hit instanceof EntityHitResult entityHit
                && entityHit.getEntity() instanceof LivingEntity living
                && living != source.getCaster() && living.isAlive()
                ? living
                : null;
    }

    private static boolean isCasterClear(ServerPlayer caster, State state, Vec3 center) {
        // Padding of 4 on top of the 4-block half width keeps the caster at least 8 blocks to the
        // side of the strip's axis, or 4 past its ends.
        return !intersectsHorizontal(caster.getBoundingBox(), center, state, CAPTURE_RADIAL_MARGIN);
    }

    // Overlap test between the box and a strip oriented along the cast yaw, in the horizontal plane.
    private static boolean intersectsHorizontal(AABB box, Vec3 center, State state, double padding) {
        double halfLength = state.widthChunks * 16.0 * 0.5 + padding;
        double halfWidth = CAPTURE_RADIAL_MARGIN + padding;
        double dx = box.getCenter().x - center.x;
        double dz = box.getCenter().z - center.z;
        double along = Math.abs(dx * state.axisX + dz * state.axisZ);
        // Separating-axis test: the box's half extents are projected onto the strip's long axis
        // and its cross axis, and overlap needs both gaps within the summed half sizes. Example:
        // width 3 chunks with padding 0 gives halfLength 24 and halfWidth 4.
        double across = Math.abs(dx * -state.axisZ + dz * state.axisX);
        double alongRadius = Math.abs(state.axisX) * box.getXsize() * 0.5
                + Math.abs(state.axisZ) * box.getZsize() * 0.5;
        double acrossRadius = Math.abs(state.axisZ) * box.getXsize() * 0.5
                + Math.abs(state.axisX) * box.getZsize() * 0.5;
        return along <= halfLength + alongRadius && across <= halfWidth + acrossRadius;
    }

    private static boolean insideVolume(LivingEntity entity, State state, ServerLevel level) {
        AABB box = entity.getBoundingBox();
        // Only entities whose box reaches above the target's feet and starts below the build limit
        // count.
        if (box.maxY <= state.targetY || box.minY >= level.getMaxBuildHeight()) {
            return false;
        }
        return intersectsHorizontal(box, state.center, state, 0.0);
    }

    private static void scan(ServerLevel level, State state) {
        // Iterates a copy because dead, unloaded or removed entries are dropped during the loop.
        for (UUID id : new HashSet<>(state.captured)) {
            if (!(level.getEntity(id) instanceof LivingEntity living) || !living.isAlive()
                    || living.isRemoved()) {
                detach(level, id);
                state.captured.remove(id);
                continue;
            }
            // Already captured entities are re-suppressed and re-attached every scan. A container
            // that vanished is recreated; attach returns early while a live one is still ridden.
            PhysicalContainmentService.setSuppressed(living, true);
            attach(level, state, living);
        }
        double halfLength = state.widthChunks * 16.0 * 0.5;
        // Coarse square prefilter; insideVolume does the exact test. The rotated strip reaches at
        // most halfLength·|cos| + 4·|sin| from the center on x or z. Since halfLength is at least
        // 24, that never exceeds halfLength + 5. Vertically it spans from the target's feet to the
        // build limit.
        AABB area = new AABB(
                state.center.x - halfLength - CAPTURE_VERTICAL_MARGIN,
                state.targetY,
                state.center.z - halfLength - CAPTURE_VERTICAL_MARGIN,
                state.center.x + halfLength + CAPTURE_VERTICAL_MARGIN,
                level.getMaxBuildHeight(),
                state.center.z + halfLength + CAPTURE_VERTICAL_MARGIN);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> candidate != null && candidate.isAlive()
                        && !candidate.getUUID().equals(state.ownerId)
                        && !state.captured.contains(candidate.getUUID())
                        && insideVolume(candidate, state, level))) {
            state.captured.add(living.getUUID());
            PhysicalContainmentService.setSuppressed(living, true);
            attach(level, state, living);
        }
    }

    private static void attach(ServerLevel level, State state, LivingEntity living) {
        if (living.getUUID().equals(state.ownerId)) {
            return;
        }
        // Keeps a live container rather than stacking a new one each pulse.
        if (living.getVehicle() instanceof CalvariaContainmentEntity container
                && !container.isRemoved()) {
            return;
        }
        // Any other vehicle is left so the entity can be mounted on the container.
        if (living.getVehicle() != null) {
            living.stopRiding();
        }
        CalvariaContainmentEntity container = new CalvariaContainmentEntity(
                EntityRegistry.CALVARIA_CONTAINMENT.get(), level);
        container.prepareForPassenger(state.ownerId, living);
        container.setPos(living.getX(), living.getY(), living.getZ());
        // On failure the entity is unsuppressed but stays in captured, so the next scan tries to
        // attach it again.
        if (!level.addFreshEntity(container) || !living.startRiding(container, true)) {
            container.discard();
            PhysicalContainmentService.setSuppressed(living, false);
        }
    }

    private static void pulse(ServerLevel level, ServerPlayer caster, State state,
                              long elapsed, long duration) {
        // The recipe is rebuilt from a copy of the stored tag each pulse so the stored tag is
        // never handed to the spell code.
        SpellRecipe recipe = SpellRecipe.fromNBT(state.recipe.copy());
        if (recipe == null || !recipe.isValid()) {
            return;
        }
        for (UUID id : new ArrayList<>(state.captured)) {
            if (!(level.getEntity(id) instanceof LivingEntity target)
                    || !target.isAlive() || target.getUUID().equals(state.ownerId)
                    || target.isRemoved()) {
                continue;
            }
            // Damage is attributed to the container when the target rides one, otherwise to the
            // caster.
            Entity damageSource = target.getVehicle() instanceof CalvariaContainmentEntity
                    ? target.getVehicle() : caster;
            SpellIntrinsicDamage.apply(caster, damageSource, target,
                    MIADamageTypes.RADIANT, state.damage);
            // The spell components are skipped for a target the intrinsic damage already killed.
            if (!target.isAlive()) {
                continue;
            }
            SpellContext context = new SpellContext(level, recipe, damageSource);
            ChannelProgressService.attach(context, elapsed, duration, state.castId);
            SpellCaster.ApplyComponents(recipe, new SpellSource(caster, state.hand),
                    new SpellTarget(target), context);
        }
    }

    static void onChannelPulse(ServerPlayer caster, ServerLevel level, long elapsed, long duration) {
        State state = STATES.get(caster.getUUID());
        // Pulses in any other dimension or stage are ignored.
        if (state == null || state.stage != Stage.CHANNELING
                || !state.dimension.equals(level.dimension().location())) {
            return;
        }
        scan(level, state);
        pulse(level, caster, state, elapsed, duration);
    }

    static void endChannel(ServerPlayer caster) {
        State state = STATES.get(caster.getUUID());
        if (state != null && state.stage == Stage.CHANNELING) {
            finish(caster, state);
        }
    }

    private static void detach(ServerLevel level, UUID id) {
        PhysicalContainmentService.clearSuppressed(id);
        Entity entity = level.getEntity(id);
        if (entity instanceof LivingEntity living
                && living.getVehicle() instanceof CalvariaContainmentEntity container) {
            living.stopRiding();
            container.discard();
        }
    }

    private static void finish(ServerPlayer player, State state) {
        // Conditional remove: cleanup runs only if this exact state is still registered. A second
        // finish or a newer state for the same player is left alone.
        if (!STATES.remove(player.getUUID(), state)) {
            return;
        }
        // Viewers are told to drop the effect before captured entities are released.
        clearVisual(player, state);
        ServerLevel level = player.serverLevel();
        for (UUID id : new HashSet<>(state.captured)) {
            detach(level, id);
        }
        state.captured.clear();
        // Ends the held-use that drove the channel.
        if (player.isUsingItem()) {
            player.stopUsingItem();
        }
        syncPocketWatch(player);
    }

    public static boolean isReady(Player player) {
        State state = STATES.get(player.getUUID());
        return state != null && state.stage == Stage.READY
                && state.dimension.equals(player.level().dimension().location())
                || player.level().isClientSide() && CLIENT_STAGE == ClientStage.READY;
    }

    public static boolean isPreparing(Player player) {
        State state = STATES.get(player.getUUID());
        return state != null && state.stage == Stage.PREPARING
                && state.dimension.equals(player.level().dimension().location())
                || player.level().isClientSide() && CLIENT_STAGE == ClientStage.PREPARING;
    }

    /**
     * Skips the rest of the wait; only a PREPARING state in the player's current dimension
     * qualifies.
     */
    public static boolean completePreparation(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        if (state == null || state.stage != Stage.PREPARING
                || !state.dimension.equals(player.level().dimension().location())) {
            return false;
        }
        state.stage = Stage.READY;
        syncPocketWatch(player);
        syncVisual(player, state);
        return true;
    }

    public static boolean consumeFirstCastAccepted() {
        // True at most once per accepted first cast on this thread; the decision is cleared when
        // taken.
        if (CAST_DECISION.get() != CastDecision.FIRST_ACCEPTED) {
            return false;
        }
        CAST_DECISION.remove();
        return true;
    }

    public static boolean isChanneling(Player player) {
        State state = STATES.get(player.getUUID());
        return state != null && state.stage == Stage.CHANNELING
                && state.dimension.equals(player.level().dimension().location());
    }

    public static boolean isManaFreeCast(Player player) {
        // The release cast and every cast while channeling are mana free.
        return CAST_DECISION.get() == CastDecision.SECOND_ACCEPTED || isChanneling(player);
    }

    public static boolean isManaFreeCast(Player player, ItemStack stack) {
        return isStarRecipe(stack, player) && isManaFreeCast(player);
    }

    public static boolean isStarRecipe(ItemStack stack, Player player) {
        ISpellDefinition recipe;
        if (stack.getItem() instanceof ICanContainSpell container) {
            recipe = container.getSpell(stack, player);
        } else {
            // getOrCreateTag adds an empty tag to a stack that had none.
            recipe = SpellRecipe.fromNBT(stack.getOrCreateTag());
        }
        return recipe != null && recipe.getShape() != null
                && recipe.getShape().getPart() != null
                && SpellRegistry.STAR_OF_CALVARIA.equals(recipe.getShape().getPart().getRegistryName());
    }

    public static void clearCastContext() {
        CAST_DECISION.remove();
    }

    public static boolean isCaptured(UUID playerId, LivingEntity target) {
        State state = STATES.get(playerId);
        return state != null && state.stage == Stage.CHANNELING
                && !target.getUUID().equals(state.ownerId)
                && state.captured.contains(target.getUUID());
    }

    public static void writePocketWatch(ServerPlayer player, CompoundTag root) {
        State state = STATES.get(player.getUUID());
        // Nothing is written while channeling or in another dimension, so the client reads that as
        // NONE.
        if (state == null || !state.dimension.equals(player.level().dimension().location())
                || state.stage == Stage.CHANNELING) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("status", state.stage == Stage.PREPARING ? "preparing" : "ready");
        if (state.stage == Stage.PREPARING) {
            long remaining = Math.max(0L, state.readyAt - player.serverLevel().getGameTime());
            // Rounds up to whole seconds at 20 ticks each. Example: 21 ticks left shows 2, 0 ticks
            // shows 0.
            tag.putInt("remaining_seconds", (int) ((remaining + 19L) / 20L));
        }
        root.put("star_of_calvaria", tag);
    }

    public static void updateClientPocketState(CompoundTag root) {
        // getCompound yields an empty tag when the key is missing. Any status other than
        // "preparing" counts as READY.
        CompoundTag tag = root.getCompound("star_of_calvaria");
        if (!root.contains("star_of_calvaria") || tag.isEmpty()) {
            CLIENT_STAGE = ClientStage.NONE;
        } else if ("preparing".equals(tag.getString("status"))) {
            CLIENT_STAGE = ClientStage.PREPARING;
        } else {
            CLIENT_STAGE = ClientStage.READY;
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Snapshot because entries are removed while iterating.
        for (Map.Entry<UUID, State> entry : new ArrayList<>(STATES.entrySet())) {
            State state = entry.getValue();
            ServerPlayer player = event.getServer().getPlayerList()
                    .getPlayer(entry.getKey());
            if (player == null || !player.isAlive()
                    || !state.dimension.equals(player.level().dimension().location())) {
                // Conditional remove so a state replaced meanwhile is not cleaned up. The player
                // is resynced either way.
                if (STATES.remove(entry.getKey(), state)) {
                    cleanupState(event.getServer(), state);
                }
                if (player != null) {
                    syncPocketWatch(player);
                }
                continue;
            }
            // 3600 ticks is 180 seconds at 20 ticks per second before the state turns READY.
            if (state.stage != Stage.PREPARING
                    || player.serverLevel().getGameTime() < state.readyAt) {
                continue;
            }
            state.stage = Stage.READY;
            syncPocketWatch(player);
            syncVisual(player, state);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearFor(event.getEntity());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearFor(event.getEntity());
    }

    /**
     * Lowest priority with receiveCanceled sees the final outcome. State is cleared only when no
     * other handler cancelled the death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof Player player) {
            clearFor(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state outlives a server in the same process, so everything is reset here.
        STATES.clear();
        PhysicalContainmentService.clearAll();
        CLIENT_STAGE = ClientStage.NONE;
    }

    private static void clearFor(Player player) {
        State state = STATES.remove(player.getUUID());
        if (state == null) {
            return;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            clearVisual(serverPlayer, state);
        }
        cleanupState(player.getServer(), state);
        if (player instanceof ServerPlayer serverPlayer) {
            syncPocketWatch(serverPlayer);
        }
    }

    /**
     * Captured entities are detached in the state's own dimension. If that level no longer exists,
     * or there is no server, only their suppression is lifted.
     */
    private static void cleanupState(@Nullable MinecraftServer server, State state) {
        if (server != null) {
            boolean foundOriginalDimension = false;
            // Tracks whether any level matched the stored dimension.
            for (ServerLevel dimensionLevel : server.getAllLevels()) {
                if (state.dimension.equals(dimensionLevel.dimension().location())) {
                    foundOriginalDimension = true;
                    for (UUID id : new HashSet<>(state.captured)) {
                        detach(dimensionLevel, id);
                    }
                }
            }
            if (!foundOriginalDimension) {
                for (UUID id : new HashSet<>(state.captured)) {
                    PhysicalContainmentService.clearSuppressed(id);
                }
            }
        } else {
            for (UUID id : new HashSet<>(state.captured)) {
                PhysicalContainmentService.clearSuppressed(id);
            }
        }
        state.captured.clear();
    }

    private static void syncPocketWatch(ServerPlayer player) {
        PocketWatchService.sync(player);
    }

    private static void syncVisual(ServerPlayer player, State state) {
        PacketRegistry.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                visualPacket(state));
    }

    private static void clearVisual(ServerPlayer player, State state) {
        PacketRegistry.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                StarOfCalvariaStateS2CPacket.clear(state.ownerId, state.castId));
    }

    /**
     * Before release center and releaseOrigin are Vec3.ZERO and releaseAt is 0, and those values
     * are sent as they are.
     */
    private static StarOfCalvariaStateS2CPacket visualPacket(State state) {
        StarOfCalvariaStateS2CPacket.Stage stage = switch (state.stage) {
            case PREPARING -> StarOfCalvariaStateS2CPacket.Stage.PREPARING;
            case READY -> StarOfCalvariaStateS2CPacket.Stage.READY;
            case CHANNELING -> StarOfCalvariaStateS2CPacket.Stage.CHANNELING;
        };
        return new StarOfCalvariaStateS2CPacket(state.ownerId, state.castId, stage,
                state.dimension, state.preparationStart, state.readyAt, state.releaseAt,
                state.visualSeed, (float) state.axisX, (float) state.axisZ,
                state.widthChunks, state.releaseOrigin.x, state.releaseOrigin.z,
                state.center.x, state.targetY, state.center.z);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking the caster is sent the current effect, since syncVisual
        // only reached earlier viewers.
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer owner) {
            State state = STATES.get(owner.getUUID());
            if (state == null) {
                return;
            }
            PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    visualPacket(state));
        }
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        // Clears the effect for a viewer that no longer tracks the caster.
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer owner) {
            State state = STATES.get(owner.getUUID());
            if (state == null) {
                return;
            }
            PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    StarOfCalvariaStateS2CPacket.clear(state.ownerId, state.castId));
        }
    }

    private enum Stage { PREPARING, READY, CHANNELING }

    private enum ClientStage { NONE, PREPARING, READY }

    public enum CastDecision {
        FIRST_ACCEPTED,
        RETRY,
        SECOND_ACCEPTED
    }

    private static final class State {
        private final UUID ownerId;
        private final UUID castId;
        private final ResourceLocation dimension;
        private final CompoundTag recipe;
        private final InteractionHand hand;
        private final float yaw;
        private final double axisX;
        private final double axisZ;
        private final float range;
        private final float widthChunks;
        private final float damage;
        private final long preparationStart;
        private final long readyAt;
        private final long visualSeed;
        /**
         * Concurrent set because it is read through isCaptured and changed during scans.
         */
        private final Set<UUID> captured = ConcurrentHashMap.newKeySet();
        private Stage stage = Stage.PREPARING;
        private net.minecraft.world.phys.Vec3 center = net.minecraft.world.phys.Vec3.ZERO;
        private net.minecraft.world.phys.Vec3 releaseOrigin = net.minecraft.world.phys.Vec3.ZERO;
        private double targetY;
        private long releaseAt;

        private State(UUID ownerId, UUID castId, ResourceLocation dimension, CompoundTag recipe,
                      InteractionHand hand, float yaw, double axisX, double axisZ,
                      float range, float widthChunks, float damage,
                      long preparationStart, long readyAt, long visualSeed) {
            this.ownerId = ownerId;
            this.castId = castId;
            this.dimension = dimension;
            // Stored as a copy, independent of the tag written at cast time.
            this.recipe = recipe.copy();
            this.hand = hand;
            this.yaw = yaw;
            this.axisX = axisX;
            this.axisZ = axisZ;
            this.range = range;
            this.widthChunks = widthChunks;
            this.damage = damage;
            this.preparationStart = preparationStart;
            this.readyAt = readyAt;
            this.visualSeed = visualSeed;
        }
    }
}
