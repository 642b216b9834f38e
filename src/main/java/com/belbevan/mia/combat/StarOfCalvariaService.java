/*
 * Runs a two-stage area spell for each player: the first cast pays crimson blood and starts a
 * per-player State that counts down a preparation period, and a later cast, once the server tick
 * handler has marked it ready, picks a target and switches to channeling. Each channel pulse from
 * StarOfCalvariaChannelController rescans a yaw-oriented strip above the target, mounts newly
 * caught living entities in containment entities, and applies radiant damage plus the stored
 * spell's components. STATES holds the server-side state keyed by owner UUID. CAST_DECISION
 * carries the latest cast result on the current thread for the mana and acceptance queries.
 * Logout, dimension change, death, server stop, channel end and tick checks all remove state and
 * release captives.
 */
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

/**
 * Static Forge event subscriber with a private constructor; every member is static and shares the
 * STATES map.
 */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StarOfCalvariaService {
    /**
     * 3600 ticks is three minutes at the standard 20 server ticks per second.
     */
    public static final int PREPARATION_TICKS = 3600;
    public static final int STRIKE_WINDUP_TICKS = 20;
    public static final int PULSE_INTERVAL = 5;
    public static final int BLOOD_COST = 8_000;
    /**
     * Width is measured in chunks of 16 blocks, so the upper clamp of 8 gives a strip 128 blocks
     * long.
     */
    public static final float MAX_WIDTH_CHUNKS = 8.0F;
    /**
     * Despite its name, this margin only widens the X and Z extent of the broad-phase query box in
     * scan.
     */
    private static final double CAPTURE_VERTICAL_MARGIN = 5.0;
    /**
     * Serves as the strip's half-width for capture, and is also the extra padding around the
     * caster when release checks that the caster stands outside the strip.
     */
    private static final double CAPTURE_RADIAL_MARGIN = 4.0;

    /**
     * Holds at most one State per owner UUID. Removal uses the two-argument remove, which removes
     * only if the key still maps to the same State object, so a state that has already been
     * replaced or removed is never cleaned up twice.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Records what the most recent cast on this thread decided, so that later code in the same
     * cast flow can ask consumeFirstCastAccepted or isManaFreeCast without passing the result
     * along.
     */
    private static final ThreadLocal<CastDecision> CAST_DECISION = new ThreadLocal<>();
    /**
     * Client-side mirror of the local player's stage, filled in only by updateClientPocketState
     * from pocket-watch sync data.
     */
    private static volatile ClientStage CLIENT_STAGE = ClientStage.NONE;

    private StarOfCalvariaService() {
    }

    /**
     * Chooses among starting, releasing or refusing: a READY state is released, while a PREPARING
     * or CHANNELING state gives RETRY. With no state at all, blood is charged and a new PREPARING
     * state is stored. Every path writes its result into CAST_DECISION before returning.
     */
    public static CastDecision cast(Player caster, SpellSource source, IModifiedSpellPart<Shape> part,
                                    ISpellDefinition recipe) {
        // Clears any decision left over from an earlier cast on this thread, so a stale
        // FIRST_ACCEPTED or SECOND_ACCEPTED cannot leak into this one.
        CAST_DECISION.remove();
        if (caster instanceof ServerPlayer player) {
            State existing = STATES.get(player.m_20148_());
            if (existing != null && existing.stage != Stage.CHANNELING) {
                if (existing.stage == Stage.READY) {
                    CastDecision result = release(player, source);
                    CAST_DECISION.set(result);
                    return result;
                }
                CAST_DECISION.set(CastDecision.RETRY);
                return CastDecision.RETRY;
            }
            // Only a CHANNELING state reaches this point, because the branch above handles every
            // other existing stage.
            if (existing != null) {
                CAST_DECISION.set(CastDecision.RETRY);
                return CastDecision.RETRY;
            }
            // Blood is charged before the state is created; when payment fails, nothing is stored
            // and the player gets an action-bar message.
            if (!CrimsonBloodService.tryConsume(player, BLOOD_COST)) {
                player.m_5661_(Component.m_237115_("message.mia.insufficient_crimson_blood"), true);
                syncPocketWatch(player);
                CAST_DECISION.set(CastDecision.RETRY);
                return CastDecision.RETRY;
            }
            // The recipe is kept as NBT so it can be rebuilt with SpellRecipe.fromNBT at release
            // and on every pulse.
            CompoundTag nbt = new CompoundTag();
            recipe.writeToNBT(nbt);
            float yaw = player.m_146908_();
            // The strip axis is (cos yaw, sin yaw) in the X/Z plane, and the yaw is fixed at the
            // moment of the first cast. For example, yaw 0 gives an axis of (1, 0), so the strip
            // runs along X.
            double radians = Math.toRadians(yaw);
            long now = player.m_284548_().m_46467_();
            // Clamps range to 16..48, width to 3..8 chunks and damage to at least 0. For example,
            // a range of 60 becomes 48, and a width of 1 becomes 3.
            State state = new State(player.m_20148_(), UUID.randomUUID(),
                    player.m_9236_().m_46472_().m_135782_(), nbt, source.getHand(), yaw,
                    Math.cos(radians), Math.sin(radians),
                    Math.max(16.0F, Math.min(48.0F, part.getValue(Attribute.RANGE))),
                    Math.max(3.0F, Math.min(MAX_WIDTH_CHUNKS, part.getValue(Attribute.WIDTH))),
                    Math.max(0.0F, part.getValue(Attribute.DAMAGE)),
                    now,
                    now + PREPARATION_TICKS,
                    player.m_217043_().m_188505_());
            STATES.put(player.m_20148_(), state);
            syncPocketWatch(player);
            syncVisual(player, state);
            CAST_DECISION.set(CastDecision.FIRST_ACCEPTED);
            return CastDecision.FIRST_ACCEPTED;
        } else {
            // The client can't see STATES, so it predicts the outcome from the mirrored stage: any
            // known stage gives RETRY and none gives FIRST_ACCEPTED.
            CastDecision result = clientCast();
            CAST_DECISION.set(result);
            return result;
        }
    }

    private static CastDecision clientCast() {
        if (CLIENT_STAGE == ClientStage.PREPARING) {
            return CastDecision.RETRY;
        }
        if (CLIENT_STAGE == ClientStage.READY) {
            return CastDecision.RETRY;
        }
        return CastDecision.FIRST_ACCEPTED;
    }

    /**
     * Needs a live living target within the stored range and a caster standing clear of the strip
     * centered on that target. Only then does it freeze the strip's center and height and spawn
     * the channel controller that drives the pulses.
     */
    private static CastDecision release(ServerPlayer player, SpellSource source) {
        State state = STATES.get(player.m_20148_());
        if (state == null || state.stage != Stage.READY) {
            return CastDecision.RETRY;
        }
        LivingEntity target = findTarget(source, state.range);
        // The caster must stand outside the strip plus CAPTURE_RADIAL_MARGIN of padding, so the
        // caster can never be caught by their own channel.
        if (target == null || !isCasterClear(player, state, target.m_20182_())) {
            return CastDecision.RETRY;
        }
        // The recipe is rebuilt from the stored tag here and again on every pulse; an unreadable
        // or invalid recipe leaves the state READY and returns RETRY.
        SpellRecipe recipe = SpellRecipe.fromNBT(state.recipe.m_6426_());
        if (recipe == null || !recipe.isValid()) {
            return CastDecision.RETRY;
        }
        // The stage becomes CHANNELING before the controller is spawned. If spawning fails, the
        // code below rolls the stage back to READY and zeroes releaseAt, so the player can try
        // again.
        state.stage = Stage.CHANNELING;
        state.center = target.m_20182_();
        state.targetY = target.m_20186_();
        state.releaseOrigin = player.m_20182_();
        state.releaseAt = player.m_284548_().m_46467_();
        StarOfCalvariaChannelController channel = new StarOfCalvariaChannelController(
                player.m_284548_(), player, recipe);
        if (!player.m_284548_().m_7967_(channel)) {
            state.stage = Stage.READY;
            state.releaseAt = 0L;
            syncPocketWatch(player);
            return CastDecision.RETRY;
        }
        syncPocketWatch(player);
        syncVisual(player, state);
        return CastDecision.SECOND_ACCEPTED;
    }

    /**
     * Ray-traces from the spell source along its forward vector. Only living entities that are
     * alive and are not the caster count as hits, and the result is checked again after the trace
     * because a block hit or other hit gives null.
     */
    @Nullable
    private static LivingEntity findTarget(SpellSource source, float range) {
        if (source == null || source.getCaster() == null || range <= 0.0F) {
            return null;
        }
        HitResult hit = SpellTargetHelper.rayTrace(
                source.getCaster(), source.getCaster().m_9236_(), source.getOrigin(), source.getForward(),
                true, false, ClipContext.Block.COLLIDER,
                entity -> entity instanceof LivingEntity living
                        && living != source.getCaster() && living.m_6084_(),
                source.getBoundingBox().m_82400_(range), range);
        return hit instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity living
                && living != source.getCaster() && living.m_6084_()
                ? living
                : null;
    }

    /**
     * Reuses the strip overlap test with 4 blocks of padding: with an 8-chunk width, the caster
     * must be more than 68 blocks along the axis, or more than 8 blocks across it, from the
     * center, plus half the caster's box extent.
     */
    private static boolean isCasterClear(ServerPlayer caster, State state, Vec3 center) {
        return !intersectsHorizontal(caster.m_20191_(), center, state, CAPTURE_RADIAL_MARGIN);
    }

    // Overlap test between the box and a strip oriented along the cast yaw, in the horizontal plane.
    private static boolean intersectsHorizontal(AABB box, Vec3 center, State state, double padding) {
        double halfLength = state.widthChunks * 16.0 * 0.5 + padding;
        double halfWidth = CAPTURE_RADIAL_MARGIN + padding;
        double dx = box.m_82399_().f_82479_ - center.f_82479_;
        double dz = box.m_82399_().f_82481_ - center.f_82481_;
        double along = Math.abs(dx * state.axisX + dz * state.axisZ);
        double across = Math.abs(dx * -state.axisZ + dz * state.axisX);
        // Half the box's extent projected onto a rotated axis is |cos|·halfX + |sin|·halfZ. That
        // value is exact for an axis-aligned box, so diagonal strips are not under-counted.
        double alongRadius = Math.abs(state.axisX) * box.m_82362_() * 0.5
                + Math.abs(state.axisZ) * box.m_82385_() * 0.5;
        double acrossRadius = Math.abs(state.axisZ) * box.m_82362_() * 0.5
                + Math.abs(state.axisX) * box.m_82385_() * 0.5;
        return along <= halfLength + alongRadius && across <= halfWidth + acrossRadius;
    }

    /**
     * The vertical range is open: the box top must be above the target's Y at release, and the box
     * bottom must be below m_151558_ of the level.
     */
    private static boolean insideVolume(LivingEntity entity, State state, ServerLevel level) {
        AABB box = entity.m_20191_();
        if (box.f_82292_ <= state.targetY || box.f_82289_ >= level.m_151558_()) {
            return false;
        }
        return intersectsHorizontal(box, state.center, state, 0.0);
    }

    /**
     * Runs at the start of every pulse. It first prunes captured IDs whose entity is unloaded,
     * dead or removed, and re-suppresses and re-attaches the rest, so a failed or broken mount is
     * retried on each pulse. It then adds new living entities inside the strip.
     */
    private static void scan(ServerLevel level, State state) {
        // Iterates over a copy because entries are removed from captured inside the loop.
        for (UUID id : new HashSet<>(state.captured)) {
            if (!(level.m_8791_(id) instanceof LivingEntity living) || !living.m_6084_()
                    || living.m_213877_()) {
                detach(level, id);
                state.captured.remove(id);
                continue;
            }
            PhysicalContainmentService.setSuppressed(living, true);
            attach(level, state, living);
        }
        double halfLength = state.widthChunks * 16.0 * 0.5;
        // Broad-phase square around the center. A strip rotated to any yaw reaches at most
        // halfLength·|cos| + 4·|sin| ≤ sqrt(halfLength² + 16) < halfLength + 5 blocks in X or Z,
        // so this square always contains it.
        AABB area = new AABB(
                state.center.f_82479_ - halfLength - CAPTURE_VERTICAL_MARGIN,
                state.targetY,
                state.center.f_82481_ - halfLength - CAPTURE_VERTICAL_MARGIN,
                state.center.f_82479_ + halfLength + CAPTURE_VERTICAL_MARGIN,
                level.m_151558_(),
                state.center.f_82481_ + halfLength + CAPTURE_VERTICAL_MARGIN);
        // The owner and entities already captured are filtered out here; insideVolume then
        // performs the exact rotated test.
        for (LivingEntity living : level.m_6443_(LivingEntity.class, area,
                candidate -> candidate != null && candidate.m_6084_()
                        && !candidate.m_20148_().equals(state.ownerId)
                        && !state.captured.contains(candidate.m_20148_())
                        && insideVolume(candidate, state, level))) {
            // The ID is recorded even if attach fails below, which lets the first loop of the next
            // scan retry the mount.
            state.captured.add(living.m_20148_());
            PhysicalContainmentService.setSuppressed(living, true);
            attach(level, state, living);
        }
    }

    /**
     * Mounts the living entity in a new CalvariaContainmentEntity unless it is the owner or
     * already rides one that hasn't been removed. Any other vehicle is left first.
     */
    private static void attach(ServerLevel level, State state, LivingEntity living) {
        if (living.m_20148_().equals(state.ownerId)) {
            return;
        }
        if (living.m_20202_() instanceof CalvariaContainmentEntity container
                && !container.m_213877_()) {
            return;
        }
        if (living.m_20202_() != null) {
            living.m_8127_();
        }
        CalvariaContainmentEntity container = new CalvariaContainmentEntity(
                EntityRegistry.CALVARIA_CONTAINMENT.get(), level);
        container.prepareForPassenger(state.ownerId, living);
        container.m_6034_(living.m_20185_(), living.m_20186_(), living.m_20189_());
        // If either spawning the container or mounting with force fails, the container is
        // discarded and suppression is lifted. The entity stays in captured, so pulses still
        // damage it.
        if (!level.m_7967_(container) || !living.m_7998_(container, true)) {
            container.m_146870_();
            PhysicalContainmentService.setSuppressed(living, false);
        }
    }

    /**
     * Applies one pulse to each captured, live, non-owner entity: intrinsic radiant damage first,
     * then the recipe's components with channel progress attached. An entity killed by the damage
     * gets no components.
     */
    private static void pulse(ServerLevel level, ServerPlayer caster, State state,
                              long elapsed, long duration) {
        SpellRecipe recipe = SpellRecipe.fromNBT(state.recipe.m_6426_());
        if (recipe == null || !recipe.isValid()) {
            return;
        }
        for (UUID id : new ArrayList<>(state.captured)) {
            if (!(level.m_8791_(id) instanceof LivingEntity target)
                    || !target.m_6084_() || target.m_20148_().equals(state.ownerId)
                    || target.m_213877_()) {
                continue;
            }
            // Damage and the spell context use the containment entity as their source while the
            // target rides one, and the caster otherwise.
            Entity damageSource = target.m_20202_() instanceof CalvariaContainmentEntity
                    ? target.m_20202_() : caster;
            SpellIntrinsicDamage.apply(caster, damageSource, target,
                    MIADamageTypes.RADIANT, state.damage);
            if (!target.m_6084_()) {
                continue;
            }
            SpellContext context = new SpellContext(level, recipe, damageSource);
            // Passes elapsed and duration with the castId, so components can scale with channel
            // progress for this particular cast.
            ChannelProgressService.attach(context, elapsed, duration, state.castId);
            SpellCaster.ApplyComponents(recipe, new SpellSource(caster, state.hand),
                    new SpellTarget(target), context);
        }
    }

    /**
     * Called by the channel controller. It does nothing unless the owner is CHANNELING in the
     * state's own dimension. Scanning runs before damage, so entities that enter the strip are hit
     * on the same pulse.
     */
    static void onChannelPulse(ServerPlayer caster, ServerLevel level, long elapsed, long duration) {
        State state = STATES.get(caster.m_20148_());
        if (state == null || state.stage != Stage.CHANNELING
                || !state.dimension.equals(level.m_46472_().m_135782_())) {
            return;
        }
        scan(level, state);
        pulse(level, caster, state, elapsed, duration);
    }

    /**
     * Called when the channel ends; only a CHANNELING state is finished, so a PREPARING or READY
     * state survives.
     */
    static void endChannel(ServerPlayer caster) {
        State state = STATES.get(caster.m_20148_());
        if (state != null && state.stage == Stage.CHANNELING) {
            finish(caster, state);
        }
    }

    /**
     * Lifts suppression even when the entity is unloaded, and dismounts and discards the container
     * only when the entity rides a CalvariaContainmentEntity.
     */
    private static void detach(ServerLevel level, UUID id) {
        PhysicalContainmentService.clearSuppressed(id);
        Entity entity = level.m_8791_(id);
        if (entity instanceof LivingEntity living
                && living.m_20202_() instanceof CalvariaContainmentEntity container) {
            living.m_8127_();
            container.m_146870_();
        }
    }

    /**
     * The conditional remove makes finish run at most once per State, even if endChannel is also
     * reached through another cleanup path.
     */
    private static void finish(ServerPlayer player, State state) {
        if (!STATES.remove(player.m_20148_(), state)) {
            return;
        }
        clearVisual(player, state);
        ServerLevel level = player.m_284548_();
        for (UUID id : new HashSet<>(state.captured)) {
            detach(level, id);
        }
        state.captured.clear();
        if (player.m_6117_()) {
            player.m_5810_();
        }
        syncPocketWatch(player);
    }

    /**
     * Because && binds tighter than ||, this is true on the server for a READY state in the
     * player's current dimension, and on a client-side level whenever the mirrored stage is READY.
     */
    public static boolean isReady(Player player) {
        State state = STATES.get(player.m_20148_());
        return state != null && state.stage == Stage.READY
                && state.dimension.equals(player.m_9236_().m_46472_().m_135782_())
                || player.m_9236_().m_5776_() && CLIENT_STAGE == ClientStage.READY;
    }

    public static boolean isPreparing(Player player) {
        State state = STATES.get(player.m_20148_());
        return state != null && state.stage == Stage.PREPARING
                && state.dimension.equals(player.m_9236_().m_46472_().m_135782_())
                || player.m_9236_().m_5776_() && CLIENT_STAGE == ClientStage.PREPARING;
    }

    /**
     * Skips the rest of the countdown, moving a PREPARING state in the player's current dimension
     * straight to READY and resyncing. It returns false in every other case.
     */
    public static boolean completePreparation(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        if (state == null || state.stage != Stage.PREPARING
                || !state.dimension.equals(player.m_9236_().m_46472_().m_135782_())) {
            return false;
        }
        state.stage = Stage.READY;
        syncPocketWatch(player);
        syncVisual(player, state);
        return true;
    }

    /**
     * One-shot read: true only if the last cast on this thread started a new preparation, and
     * reading it clears the value, so a second call returns false.
     */
    public static boolean consumeFirstCastAccepted() {
        if (CAST_DECISION.get() != CastDecision.FIRST_ACCEPTED) {
            return false;
        }
        CAST_DECISION.remove();
        return true;
    }

    public static boolean isChanneling(Player player) {
        State state = STATES.get(player.m_20148_());
        return state != null && state.stage == Stage.CHANNELING
                && state.dimension.equals(player.m_9236_().m_46472_().m_135782_());
    }

    /**
     * Casting is free on the call that performed the release (SECOND_ACCEPTED) and throughout the
     * channel that follows it.
     */
    public static boolean isManaFreeCast(Player player) {
        return CAST_DECISION.get() == CastDecision.SECOND_ACCEPTED || isChanneling(player);
    }

    public static boolean isManaFreeCast(Player player, ItemStack stack) {
        return isStarRecipe(stack, player) && isManaFreeCast(player);
    }

    /**
     * Item stacks that hold a spell resolve it through ICanContainSpell, and other stacks are read
     * as a raw recipe tag. Each step of the shape chain is null-checked before comparing the
     * shape's registry name.
     */
    public static boolean isStarRecipe(ItemStack stack, Player player) {
        ISpellDefinition recipe;
        if (stack.m_41720_() instanceof ICanContainSpell container) {
            recipe = container.getSpell(stack, player);
        } else {
            // m_41784_ (getOrCreateTag) adds an empty tag to a stack that had none.
            recipe = SpellRecipe.fromNBT(stack.m_41784_());
        }
        return recipe != null && recipe.getShape() != null
                && recipe.getShape().getPart() != null
                && SpellRegistry.STAR_OF_CALVARIA.equals(recipe.getShape().getPart().getRegistryName());
    }

    public static void clearCastContext() {
        CAST_DECISION.remove();
    }

    /**
     * Is false outside CHANNELING and always excludes the owner, even if the owner's ID somehow
     * ended up in captured.
     */
    public static boolean isCaptured(UUID playerId, LivingEntity target) {
        State state = STATES.get(playerId);
        return state != null && state.stage == Stage.CHANNELING
                && !target.m_20148_().equals(state.ownerId)
                && state.captured.contains(target.m_20148_());
    }

    /**
     * Adds a star_of_calvaria tag only while PREPARING or READY in the player's current dimension;
     * during channeling the tag is omitted, so the client mirror reads NONE.
     */
    public static void writePocketWatch(ServerPlayer player, CompoundTag root) {
        State state = STATES.get(player.m_20148_());
        if (state == null || !state.dimension.equals(player.m_9236_().m_46472_().m_135782_())
                || state.stage == Stage.CHANNELING) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("status", state.stage == Stage.PREPARING ? "preparing" : "ready");
        if (state.stage == Stage.PREPARING) {
            // Remaining ticks are rounded up to whole seconds, and the value is clamped at zero
            // once readyAt has passed. For example, 21 ticks gives (21 + 19) / 20 = 2 seconds, and
            // 20 ticks gives 1.
            long remaining = Math.max(0L, state.readyAt - player.m_284548_().m_46467_());
            tag.m_128405_("remaining_seconds", (int) ((remaining + 19L) / 20L));
        }
        root.m_128365_("star_of_calvaria", tag);
    }

    public static void updateClientPocketState(CompoundTag root) {
        // m_128469_ (getCompound) yields an empty tag when the key is missing. Any status other
        // than "preparing" counts as READY.
        CompoundTag tag = root.m_128469_("star_of_calvaria");
        if (!root.m_128441_("star_of_calvaria") || tag.m_128456_()) {
            CLIENT_STAGE = ClientStage.NONE;
        } else if ("preparing".equals(tag.m_128461_("status"))) {
            CLIENT_STAGE = ClientStage.PREPARING;
        } else {
            CLIENT_STAGE = ClientStage.READY;
        }
    }

    /**
     * Runs once per tick in the END phase. It drops states whose owner is offline, dead or in
     * another dimension, and turns a PREPARING state into READY once game time reaches readyAt.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Works on a snapshot, so states can be removed while the loop runs.
        for (Map.Entry<UUID, State> entry : new ArrayList<>(STATES.entrySet())) {
            State state = entry.getValue();
            ServerPlayer player = event.getServer().m_6846_()
                    .m_11259_(entry.getKey());
            if (player == null || !player.m_6084_()
                    || !state.dimension.equals(player.m_9236_().m_46472_().m_135782_())) {
                // Cleanup happens only if this exact State was still mapped, which avoids
                // double-releasing captives when another handler already removed it.
                if (STATES.remove(entry.getKey(), state)) {
                    cleanupState(event.getServer(), state);
                }
                if (player != null) {
                    syncPocketWatch(player);
                }
                continue;
            }
            if (state.stage != Stage.PREPARING
                    || player.m_284548_().m_46467_() < state.readyAt) {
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
     * Lowest priority with receiveCanceled lets this handler see the final cancellation result, so
     * a death that another handler cancels keeps the state.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof Player player) {
            clearFor(player);
        }
    }

    /**
     * Drops all state without dismounting entities, and resets the client mirror as well.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        STATES.clear();
        PhysicalContainmentService.clearAll();
        CLIENT_STAGE = ClientStage.NONE;
    }

    /**
     * Unconditional removal: whatever state the player has is cleared, the trackers' visuals are
     * cleared, captives are released and the pocket watch is resynced.
     */
    private static void clearFor(Player player) {
        State state = STATES.remove(player.m_20148_());
        if (state == null) {
            return;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            clearVisual(serverPlayer, state);
        }
        cleanupState(player.m_20194_(), state);
        if (player instanceof ServerPlayer serverPlayer) {
            syncPocketWatch(serverPlayer);
        }
    }

    /**
     * Captives can only be dismounted in the state's own dimension. If that level isn't among the
     * server's levels, or there is no server, only the suppression flags are lifted and the
     * containment entities are left as they are.
     */
    private static void cleanupState(@Nullable MinecraftServer server, State state) {
        if (server != null) {
            boolean foundOriginalDimension = false;
            for (ServerLevel dimensionLevel : server.m_129785_()) {
                if (state.dimension.equals(dimensionLevel.m_46472_().m_135782_())) {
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

    /**
     * Sends to the owner and to every player tracking the owner, so all nearby clients show the
     * same stage.
     */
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
     * Before release, releaseOrigin and center are still their initial zero vectors, and that is
     * what the packet carries during PREPARING and READY.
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
                state.widthChunks, state.releaseOrigin.f_82479_, state.releaseOrigin.f_82481_,
                state.center.f_82479_, state.targetY, state.center.f_82481_);
    }

    /**
     * A player who starts tracking the owner mid-cast receives the current state right away
     * instead of waiting for the next stage change.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer owner) {
            State state = STATES.get(owner.m_20148_());
            if (state == null) {
                return;
            }
            PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    visualPacket(state));
        }
    }

    /**
     * When a viewer stops tracking the owner, they are sent a clear for this castId so the visual
     * doesn't linger.
     */
    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer owner) {
            State state = STATES.get(owner.m_20148_());
            if (state == null) {
                return;
            }
            PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    StarOfCalvariaStateS2CPacket.clear(state.ownerId, state.castId));
        }
    }

    /**
     * Server-side lifecycle: PREPARING until readyAt or completePreparation, READY until release,
     * then CHANNELING until finish.
     */
    private enum Stage { PREPARING, READY, CHANNELING }

    private enum ClientStage { NONE, PREPARING, READY }

    /**
     * RETRY covers every refusal, including a cast during preparation, a cast without blood, a
     * release with no target and a channel already running.
     */
    public enum CastDecision {
        FIRST_ACCEPTED,
        RETRY,
        SECOND_ACCEPTED
    }

    /**
     * Per-owner cast data. The fields set at the first cast are final, while stage, center,
     * releaseOrigin, targetY and releaseAt change at release. captured is a concurrent set so it
     * can be copied and modified during iteration.
     */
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
         * UUIDs of the entities pulled into the strip; entries persist across pulses until they
         * are pruned in scan or cleared at finish or cleanup.
         */
        private final Set<UUID> captured = ConcurrentHashMap.newKeySet();
        private Stage stage = Stage.PREPARING;
        /**
         * Holds the zero vector until release sets it to the target's position.
         */
        private net.minecraft.world.phys.Vec3 center = net.minecraft.world.phys.Vec3.f_82478_;
        private net.minecraft.world.phys.Vec3 releaseOrigin = net.minecraft.world.phys.Vec3.f_82478_;
        private double targetY;
        private long releaseAt;

        private State(UUID ownerId, UUID castId, ResourceLocation dimension, CompoundTag recipe,
                      InteractionHand hand, float yaw, double axisX, double axisZ,
                      float range, float widthChunks, float damage,
                      long preparationStart, long readyAt, long visualSeed) {
            this.ownerId = ownerId;
            this.castId = castId;
            this.dimension = dimension;
            // Stores the result of m_6426_ on the passed tag, rather than the tag itself.
            this.recipe = recipe.m_6426_();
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
