/*
 * Keeps at most one water mirror per dimension in a concurrent map and drives it through the
 * FORMING, ACTIVE and FADING phases. A formation controller opens a slot with beginFormation and
 * resolves it through completeFormation or interruptFormation. The server tick then pulses an
 * active mirror every 30 ticks: it queues lances at nearby targets and lands them 18 ticks later
 * with intrinsic damage and the captured spell. A Slot changes only in its lance queue and next
 * pulse tick. Each phase change therefore builds a new Slot and swaps it in with compare-and-set
 * map calls, and a state packet goes to the dimension only when the swap succeeds. Player events
 * fade a player's mirrors and resend the current state.
 */
package com.belbevan.mia.spell.fey;

import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.network.WaterMirrorLancesS2CPacket;
import com.belbevan.mia.network.WaterMirrorStateS2CPacket;
import com.belbevan.mia.registry.MIADamageTypes;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;
import com.belbevan.mia.util.MIATargeting;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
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
 * Tracks the one-per-dimension water mirror through its forming, active and fading phases.  While active, the
 * captured spell payload is applied to every lance that lands.
 */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WaterMirrorService {
    /**
     * An active mirror queues a new volley every 30 ticks, and the first volley comes 30 ticks
     * after activation.
     */
    private static final int PULSE_TICKS = 30;
    /**
     * A volley queued at tick 1000 is applied on the first server tick at or after 1018.
     */
    private static final int LANCE_IMPACT_DELAY_TICKS = 18;
    /**
     * A fade lasts 10 ticks from its start; after that the slot is removed and a clear packet is
     * sent.
     */
    public static final int FADE_TICKS = 10;
    /**
     * Targets must lie within 12 blocks above or below the caster, both when queued (box height)
     * and when landing.
     */
    private static final double VERTICAL_HALF_HEIGHT = 12.0D;
    /**
     * One entry per dimension key. Slot does not override equals, so replace and remove compare by
     * identity, and a stale Slot never overwrites a newer phase.
     */
    private static final Map<ResourceKey<Level>, Slot> SLOTS = new ConcurrentHashMap<>();

    private WaterMirrorService() {}

    /**
     * True only for an ACTIVE slot in the player's current dimension that this player owns.
     */
    public static boolean hasActive(Player player) {
        Slot slot = SLOTS.get(player.m_9236_().m_46472_());
        return slot != null && slot.phase == Phase.ACTIVE && slot.ownerId.equals(player.m_20148_());
    }

    /**
     * Any phase counts here, including a fading slot whose end has passed but which has not been
     * removed yet, because this does not go through liveSlot.
     */
    public static boolean hasAny(Level level) {
        return SLOTS.get(level.m_46472_()) != null;
    }

    /**
     * Any live slot in any phase blocks the cast, whoever owns it; returns true after sending the
     * occupied message.
     */
    public static boolean rejectIfDimensionOccupied(ServerPlayer player) {
        Slot slot = liveSlot(player.m_284548_());
        if (slot == null) return false;
        player.m_5661_(Component.m_237115_("message.mia.water_mirror.dimension_occupied"), true);
        return true;
    }

    /**
     * Only the owner of an ACTIVE mirror can cancel it. The fade uses the current visual age, so a
     * cancel 200 ticks after formation began fades from age 200.
     */
    public static boolean cancelIfActive(Player player) {
        if (!(player instanceof ServerPlayer server)) return false;
        Slot slot = liveSlot(server.m_284548_());
        if (slot == null || slot.phase != Phase.ACTIVE || !slot.ownerId.equals(player.m_20148_())) return false;
        startFading(server.m_284548_(), slot, visualAge(server.m_284548_(), slot));
        return true;
    }

    /**
     * putIfAbsent makes the claim atomic: when two casters race for one dimension, the second gets
     * the occupied message and false. Unlike rejectIfDimensionOccupied, an expired fading slot
     * still blocks here until it is removed.
     */
    static boolean beginFormation(ServerPlayer caster, UUID castId, long seed, Vec3 focusDirection, long startTick) {
        ServerLevel level = caster.m_284548_();
        Slot candidate = Slot.forming(caster.m_20148_(), castId, level.m_46472_(), seed, focusDirection, startTick);
        Slot existing = SLOTS.putIfAbsent(level.m_46472_(), candidate);
        if (existing != null) {
            caster.m_5661_(Component.m_237115_("message.mia.water_mirror.dimension_occupied"), true);
            return false;
        }
        sync(level, WaterMirrorStateS2CPacket.forming(caster.m_20148_(), castId, level.m_46472_().m_135782_(),
                seed, (float) candidate.focusDirection.f_82479_, (float) candidate.focusDirection.f_82480_,
                (float) candidate.focusDirection.f_82481_, startTick));
        return true;
    }

    static void completeFormation(ServerPlayer caster, UUID castId, SpellRecipe recipe, InteractionHand hand) {
        ServerLevel level = caster.m_284548_();
        Slot forming = SLOTS.get(level.m_46472_());
        // Ignores a slot that has already changed phase, or that belongs to a different cast or
        // owner, so a late or repeated controller removal does nothing.
        if (forming == null || forming.phase != Phase.FORMING || !forming.castId.equals(castId)
                || !forming.ownerId.equals(caster.m_20148_())) return;
        CompoundTag payload = new CompoundTag(); recipe.writeToNBT(payload);
        long now = level.m_46467_();
        // Radius and damage come from the recipe shape and are clamped to at least 0. A negative
        // attribute gives an empty area or zero damage instead of inverted bounds.
        Slot active = forming.active(payload, hand, Math.max(0F, recipe.getShape().getValue(Attribute.RADIUS)),
                Math.max(0F, recipe.getShape().getValue(Attribute.DAMAGE)), now);
        // If another transition replaced the forming slot first, completion is dropped and no
        // cooldown is marked.
        if (!SLOTS.replace(level.m_46472_(), forming, active)) return;
        // The cooldown is marked only after the swap succeeds, using a copy of the stack in the
        // chosen hand.
        PrivateSpellCooldownService.markActivation(caster, recipe, caster.m_21120_(hand).m_41777_());
        sync(level, WaterMirrorStateS2CPacket.active(caster.m_20148_(), castId, level.m_46472_().m_135782_(),
                active.seed, (float) active.focusDirection.f_82479_, (float) active.focusDirection.f_82480_,
                (float) active.focusDirection.f_82481_, active.formationStart));
    }

    /**
     * Matches on cast id and FORMING phase only, not on owner. The controller's age is clamped to
     * 0..500 by startFading.
     */
    static void interruptFormation(ServerLevel level, UUID castId, int formationAge) {
        Slot slot = SLOTS.get(level.m_46472_());
        if (slot == null || slot.phase != Phase.FORMING || !slot.castId.equals(castId)) return;
        startFading(level, slot, formationAge);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        for (Map.Entry<ResourceKey<Level>, Slot> entry : SLOTS.entrySet()) {
            ServerLevel level = server.m_129880_(entry.getKey());
            Slot slot = entry.getValue();
            // A slot whose dimension no longer resolves is dropped without a clear packet.
            if (level == null) { SLOTS.remove(entry.getKey(), slot); continue; }
            long now = level.m_46467_();
            if (slot.phase == Phase.FADING) {
                // Removing by value fails if liveSlot already removed the slot, so the clear
                // packet is never sent twice.
                if (now >= slot.phaseEnd && SLOTS.remove(entry.getKey(), slot))
                    sync(level, WaterMirrorStateS2CPacket.clear(slot.ownerId, slot.castId, level.m_46472_().m_135782_()));
                continue;
            }
            if (slot.phase == Phase.FORMING) {
                // A formation whose controller never resolved is faded out after a short grace period.
                if (now > slot.formationStart + WaterMirrorFormationController.FORMATION_TICKS + 20L)
                    startFading(level, slot, WaterMirrorFormationController.FORMATION_TICKS);
                continue;
            }
            // The owner is looked up by UUID among online players. An offline owner, or one that
            // fails valid(), fades the mirror.
            ServerPlayer caster = server.m_6846_().m_11259_(slot.ownerId);
            if (caster == null || !valid(caster, slot)) {
                startFading(level, slot, visualAge(level, slot));
                continue;
            }
            // Queueing runs before landing, so lances queued this tick still wait their 18 ticks.
            if (now >= slot.nextPulse) { slot.nextPulse = now + PULSE_TICKS; queueLances(caster, slot, now); }
            landLances(caster, slot, now);
        }
    }

    /**
     * Removes a fading slot whose end tick has passed, so callers between server ticks do not see
     * it. Any other slot, or a fade still running, is returned as is.
     */
    private static Slot liveSlot(ServerLevel level) {
        Slot slot = SLOTS.get(level.m_46472_());
        if (slot == null || slot.phase != Phase.FADING || level.m_46467_() < slot.phaseEnd) return slot;
        if (SLOTS.remove(level.m_46472_(), slot))
            sync(level, WaterMirrorStateS2CPacket.clear(slot.ownerId, slot.castId, level.m_46472_().m_135782_()));
        return null;
    }

    /**
     * Builds a FADING copy that ends 10 ticks from now, with its age clamped to 0..500. If the map
     * no longer holds expected, another transition won and nothing is sent. The copy has no
     * payload and an empty lance list, so lances still pending never land.
     */
    private static void startFading(ServerLevel level, Slot expected, int frozenAge) {
        long now = level.m_46467_();
        Slot fading = expected.fading(now, now + FADE_TICKS,
                Mth.m_14045_(frozenAge, 0, WaterMirrorFormationController.PRESENTATION_TICKS));
        if (!SLOTS.replace(level.m_46472_(), expected, fading)) return;
        sync(level, WaterMirrorStateS2CPacket.fading(expected.ownerId, expected.castId, level.m_46472_().m_135782_(),
                expected.seed, (float) expected.focusDirection.f_82479_, (float) expected.focusDirection.f_82480_,
                (float) expected.focusDirection.f_82481_, now, fading.phaseEnd, fading.frozenFormationAge));
    }

    /**
     * Valid means m_6084_ is true, m_5833_ is false and the caster is still in the slot's
     * dimension.
     */
    private static boolean valid(ServerPlayer caster, Slot state) {
        return caster.m_6084_() && !caster.m_5833_() && caster.m_9236_().m_46472_().equals(state.dimension);
    }

    private static void queueLances(ServerPlayer caster, Slot state, long now) {
        ServerLevel level = caster.m_284548_();
        Vec3 origin = caster.m_20182_(); double radius = state.radius;
        // The query box is a square of side 2 × radius and 24 blocks tall around the caster,
        // narrowed to a circle by horizontalDistanceSqr. For example, radius 5 admits a target at
        // dx 3, dz 4 (9 + 16 = 25) but not one at dx 4, dz 4 (32).
        AABB area = new AABB(origin.f_82479_ - radius, origin.f_82480_ - VERTICAL_HALF_HEIGHT, origin.f_82481_ - radius,
                origin.f_82479_ + radius, origin.f_82480_ + VERTICAL_HALF_HEIGHT, origin.f_82481_ + radius);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, entity ->
                MIATargeting.canAutoTarget(caster, entity) && horizontalDistanceSqr(origin, entity.m_20182_()) <= radius * radius
                        && caster.m_142582_(entity));
        // Nearest first by squared distance, with UUID breaking ties so equal distances give a
        // fixed order.
        targets.sort(Comparator.comparingDouble((LivingEntity entity) -> entity.m_20280_(caster))
                .thenComparing(Entity::m_20148_));
        // Caps a volley at the configured number of targets. A cap of 0 or below, or no targets,
        // sends nothing.
        int safetyCap = Math.min(targets.size(), MIACommonConfig.WATER_MIRROR_TARGET_SAFETY_CAP.get());
        if (safetyCap <= 0) return;
        List<WaterMirrorLancesS2CPacket.Lance> packetLances = new ArrayList<>(safetyCap);
        long impactTick = now + LANCE_IMPACT_DELAY_TICKS;
        for (int index = 0; index < safetyCap; index++) {
            LivingEntity target = targets.get(index);
            // The tick is part of the seed, so the same target gets a different seed on each
            // pulse.
            long seed = mixSeed(state.seed, target.m_20148_(), now);
            state.lances.add(new Lance(target.m_20148_(), target.m_19879_(), now, impactTick, seed));
            packetLances.add(new WaterMirrorLancesS2CPacket.Lance(target.m_19879_(), now, impactTick, seed,
                    target.m_20185_(), target.m_20186_(), target.m_20189_()));
        }
        // One packet per volley goes to every player in the caster's dimension, carrying target
        // positions as of queue time.
        PacketRegistry.CHANNEL.send(PacketDistributor.DIMENSION.with(level::m_46472_),
                new WaterMirrorLancesS2CPacket(caster.m_20148_(), state.castId, packetLances));
    }

    /**
     * Takes out every lance whose impact tick has arrived, then decodes the stored payload once
     * for the whole batch.
     */
    private static void landLances(ServerPlayer caster, Slot state, long now) {
        List<Lance> due = new ArrayList<>();
        Iterator<Lance> iterator = state.lances.iterator();
        while (iterator.hasNext()) {
            Lance lance = iterator.next();
            if (now >= lance.impactTick) { due.add(lance); iterator.remove(); }
        }
        if (due.isEmpty()) return;
        SpellRecipe recipe = SpellRecipe.fromNBT(state.payload.m_6426_());
        // A payload that no longer decodes to a valid recipe fades the mirror at once, and the due
        // lances are discarded.
        if (!recipe.isValid()) { startFading(caster.m_284548_(), state, visualAge(caster.m_284548_(), state)); return; }
        ServerLevel level = caster.m_284548_();
        SpellSource source = new SpellSource(caster, state.hand);
        SpellContext context = new SpellContext(level, recipe);
        for (Lance queued : due) {
            Entity live = level.m_8791_(queued.targetId);
            // Each target is rechecked against the caster's current position at impact. By UUID it
            // must still resolve to the same living entity in this level, and it must still be
            // targetable, pass m_6084_, be within 12 blocks vertically, be inside the radius and
            // be in sight. Otherwise that lance is skipped silently.
            if (!(live instanceof LivingEntity target) || !MIATargeting.canAutoTarget(caster, target)
                    || !target.m_20148_().equals(queued.targetId)
                    || !target.m_6084_() || target.m_9236_() != level
                    || Math.abs(target.m_20186_() - caster.m_20186_()) > VERTICAL_HALF_HEIGHT
                    || horizontalDistanceSqr(caster.m_20182_(), target.m_20182_()) > state.radius * state.radius
                    || !caster.m_142582_(target)) continue;
            // Intrinsic piercing damage lands first. The spell components are then applied inside
            // a scope opened with the same damage value, and try-with-resources closes it even if
            // applying them throws.
            SpellIntrinsicDamage.apply(caster, caster, target, MIADamageTypes.SPELL_PIERCING, state.damage);
            try (WaterMirrorApplicationContext.Scope ignored =
                         WaterMirrorApplicationContext.open(state.damage)) {
                SpellCaster.ApplyComponents(recipe, source, new SpellTarget(target), context);
            }
        }
    }

    /**
     * Ignores height; the vertical range is checked separately.
     */
    private static double horizontalDistanceSqr(Vec3 left, Vec3 right) {
        double dx = left.f_82479_ - right.f_82479_, dz = left.f_82481_ - right.f_82481_;
        return dx * dx + dz * dz;
    }
    /**
     * XOR mix in which the low UUID half is rotated 21 bits, so equal halves do not cancel each
     * other.
     */
    private static long mixSeed(long seed, UUID target, long tick) {
        return seed ^ target.getMostSignificantBits() ^ Long.rotateLeft(target.getLeastSignificantBits(), 21) ^ tick;
    }

    /**
     * Fades every non-fading slot this owner holds in any dimension. A slot whose dimension no
     * longer resolves is left for the tick loop to drop.
     */
    private static void fadeOwnedSlots(MinecraftServer server, UUID ownerId) {
        for (Map.Entry<ResourceKey<Level>, Slot> entry : SLOTS.entrySet()) {
            Slot slot = entry.getValue(); if (!slot.ownerId.equals(ownerId) || slot.phase == Phase.FADING) continue;
            ServerLevel level = server.m_129880_(entry.getKey()); if (level != null) startFading(level, slot, visualAge(level, slot));
        }
    }
    /**
     * Sends only the player's current dimension's live slot, and only to this player, so someone
     * arriving mid-cast sees the mirror's current phase.
     */
    private static void syncCurrent(ServerPlayer player) {
        Slot slot = liveSlot(player.m_284548_()); if (slot == null) return;
        PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), slot.packet());
    }
    private static void sync(ServerLevel level, WaterMirrorStateS2CPacket packet) {
        PacketRegistry.CHANNEL.send(PacketDistributor.DIMENSION.with(level::m_46472_), packet);
    }

    /**
     * Ticks since formation began, clamped to 0..500. With formationStart 1000, now 1200 gives 200
     * and now 2000 gives 500.
     */
    private static int visualAge(ServerLevel level, Slot slot) {
        return (int) Math.max(0L, Math.min(WaterMirrorFormationController.PRESENTATION_TICKS,
                level.m_46467_() - slot.formationStart));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) syncCurrent(player);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The player's mirrors fade first, then the new dimension's state is sent to them.
        fadeOwnedSlots(player.m_20194_(), player.m_20148_());
        syncCurrent(player);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Acts only on clones after death, and finds slots by the original entity's UUID.
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer player)) return;
        fadeOwnedSlots(player.m_20194_(), event.getOriginal().m_20148_());
        syncCurrent(player);
    }
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) fadeOwnedSlots(player.m_20194_(), player.m_20148_());
    }
    /**
     * Runs at the lowest priority and also receives canceled events, but returns on a canceled
     * death, so a prevented death keeps the mirror.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        fadeOwnedSlots(player.m_20194_(), player.m_20148_());
    }
    /**
     * Drops all slots without sending packets, so nothing carries over to a later server start in
     * the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) { SLOTS.clear(); }

    private enum Phase { FORMING, ACTIVE, FADING }

    /**
     * Every field is final except nextPulse, and only the lances list's contents change, both
     * while ACTIVE. The payload is null outside ACTIVE.
     */
    private static final class Slot {
        private final UUID ownerId, castId;
        private final ResourceKey<Level> dimension;
        private final Phase phase; private final long seed, formationStart, phaseStart, phaseEnd;
        private final Vec3 focusDirection;
        private final int frozenFormationAge;
        private final CompoundTag payload; private final InteractionHand hand;
        private final float radius, damage; private final List<Lance> lances; private long nextPulse;
        private Slot(UUID owner, UUID cast, ResourceKey<Level> dimension, Phase phase, long seed, Vec3 focusDirection,
                     long formationStart, long phaseStart, long phaseEnd, int frozenFormationAge,
                     CompoundTag payload, InteractionHand hand, float radius, float damage, List<Lance> lances,
                     long nextPulse) {
            this.ownerId = owner; this.castId = cast; this.dimension = dimension; this.phase = phase; this.seed = seed;
            this.focusDirection = focusDirection;
            this.formationStart = formationStart; this.phaseStart = phaseStart; this.phaseEnd = phaseEnd;
            this.frozenFormationAge = frozenFormationAge; this.payload = payload; this.hand = hand;
            this.radius = radius; this.damage = damage; this.lances = lances; this.nextPulse = nextPulse;
        }
        /**
         * The direction is normalised and phaseEnd is start + 300. Payload is null and radius and
         * damage are 0 until completion.
         */
        private static Slot forming(UUID owner, UUID cast, ResourceKey<Level> dimension, long seed,
                                    Vec3 focusDirection, long start) {
            return new Slot(owner, cast, dimension, Phase.FORMING, seed, focusDirection.m_82541_(), start, start,
                    start + WaterMirrorFormationController.FORMATION_TICKS, 0, null,
                    InteractionHand.MAIN_HAND, 0F, 0F, new ArrayList<>(), 0L);
        }
        /**
         * An active slot never ends on its own (phaseEnd Long.MAX_VALUE). Its frozen age is the
         * full 300 and its first pulse is 30 ticks after now.
         */
        private Slot active(CompoundTag payload, InteractionHand hand, float radius, float damage, long now) {
            return new Slot(ownerId, castId, dimension, Phase.ACTIVE, seed, focusDirection, formationStart, now,
                    Long.MAX_VALUE, WaterMirrorFormationController.FORMATION_TICKS, payload.m_6426_(), hand, radius, damage,
                    new ArrayList<>(), now + PULSE_TICKS);
        }
        /**
         * Keeps hand, radius and damage, but has no payload and gets a new empty lance list.
         */
        private Slot fading(long start, long end, int frozenFormationAge) {
            return new Slot(ownerId, castId, dimension, Phase.FADING, seed, focusDirection, formationStart, start, end,
                    frozenFormationAge, null, hand, radius, damage, new ArrayList<>(), 0L);
        }
        /**
         * Rebuilds the state packet for the current phase; syncCurrent uses it for a single
         * player.
         */
        private WaterMirrorStateS2CPacket packet() {
            ResourceLocation level = dimension.m_135782_();
            return switch (phase) {
                case FORMING -> WaterMirrorStateS2CPacket.forming(ownerId, castId, level, seed,
                        (float) focusDirection.f_82479_, (float) focusDirection.f_82480_,
                        (float) focusDirection.f_82481_, formationStart);
                case ACTIVE -> WaterMirrorStateS2CPacket.active(ownerId, castId, level, seed,
                        (float) focusDirection.f_82479_, (float) focusDirection.f_82480_,
                        (float) focusDirection.f_82481_, formationStart);
                case FADING -> WaterMirrorStateS2CPacket.fading(ownerId, castId, level, seed,
                        (float) focusDirection.f_82479_, (float) focusDirection.f_82480_,
                        (float) focusDirection.f_82481_, phaseStart, phaseEnd, frozenFormationAge);
            };
        }
    }
    /**
     * One queued hit. The target UUID finds it again at impact; the entity id, ticks and seed
     * match what clients were sent.
     */
    private record Lance(UUID targetId, int targetEntityId, long startTick, long impactTick, long seed) {}
}
