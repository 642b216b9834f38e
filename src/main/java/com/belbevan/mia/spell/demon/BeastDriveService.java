/*
 * Tracks the per-player state of the Beast Drive spell shape: a cast becomes a maw, a maw's kill
 * stores a "tail" spell snapshot, and stored tails soak damage and replay their spells in timed
 * volleys. captureCast stashes the cast's context in PENDING_CASTS, spawnMaw takes it to build the
 * maw and its tail snapshot, and applyMaw casts the spell on the target and sets the caster's
 * focus. Tails, focus and range live in the player's persistent data, while the static maps hold
 * only transient timing and volley state. Every change to that state is followed by sync, which
 * pushes tail count, focus and range to the caster and to players tracking them. Kill rewards in
 * onDeath depend on the BeastDriveApplicationContext scope opened around each spell application
 * still being current when the death fires.
 */
package com.belbevan.mia.spell.demon;

import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.network.BeastDriveStateS2CPacket;
import com.belbevan.mia.registry.EntityRegistry;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.CastPotionReagentTracker;
import com.belbevan.mia.spell.SpellCombinationRules;
import com.belbevan.mia.util.MIATargeting;
import com.mna.api.events.SpellCastEvent;
import com.mna.api.sound.SFX;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.SpellReagent;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.items.sorcery.ItemSpell;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Stateless holder of static Forge event handlers and helpers; all lasting state sits in player
 * persistent data or the static maps below.
 */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BeastDriveService {
    /**
     * Caps how many tails a kill can add, and also bounds precision, so precision values 1 to 5
     * address tail indices 0 to 4.
     */
    public static final int MAX_TAILS = 5;
    /**
     * Delay between volleys and the first deadline set when tails or a new focus appear; on a
     * standard 20 tick server 40 ticks is two seconds.
     */
    public static final int VOLLEY_INTERVAL_TICKS = 40;
    public static final int VOLLEY_STAGGER_TICKS = 2;
    /**
     * Handed to BeastDriveVolleyPlan.retargetDeadline when a maw bite sets the focus.
     */
    public static final int RETARGET_TICKS = 6;
    /**
     * Lifetime sent with each beam packet so clients know how long to draw it.
     */
    public static final int BEAM_VISUAL_TICKS = 14;

    /**
     * Tag keys; ROOT names the compound in persistent data, the others are keys inside it or
     * inside one tail snapshot.
     */
    private static final String ROOT = "mia_beast_drive";
    private static final String FOCUS = "focus_target";
    private static final String FOCUS_DIMENSION = "focus_dimension";
    private static final String VOLLEY_RANGE = "volley_range";
    private static final String TAILS = "tails";
    private static final String REPLAY_SPELL = "spell";
    private static final String CONTEXT = "context_meta";
    private static final String MISSING = "missing_reagents";
    private static final String BREW = "captured_cast_potion";
    private static final String HAND = "hand";
    private static final String MAX_GUARD = "max_guard";
    private static final String REMAINING_GUARD = "remaining_guard";

    /**
     * Shared small threshold for a spent guard and for a horizontal offset too short to have a
     * direction.
     */
    private static final double EPSILON = 1.0E-4;
    /**
     * cos 75 degrees is about 0.2588, so a focus is inside the arc when it lies within 75 degrees
     * either side of body facing, a 150 degree cone.
     */
    private static final double VOLLEY_HALF_ARC_COS = Math.cos(Math.toRadians(75.0));
    /**
     * Context captured at cast time, kept until the maw for that cast is spawned; keyed by player
     * UUID.
     */
    private static final Map<UUID, PendingCast> PENDING_CASTS = new ConcurrentHashMap<>();
    /**
     * Game tick at which the next volley may start, per caster.
     */
    private static final Map<UUID, Long> NEXT_VOLLEY = new ConcurrentHashMap<>();
    /**
     * Volley currently being fired, per caster; absent between volleys.
     */
    private static final Map<UUID, Volley> VOLLEYS = new ConcurrentHashMap<>();
    /**
     * UUIDs of entities whose deaths already paid a reward; only onServerStopped clears it, so one
     * entity can reward at most once per server run.
     */
    private static final Set<UUID> PROCESSED_DEATHS = ConcurrentHashMap.newKeySet();

    private BeastDriveService() {
    }

    /**
     * LOWEST priority runs after other listeners have had a chance to cancel the cast; only
     * uncancelled Beast Drive casts by a server player are recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void captureCast(SpellCastEvent event) {
        ISpellDefinition spell = event.getSpell();
        if (event.isCanceled() || !isBeastDrive(spell)
                || !(event.getSource().getCaster() instanceof ServerPlayer player)) {
            return;
        }
        // A cast without a context records empty metadata so replays still get a valid tag.
        CompoundTag meta = event.getContext() == null ? new CompoundTag() : event.getContext().getMeta().m_6426_();
        LinkedHashSet<ResourceLocation> missing = new LinkedHashSet<>();
        // Records optional reagents the context reported missing, by item registry id, so a replay
        // marks the same reagents missing; the LinkedHashSet drops duplicates and keeps order.
        for (SpellReagent reagent : spell.getReagents(player, event.getSource().getHand(), null)) {
            if (reagent.getOptional() && event.getContext() != null
                    && event.getContext().isReagentMissing(reagent.getReagentStack().m_41720_())) {
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(reagent.getReagentStack().m_41720_());
                if (id != null) {
                    missing.add(id);
                }
            }
        }
        // A captured brew is stored only when the spell has the cast potion part, otherwise an
        // empty stack.
        ItemStack brew = spell.containsPart(SpellRegistry.CAST_POTION)
                ? CastPotionReagentTracker.getReagent(player)
                : ItemStack.f_41583_;
        // Overwrites any earlier pending entry, so a second cast before the maw spawns replaces
        // the first.
        PENDING_CASTS.put(player.m_20148_(), new PendingCast(meta, List.copyOf(missing), brew.m_41777_()));
    }

    /**
     * Reads the spell from the held item; an ItemSpell supplies its own compound for the caster,
     * any other item falls back to the stack's tag.
     */
    public static boolean cancelPrecisionCast(ItemStack stack, Player caster, InteractionHand hand) {
        CompoundTag spellTag = stack.m_41784_();
        if (stack.m_41720_() instanceof ItemSpell itemSpell) {
            spellTag = itemSpell.getSpellCompound(stack, caster);
        }
        return cancelPrecisionCast(SpellRecipe.fromNBT(spellTag), caster);
    }

    /**
     * Returns true for a Beast Drive spell whose rounded precision is 1 to 5, and on the server
     * also deletes the tail at index precision minus one; other spells and precision 0 return
     * false with no change.
     */
    public static boolean cancelPrecisionCast(ISpellDefinition recipe, Player caster) {
        if (!isBeastDrive(recipe)) {
            return false;
        }
        int precision = precision(recipe);
        if (precision <= 0) {
            return false;
        }
        // The client gets the same true result but only the logical server edits the tail list.
        if (!caster.m_9236_().m_5776_()) {
            deleteTail(caster, precision);
        }
        return true;
    }

    /**
     * Removing rather than reading makes each captured cast usable by exactly one maw.
     */
    static PendingCast takePendingCast(Player player) {
        return PENDING_CASTS.remove(player.m_20148_());
    }

    /**
     * Builds the maw for one cast: consumes the pending capture, stores the shape range as the
     * volley range, computes a curved flight path, and prebuilds the tail snapshot the maw will
     * grant on a kill.
     */
    static void spawnMaw(final ServerLevel level, final ServerPlayer caster, final ISpellDefinition recipe,
            final InteractionHand hand, final @Nullable LivingEntity entityTarget, final @Nullable BlockPos blockTarget,
            final Direction blockFace, final boolean physicalBlockHit, final Vec3 endpoint, final Vec3 origin,
            final float radius, final long biteTick) {
        // Without a capture, for example when the cast was not seen by captureCast, the maw runs
        // with empty metadata, no missing reagents and no brew.
        PendingCast pending = takePendingCast(caster);
        if (pending == null) {
            pending = PendingCast.empty();
        }
        CompoundTag playerData = data(caster);
        // Range is stored before sync so clients and later volleys use this cast's range; negative
        // values become 0.
        playerData.m_128350_(VOLLEY_RANGE, Math.max(0.0F, recipe.getShape().getValue(Attribute.RANGE)));
        sync(caster);
        CompoundTag payload = new CompoundTag();
        recipe.writeToNBT(payload);
        // The look vector flattened onto the ground plane; looking straight up or down leaves
        // almost nothing, so the yaw angle is used instead to get a horizontal facing.
        Vec3 flatForward = caster.m_20154_().m_82541_();
        Vec3 horizontalForward = new Vec3(flatForward.f_82479_, 0.0, flatForward.f_82481_);
        if (horizontalForward.m_82556_() < 1.0E-5) {
            double yaw = caster.m_146908_() * Math.PI / 180.0;
            horizontalForward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        }
        horizontalForward = horizontalForward.m_82541_();
        // Horizontal axis perpendicular to facing, forward rotated 90 degrees about Y; facing
        // (0,0,1) gives (-1,0,0). The maw's start and bend are offset along it.
        Vec3 sideAxis = new Vec3(-horizontalForward.f_82481_, 0.0, horizontalForward.f_82479_);
        Vec3 start = BeastDriveMawMotion.spawn(caster.m_146892_(), endpoint, sideAxis);
        Vec3 bend = BeastDriveMawMotion.bend(start, endpoint, sideAxis);
        // Guard is max health times the configured ratio; with 20 max health and a ratio of 0.5
        // the tail would hold 10 guard.
        CompoundTag snapshot = tailSnapshot(payload, pending.contextMeta(), pending.missingReagents(),
                pending.capturedBrew(), hand,
                (float) (caster.m_21233_() * MIACommonConfig.BEAST_DRIVE_TAIL_GUARD_RATIO.get()));
        BeastDriveMawEntity maw = new BeastDriveMawEntity(EntityRegistry.BEAST_DRIVE_MAW.get(),
                level, caster, payload, pending.contextMeta(), pending.missingReagents(), pending.capturedBrew(), hand,
                entityTarget == null ? null : entityTarget.m_20148_(), blockTarget, blockFace, physicalBlockHit,
                start, bend, endpoint, radius, biteTick, snapshot);
        // The visual root position is applied only once the level has accepted the entity.
        if (level.m_7967_(maw)) {
            maw.m_146884_(maw.visualRoot(0.0F));
        }
    }

    /**
     * Applies the maw's spell and reports whether it hit something; false when the caster is gone,
     * dead or in another level, when the recipe is missing or invalid, or when
     * SpellCombinationRules returns a rule violation.
     */
    static boolean applyMaw(final ServerLevel level, final BeastDriveMawEntity maw) {
        if (!(maw.m_19749_() instanceof ServerPlayer caster) || !caster.m_6084_()
                || caster.m_9236_() != level) {
            return false;
        }
        SpellRecipe recipe = maw.recipe();
        if (recipe == null || !recipe.isValid() || SpellCombinationRules.evaluate(recipe) != null) {
            return false;
        }
        UUID primaryId = maw.targetId();
        // The target is looked up by UUID in this level only, so a target that left the level
        // counts as absent.
        LivingEntity primary = primaryId == null ? null
                : level.m_8791_(primaryId) instanceof LivingEntity living ? living : null;
        boolean validPrimary = primary != null && primary.m_6084_() && !primary.m_213877_()
                && MIATargeting.canAutoTarget(caster, primary);
        if (validPrimary) {
            CompoundTag casterData = data(caster);
            // Same focus means same entity UUID in the same dimension; that flag decides how
            // retargetDeadline treats the pending volley deadline.
            boolean sameFocus = casterData.m_128403_(FOCUS)
                    && casterData.m_128342_(FOCUS).equals(primary.m_20148_())
                    && level.m_46472_().m_135782_().toString().equals(casterData.m_128461_(FOCUS_DIMENSION));
            casterData.m_128362_(FOCUS, primary.m_20148_());
            casterData.m_128359_(FOCUS_DIMENSION, level.m_46472_().m_135782_().toString());
            long now = level.m_46467_();
            // putIfAbsent guarantees the compute sees a deadline; a first bite schedules a volley
            // 40 ticks out before any retarget adjustment.
            NEXT_VOLLEY.putIfAbsent(caster.m_20148_(), now + VOLLEY_INTERVAL_TICKS);
            NEXT_VOLLEY.compute(caster.m_20148_(),
                    (id, next) -> BeastDriveVolleyPlan.retargetDeadline(next, now, sameFocus, RETARGET_TICKS));
            sync(caster);
            List<LivingEntity> targets = new ArrayList<>();
            targets.add(primary);
            // With a positive radius, every other auto-targetable living entity in the primary's
            // box grown by the radius is hit too, nearest first; only the primary carries the kill
            // reward.
            double radius = Math.max(0.0, maw.radius());
            if (radius > 0.0) {
                AABB area = primary.m_20191_().m_82400_(radius);
                level.m_6443_(LivingEntity.class, area,
                        candidate -> candidate != primary && MIATargeting.canAutoTarget(caster, candidate)).stream()
                        .sorted(Comparator.comparingDouble(candidate -> primary.m_20280_(candidate)))
                        .forEach(targets::add);
            }
            for (LivingEntity target : targets) {
                boolean reward = target == primary;
                applyToEntity(level, caster, recipe, maw, target, primary.m_20148_(), reward);
            }
        } else if (maw.blockTarget() != null) {
            applyToBlock(level, caster, recipe, maw);
        } else {
            applyToBlock(level, caster, recipe, maw);
        }
        // Reports a hit whenever a valid primary or a block target existed, whatever the spell
        // components returned.
        return validPrimary || maw.blockTarget() != null;
    }

    /**
     * Casts the maw's spell on one entity with a fresh context, tagging it with a MAW marker; only
     * the rewarded primary carries the tail snapshot that onDeath adds on a kill.
     */
    private static ComponentBatchResult applyToEntity(final ServerLevel level, final ServerPlayer caster,
            final SpellRecipe recipe, final BeastDriveMawEntity maw, final LivingEntity target,
            final UUID primaryId, final boolean reward) {
        SpellContext context = context(level, recipe, maw.contextMeta(), maw.missingReagents(), maw.capturedBrew());
        CompoundTag rewardSnapshot = reward ? maw.tailSnapshot() : new CompoundTag();
        BeastDriveApplicationContext.Marker marker = new BeastDriveApplicationContext.Marker(
                BeastDriveApplicationContext.Kind.MAW, caster.m_20148_().toString(), target.m_20148_().toString(),
                reward ? primaryId.toString() : null, rewardSnapshot);
        BeastDriveApplicationContext.writeToContext(context, marker);
        // The scope is open while components apply so a death they cause finds this marker through
        // BeastDriveApplicationContext.current(); try-with-resources closes it even if a component
        // throws.
        try (BeastDriveApplicationContext.Scope ignored = BeastDriveApplicationContext.open(marker)) {
            Map<SpellEffect, ComponentApplicationResult> results = SpellCaster.ApplyComponents(recipe,
                    new SpellSource(caster, maw.hand()), new SpellTarget(target), context);
            return summarize(results);
        }
    }

    /**
     * Casts the maw's spell on its block without offsetting by face; the marker has no target, so
     * no death during it can match a reward.
     */
    private static ComponentBatchResult applyToBlock(final ServerLevel level, final ServerPlayer caster,
            final SpellRecipe recipe, final BeastDriveMawEntity maw) {
        BlockPos block = maw.blockTarget();
        if (block == null) {
            return ComponentBatchResult.FAILURE;
        }
        SpellContext context = context(level, recipe, maw.contextMeta(), maw.missingReagents(), maw.capturedBrew());
        SpellSource source = new SpellSource(caster, maw.hand());
        Map<SpellEffect, ComponentApplicationResult> results;
        try (BeastDriveApplicationContext.Scope ignored = BeastDriveApplicationContext.openMaw(
                caster, null, null, null)) {
            BeastDriveApplicationContext.writeToContext(context,
                    new BeastDriveApplicationContext.Marker(BeastDriveApplicationContext.Kind.MAW,
                    caster.m_20148_().toString(), null, null, new CompoundTag()));
            results = SpellCaster.ApplyComponents(recipe, source,
                    new SpellTarget(block, maw.blockFace()).doNotOffsetFace(), context);
        }
        return summarize(results);
    }

    /**
     * Rebuilds a cast context from stored data: metadata is merged in, stored ids are turned back
     * into items with unknown ids skipped, and the captured brew is set up for replay.
     */
    private static SpellContext context(final ServerLevel level, final SpellRecipe recipe, final CompoundTag metadata,
            final java.util.List<ResourceLocation> missing, final ItemStack brew) {
        SpellContext context = new SpellContext(level, recipe);
        context.getMeta().m_128391_(metadata.m_6426_());
        java.util.List<Item> items = new java.util.ArrayList<>();
        for (ResourceLocation id : missing) {
            Item item = ForgeRegistries.ITEMS.getValue(id);
            if (item != null) {
                items.add(item);
            }
        }
        context.setMissingReagents(items);
        CastPotionReagentTracker.prepareMnemonicReplay(context, brew);
        return context;
    }

    /**
     * Success if any effect succeeded or was delayed; an empty result map counts as FAILURE.
     */
    private static ComponentBatchResult summarize(Map<SpellEffect, ComponentApplicationResult> results) {
        boolean success = results.values().stream().anyMatch(result ->
                result == ComponentApplicationResult.SUCCESS || result == ComponentApplicationResult.DELAYED);
        return success ? ComponentBatchResult.SUCCESS : ComponentBatchResult.FAILURE;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each online player's volley advances once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            tickVolley(player);
        }
    }

    /**
     * Per-tick volley state machine: validate focus, start a volley when tails, focus, arc and
     * deadline allow, fire the planned shot for this tick, and close the volley when its plan
     * completes.
     */
    private static void tickVolley(ServerPlayer caster) {
        CompoundTag data = data(caster);
        ListTag tails = tails(data);
        long now = caster.m_284548_().m_46467_();
        // A dead caster loses the running volley but keeps tails and deadline; clearPlayer handles
        // the rest on death.
        if (!caster.m_6084_()) {
            VOLLEYS.remove(caster.m_20148_());
            return;
        }
        if (!tails.isEmpty()) {
            NEXT_VOLLEY.putIfAbsent(caster.m_20148_(), now + VOLLEY_INTERVAL_TICKS);
        }
        LivingEntity focus = null;
        // The stored focus is rechecked every tick; a gone, protected, cross-level or out-of-range
        // focus is dropped and synced.
        if (data.m_128403_(FOCUS)) {
            Entity selected = focusEntity(caster);
            if (selected instanceof LivingEntity living && validFocus(caster, living)) {
                focus = living;
            } else {
                data.m_128473_(FOCUS);
                data.m_128473_(FOCUS_DIMENSION);
                sync(caster);
            }
        }
        Volley volley = VOLLEYS.get(caster.m_20148_());
        if (volley == null) {
            // With no tails there is nothing to fire, so the deadline and any focus are cleared.
            if (tails.isEmpty()) {
                NEXT_VOLLEY.remove(caster.m_20148_());
                if (data.m_128403_(FOCUS)) {
                    data.m_128473_(FOCUS);
                    data.m_128473_(FOCUS_DIMENSION);
                    sync(caster);
                }
                return;
            }
            if (focus == null || !withinVolleyArc(caster, focus)) {
                return;
            }
            long next = NEXT_VOLLEY.computeIfAbsent(caster.m_20148_(), id -> now + VOLLEY_INTERVAL_TICKS);
            if (now < next) {
                return;
            }
            List<CompoundTag> snapshots = new ArrayList<>();
            // Tails are copied at volley start so guard loss or deletion mid-volley does not
            // change which spells fire.
            for (int i = 0; i < tails.size(); i++) {
                snapshots.add(tails.m_128728_(i).m_6426_());
            }
            volley = new Volley(now, snapshots, focus, volleyRange(data));
            VOLLEYS.put(caster.m_20148_(), volley);
            // The next deadline counts from this volley's start, not its end.
            NEXT_VOLLEY.put(caster.m_20148_(), now + VOLLEY_INTERVAL_TICKS);
        }
        LivingEntity scheduledTarget = scheduledTarget(caster, volley);
        // A negative index means the plan has no shot due on this tick.
        int index = volley.plan.shotIndex(now);
        if (index >= 0) {
            fireTail(caster, index, volley, scheduledTarget);
        }
        // When the plan finishes and every live tail was lost during it, the first fired tail
        // comes back at full guard; three tails all broken by damage mid-volley leave one restored
        // tail.
        if (volley.plan.complete(now)) {
            VOLLEYS.remove(caster.m_20148_(), volley);
            CompoundTag liveData = data(caster);
            ListTag liveTails = tails(liveData);
            if (liveTails.isEmpty() && !volley.tails().isEmpty()) {
                CompoundTag first = volley.tails().get(0).m_6426_();
                first.m_128350_(REMAINING_GUARD, first.m_128457_(MAX_GUARD));
                liveTails.add(first);
                // The list is put back because tails on an absent key returns a detached empty
                // list.
                liveData.m_128365_(TAILS, liveTails);
                sync(caster);
            }
        }
    }

    /**
     * Resolves the volley target each tick; once any check fails the plan marks it lost for the
     * rest of the volley and shots aim at the last tracked point.
     */
    private static LivingEntity scheduledTarget(ServerPlayer caster, Volley volley) {
        if (volley.plan.targetLost()) {
            return null;
        }
        Entity selected = caster.m_284548_().m_8791_(volley.plan.targetId());
        if (!(selected instanceof LivingEntity living)
                || !living.m_6084_() || living.m_213877_()
                || !caster.m_9236_().m_46472_().m_135782_().toString().equals(volley.plan.dimension())
                || living.m_9236_() != caster.m_9236_()
                || MIATargeting.isProtected(caster, living)
                || caster.m_20280_(living) > volley.plan.range() * volley.plan.range()) {
            // Range is compared squared against squared distance; with range 32 the limit is 1024.
            volley.plan.loseTarget();
            return null;
        }
        volley.plan.track(living.m_20191_().m_82399_());
        return living;
    }

    /**
     * Fires one tail: sound and beam always play toward the plan's last target point, but the
     * stored spell is cast only while the scheduled target is still valid.
     */
    private static void fireTail(final ServerPlayer caster, final int index, final Volley volley,
            final @Nullable LivingEntity focus) {
        CompoundTag tail = volley.tails().get(index);
        Vec3 targetPosition = volley.plan.lastTarget();
        Vec3 sourcePosition = tailOrigin(caster, index, volley.tails().size());
        caster.m_284548_().m_6263_(null,
                sourcePosition.f_82479_, sourcePosition.f_82480_, sourcePosition.f_82481_,
                SoundEvents.f_12001_, SoundSource.PLAYERS, 0.25f, 1.1f);
        syncBeam(caster, index, sourcePosition, targetPosition);
        if (focus == null) {
            return;
        }
        // The replay uses the spell, context, reagent list, brew and hand saved in the snapshot,
        // not the caster's current item.
        SpellRecipe recipe = SpellRecipe.fromNBT(tail.m_128469_(REPLAY_SPELL).m_6426_());
        if (recipe == null || !recipe.isValid()) {
            return;
        }
        SpellContext context = context(caster.m_284548_(), recipe, tail.m_128469_(CONTEXT), missing(tail),
                ItemStack.m_41712_(tail.m_128469_(BREW)));
        // A TAIL marker with an empty snapshot; a kill by it only repairs the front tail's guard
        // in onDeath.
        BeastDriveApplicationContext.Marker marker = new BeastDriveApplicationContext.Marker(
                BeastDriveApplicationContext.Kind.TAIL, caster.m_20148_().toString(), focus.m_20148_().toString(),
                focus.m_20148_().toString(), new CompoundTag());
        BeastDriveApplicationContext.writeToContext(context, marker);
        try (BeastDriveApplicationContext.Scope ignored = BeastDriveApplicationContext.open(marker)) {
            SpellCaster.ApplyComponents(recipe, new SpellSource(caster, hand(tail)),
                    new SpellTarget(focus), context);
        }
        caster.m_284548_().m_6263_(null,
                targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_,
                SFX.Spell.Impact.Single.ENDER, SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /**
     * A focus must be alive, present, in the caster's level, not protected, and within volley
     * range; range 32 allows squared distance up to 1024.
     */
    private static boolean validFocus(ServerPlayer caster, LivingEntity target) {
        if (!target.m_6084_() || target.m_213877_() || target.m_9236_() != caster.m_9236_()
                || MIATargeting.isProtected(caster, target)) {
            return false;
        }
        float range = volleyRange(data(caster));
        return caster.m_20280_(target) <= range * range;
    }

    private static boolean withinVolleyArc(ServerPlayer caster, LivingEntity target) {
        // Horizontal offset from the caster's feet to the target's centre; a target almost
        // straight above or below counts as inside.
        Vec3 horizontal = target.m_20191_().m_82399_().m_82546_(caster.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (horizontal.m_82556_() < EPSILON) {
            return true;
        }
        // 0.017453292 is pi/180, turning body yaw degrees into radians; yaw 0 gives forward
        // (0,0,1).
        float yaw = caster.f_20883_ * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
        return forward.m_82526_(horizontal.m_82541_()) >= VOLLEY_HALF_ARC_COS;
    }

    /**
     * Each tail's launch point sits above and behind the body: height times 0.42 plus 1.22, 0.66
     * back, and slot times 0.77 sideways; a 1.8-tall player gets a height of about 1.976.
     */
    private static Vec3 tailOrigin(final ServerPlayer caster, final int index, final int count) {
        float bodyYaw = caster.f_20883_ * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.m_14031_(bodyYaw), 0.0, Mth.m_14089_(bodyYaw));
        // Horizontal perpendicular to forward; forward (0,0,1) gives (1,0,0).
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        double slot = BeastDriveTailLayout.slot(index, count);
        return caster.m_20182_().m_82520_(0.0, caster.m_20206_() * 0.42 + 1.22, 0.0)
                .m_82546_(forward.m_82490_(0.66)).m_82549_(right.m_82490_(slot * 0.77));
    }

    /**
     * Lets tails absorb a player's damage after all other listeners; cancelled events,
     * non-positive amounts and one excluded damage type pass untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void absorbDamage(LivingDamageEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || event.getAmount() <= 0.0f || event.getSource().m_276093_(DamageTypes.f_286979_)) {
            return;
        }
        CompoundTag data = data(player);
        ListTag tails = tails(data);
        if (tails.isEmpty()) {
            return;
        }
        // The front tail soaks damage until its guard is spent, then the next one takes over.
        float remaining = event.getAmount();
        // Guards [3, 5] against 6 damage: the front takes 3 and is removed, the next takes 3 and
        // keeps 2, and 0 damage remains. A tail with zero guard is removed on its turn, so the
        // loop always shrinks the list or the remaining damage.
        while (remaining > 0.0f && !tails.isEmpty()) {
            CompoundTag front = tails.m_128728_(0);
            float guard = Math.max(0.0f, front.m_128457_(REMAINING_GUARD));
            float consumed = Math.min(remaining, guard);
            front.m_128350_(REMAINING_GUARD, guard - consumed);
            remaining -= consumed;
            if (guard - consumed <= EPSILON) {
                tails.remove(0);
            }
        }
        event.setAmount(Math.max(0.0f, remaining));
        // Writing the list back keeps the change when tails returned a detached list.
        data.m_128365_(TAILS, tails);
        sync(player);
    }

    /**
     * Player deaths wipe that player's Beast Drive state including tails; other deaths end volleys
     * and focus on the entity and may reward the caster whose spell killed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled()) {
            return;
        }
        LivingEntity dead = event.getEntity();
        if (dead instanceof ServerPlayer player) {
            clearPlayer(player, true);
            return;
        }
        MinecraftServer server = dead.m_20194_();
        // Matching volleys keep firing at the death spot instead of a live entity.
        for (Volley volley : VOLLEYS.values()) {
            if (!volley.plan.targetLost() && volley.plan.targetId().equals(dead.m_20148_())
                    && volley.plan.dimension().equals(dead.m_9236_().m_46472_().m_135782_().toString())) {
                volley.plan.loseTargetAt(dead.m_20191_().m_82399_());
            }
        }
        if (server != null) {
            for (ServerPlayer online : server.m_6846_().m_11314_()) {
                CompoundTag playerData = data(online);
                if (playerData.m_128403_(FOCUS) && playerData.m_128342_(FOCUS).equals(dead.m_20148_())) {
                    playerData.m_128473_(FOCUS);
                    playerData.m_128473_(FOCUS_DIMENSION);
                    sync(online);
                }
            }
        }
        // A reward needs a current marker whose target is the dead entity; PROCESSED_DEATHS.add
        // fails for a repeat, so one entity rewards once.
        BeastDriveApplicationContext.Marker marker = BeastDriveApplicationContext.current();
        if (marker == null || marker.targetId() == null || !marker.targetId().equals(dead.m_20148_().toString())
                || !PROCESSED_DEATHS.add(dead.m_20148_())) {
            return;
        }
        UUID ownerId;
        try {
            // A malformed owner id in the marker ends handling quietly.
            ownerId = UUID.fromString(marker.ownerId());
        } catch (IllegalArgumentException ignored) {
            return;
        }
        ServerPlayer owner = server == null ? null : server.m_6846_().m_11259_(ownerId);
        if (owner == null) {
            return;
        }
        CompoundTag data = data(owner);
        ListTag tails = tails(data);
        // A maw kill of its own primary adds the stored snapshot while fewer than MAX_TAILS tails
        // exist, else restores the front tail's guard; a tail kill only restores the front tail.
        if (marker.kind() == BeastDriveApplicationContext.Kind.MAW
                && marker.rewardTargetId() != null
                && marker.rewardTargetId().equals(marker.targetId())
                && !marker.rewardSnapshot().m_128456_()) {
            if (tails.size() < MAX_TAILS) {
                tails.add(marker.rewardSnapshot().m_6426_());
            } else {
                repairFront(tails);
            }
        } else if (marker.kind() == BeastDriveApplicationContext.Kind.TAIL) {
            repairFront(tails);
        }
        data.m_128365_(TAILS, tails);
        sync(owner);
    }

    /**
     * Refills only the front tail, the next one absorbDamage will drain.
     */
    private static void repairFront(ListTag tails) {
        if (!tails.isEmpty()) {
            CompoundTag front = tails.m_128728_(0);
            front.m_128350_(REMAINING_GUARD, front.m_128457_(MAX_GUARD));
        }
    }

    /**
     * Null when no focus is stored or it was stored in another dimension than the caster's current
     * one.
     */
    private static Entity focusEntity(ServerPlayer caster) {
        CompoundTag data = data(caster);
        if (!data.m_128403_(FOCUS)
                || !caster.m_9236_().m_46472_().m_135782_().toString()
                .equals(data.m_128461_(FOCUS_DIMENSION))) {
            return null;
        }
        return caster.m_284548_().m_8791_(data.m_128342_(FOCUS));
    }

    /**
     * Sends tail count, focus network id (-1 when unresolved) and volley range to the player and
     * everyone tracking them.
     */
    public static void sync(ServerPlayer player) {
        CompoundTag data = data(player);
        int focusId = -1;
        Entity focus = focusEntity(player);
        if (focus != null) {
            focusId = focus.m_19879_();
        }
        PacketRegistry.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                BeastDriveStateS2CPacket.state(player.m_20148_(), tails(data).size(), focusId, volleyRange(data)));
    }

    /**
     * The beam packet carries the current game time and BEAM_VISUAL_TICKS so clients can time the
     * visual.
     */
    private static void syncBeam(ServerPlayer player, int tailIndex, Vec3 start, Vec3 target) {
        PacketRegistry.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                BeastDriveStateS2CPacket.beam(player.m_20148_(), tailIndex, start, target,
                        player.m_284548_().m_46467_(), BEAM_VISUAL_TICKS));
    }

    /**
     * Same state as sync, built for sending to a single viewer.
     */
    public static BeastDriveStateS2CPacket packet(ServerPlayer player) {
        CompoundTag data = data(player);
        Entity focus = focusEntity(player);
        return BeastDriveStateS2CPacket.state(player.m_20148_(), tails(data).size(),
                focus == null ? -1 : focus.m_19879_(), volleyRange(data));
    }

    /**
     * Returns copies of each snapshot, so editing them leaves the stored tails unchanged.
     */
    public static List<CompoundTag> pocketWatchTails(ServerPlayer player) {
        ListTag tails = tails(data(player));
        List<CompoundTag> copies = new ArrayList<>();
        for (int i = 0; i < tails.size(); i++) {
            copies.add(tails.m_128728_(i).m_6426_());
        }
        return copies;
    }

    /**
     * 10 is the compound tag type; a missing or non-compound root is replaced with an empty
     * compound before it is returned.
     */
    private static CompoundTag data(Player player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(ROOT, 10)) {
            persistent.m_128365_(ROOT, new CompoundTag());
        }
        return persistent.m_128469_(ROOT);
    }

    /**
     * Reads tails as a list of compounds; when the key is absent a new empty list is returned that
     * is not stored, so callers must put it back after changes.
     */
    private static ListTag tails(CompoundTag data) {
        return data.m_128437_(TAILS, 10);
    }

    /**
     * 99 matches any numeric tag; with no stored range the default is 32 blocks, and negatives
     * become 0.
     */
    private static float volleyRange(CompoundTag data) {
        return data.m_128425_(VOLLEY_RANGE, 99)
                ? Math.max(0.0f, data.m_128457_(VOLLEY_RANGE))
                : 32.0f;
    }

    /**
     * Reads the string list (type 8) of missing reagent ids; entries that do not parse are
     * skipped.
     */
    private static java.util.List<ResourceLocation> missing(CompoundTag tail) {
        java.util.List<ResourceLocation> result = new java.util.ArrayList<>();
        net.minecraft.nbt.ListTag list = tail.m_128437_(MISSING, 8);
        for (net.minecraft.nbt.Tag tag : list) {
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_7916_());
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Stored as 1 for the off hand; every other value means the main hand.
     */
    private static InteractionHand hand(CompoundTag tail) {
        return tail.m_128451_(HAND) == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * Builds one tail snapshot from copies of the spell and context, the missing ids as strings,
     * the brew only when it is non-empty, the hand as 0 or 1, and full guard clamped at 0.
     */
    static CompoundTag tailSnapshot(final CompoundTag spell, final CompoundTag context,
            final java.util.List<ResourceLocation> missing, final ItemStack brew,
            final InteractionHand hand, final float maxGuard) {
        CompoundTag tail = new CompoundTag();
        tail.m_128365_(REPLAY_SPELL, spell.m_6426_());
        tail.m_128365_(CONTEXT, context.m_6426_());
        net.minecraft.nbt.ListTag missingTag = new net.minecraft.nbt.ListTag();
        for (ResourceLocation id : missing) {
            missingTag.add(net.minecraft.nbt.StringTag.m_129297_(id.toString()));
        }
        tail.m_128365_(MISSING, missingTag);
        if (brew != null && !brew.m_41619_()) {
            tail.m_128365_(BREW, brew.m_41739_(new CompoundTag()));
        }
        tail.m_128405_(HAND, hand == InteractionHand.OFF_HAND ? 1 : 0);
        tail.m_128350_(MAX_GUARD, Math.max(0.0f, maxGuard));
        tail.m_128350_(REMAINING_GUARD, Math.max(0.0f, maxGuard));
        return tail;
    }

    /**
     * Precision 1 deletes the first tail; an index past the end changes nothing. Emptying the list
     * also clears focus and volley timing so no volley starts with nothing to fire.
     */
    private static void deleteTail(Player player, int precision) {
        if (player.m_9236_().m_5776_()) {
            return;
        }
        CompoundTag data = data(player);
        ListTag tails = tails(data);
        int index = precision - 1;
        if (index >= 0 && index < tails.size()) {
            tails.remove(index);
        }
        data.m_128365_(TAILS, tails);
        if (tails.isEmpty()) {
            data.m_128473_(FOCUS);
            data.m_128473_(FOCUS_DIMENSION);
            NEXT_VOLLEY.remove(player.m_20148_());
            VOLLEYS.remove(player.m_20148_());
        }
        if (player instanceof ServerPlayer serverPlayer) {
            sync(serverPlayer);
        }
    }

    /**
     * Transient maps and focus are always cleared; tails and range are wiped only when
     * clearPersistent is set, so logging out keeps them.
     */
    private static void clearPlayer(ServerPlayer player, boolean clearPersistent) {
        NEXT_VOLLEY.remove(player.m_20148_());
        VOLLEYS.remove(player.m_20148_());
        PENDING_CASTS.remove(player.m_20148_());
        CompoundTag data = data(player);
        data.m_128473_(FOCUS);
        data.m_128473_(FOCUS_DIMENSION);
        if (clearPersistent) {
            data.m_128473_(TAILS);
            data.m_128473_(VOLLEY_RANGE);
        }
        sync(player);
    }

    /**
     * Changing dimension drops focus and any volley, but tails and range stay.
     */
    @SubscribeEvent
    public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CompoundTag data = data(player);
            data.m_128473_(FOCUS);
            data.m_128473_(FOCUS_DIMENSION);
            NEXT_VOLLEY.remove(player.m_20148_());
            VOLLEYS.remove(player.m_20148_());
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayer(player, false);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    /**
     * After a death respawn both the old and the new player entity are wiped, so no tails survive
     * death.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath() || !(event.getOriginal() instanceof ServerPlayer original)) {
            return;
        }
        clearPlayer(original, true);
        if (event.getEntity() instanceof ServerPlayer replacement) {
            clearPlayer(replacement, true);
        }
    }

    /**
     * A player who begins tracking another player gets that player's current state at once.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer caster) {
            PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet(caster));
        }
    }

    /**
     * All static maps are emptied so no timing, pending casts or reward marks carry into a later
     * server run in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING_CASTS.clear();
        NEXT_VOLLEY.clear();
        VOLLEYS.clear();
        PROCESSED_DEATHS.clear();
    }

    /**
     * A spell counts as Beast Drive only when its shape part's registry name equals
     * SpellRegistry.BEAST_DRIVE; a null spell, shape or part returns false.
     */
    private static boolean isBeastDrive(@Nullable ISpellDefinition spell) {
        return spell != null && spell.getShape() != null && spell.getShape().getPart() != null
                && SpellRegistry.BEAST_DRIVE.equals(
                spell.getShape().getPart().getRegistryName());
    }

    /**
     * The cast sends the call to the ISpellDefinition overload; without it this method would call
     * itself.
     */
    private static boolean isBeastDrive(@Nullable SpellRecipe recipe) {
        return isBeastDrive((ISpellDefinition) recipe);
    }

    /**
     * Precision is rounded then clamped to 0..5: 2.6 becomes 3, 7 becomes 5, negatives become 0.
     */
    private static int precision(ISpellDefinition recipe) {
        if (recipe == null || recipe.getShape() == null) {
            return 0;
        }
        return Mth.m_14045_(Math.round(recipe.getShape().getValue(Attribute.PRECISION)), 0, MAX_TAILS);
    }

    /**
     * Holds a cast's metadata, missing reagent ids and brew between captureCast and spawnMaw; the
     * compact constructor copies each part, so later changes to the caller's objects do not reach
     * it.
     */
    private record PendingCast(CompoundTag contextMeta, java.util.List<ResourceLocation> missingReagents,
                               ItemStack capturedBrew) {
        private PendingCast {
            contextMeta = contextMeta.m_6426_();
            missingReagents = java.util.List.copyOf(missingReagents);
            capturedBrew = capturedBrew.m_41777_();
        }

        private static PendingCast empty() {
            return new PendingCast(new CompoundTag(), java.util.List.of(), ItemStack.f_41583_);
        }
    }

    /**
     * Two shared instances stand for success and failure of one component batch.
     */
    private record ComponentBatchResult(boolean success) {
        private static final ComponentBatchResult SUCCESS = new ComponentBatchResult(true);
        private static final ComponentBatchResult FAILURE = new ComponentBatchResult(false);
    }

    /**
     * A running volley: the tail snapshots fixed at its start and the plan that times each shot,
     * built from the target's UUID, dimension, the volley range and the target's centre.
     */
    private static final class Volley {
        private final java.util.List<CompoundTag> tails;
        private final BeastDriveVolleyPlan plan;

        private Volley(final long startTick, final java.util.List<CompoundTag> tails,
                final LivingEntity target, final float range) {
            this.tails = java.util.List.copyOf(tails);
            this.plan = new BeastDriveVolleyPlan(startTick, tails.size(), target.m_20148_(),
                    target.m_9236_().m_46472_().m_135782_().toString(), range, target.m_20191_().m_82399_());
        }

        private java.util.List<CompoundTag> tails() {
            return tails;
        }
    }
}
