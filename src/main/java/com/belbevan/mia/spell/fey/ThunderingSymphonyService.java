/*
 * Keeps each player's Thundering Symphony effect on the server and fires a burst wherever the
 * player arrives after a supported teleport. toggle starts or ends an effect in STATES, and
 * queueVerification records a teleport in PENDING. The END-phase server tick confirms that
 * teleport a tick later and calls trigger, which damages nearby targets, applies the stored recipe
 * to each and sends a burst packet. The tick also ends expired or invalid effects, and each start
 * or end is mirrored to tracking clients with SymphonyStateS2CPacket.
 */
package com.belbevan.mia.spell.fey;

import com.belbevan.mia.compat.MagiChemCompat;
import com.belbevan.mia.network.SymphonyBurstS2CPacket;
import com.belbevan.mia.network.SymphonyStateS2CPacket;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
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

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ThunderingSymphonyService {
    /**
     * A teleport awaiting confirmation. created and expiry are server ticks, with expiry two ticks
     * after creation.
     */
    private record Pending(UUID player, String source, Vec3 departure, Vec3 requested,
                           long expiry, long created) {}

    private static final class State {
        private final UUID castId;
        private final CompoundTag payload;
        private final InteractionHand hand;
        private final float radius;
        private final float damage;
        private final long seed;
        private final long endTick;
        /**
         * Mutable so the dimension handler can carry the effect across a dimension change instead
         * of letting valid() end it.
         */
        private String dimension;

        private State(UUID castId, CompoundTag payload, InteractionHand hand,
                      float radius, float damage, long seed, long endTick,
                      String dimension) {
            this.castId = castId;
            this.payload = payload.m_6426_();
            this.hand = hand;
            this.radius = radius;
            this.damage = damage;
            this.seed = seed;
            this.endTick = endTick;
            this.dimension = dimension;
        }
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Every access is inside synchronized (PENDING).
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Maps a player|source|tick fingerprint to the tick it fired, so one source triggers at most
     * once per player per tick. Entries older than two ticks are pruned each server tick.
     */
    private static final Map<String, Long> COMPLETED = new HashMap<>();

    private ThunderingSymphonyService() {}

    /**
     * Returns true when the cast should count as cancelled: an active effect was ended, the caster
     * is not a ServerPlayer, or the recipe is invalid. Returns false after starting an effect, and
     * false with no change when the level's m_5776_() holds.
     */
    public static boolean toggle(Player caster, ISpellDefinition definition,
                                 InteractionHand hand) {
        if (caster.m_9236_().m_5776_()) return false;
        State prior = STATES.remove(caster.m_20148_());
        if (prior != null) {
            if (caster instanceof ServerPlayer player) {
                syncInactive(player, prior.castId);
            }
            return true;
        }
        if (!(caster instanceof ServerPlayer player)) return true;
        SpellRecipe recipe = definition instanceof SpellRecipe spell
                ? spell : SpellRecipe.fromNBT(serialize(definition));
        if (!recipe.isValid()) return true;
        long now = player.f_8924_.m_129783_().m_46467_();
        // Counted at 20 ticks per unit after MagiChemCompat adjusts it. For example, 180 ends the
        // effect 3600 ticks after now, and at least one tick is always added.
        float duration = MagiChemCompat.positiveDuration(player,
                Math.max(1F, recipe.getShape().getValue(Attribute.DURATION)));
        // Radius and damage are clamped at zero. The seed goes to clients through syncActive and
        // is mixed with the tick in each burst packet.
        State state = new State(UUID.randomUUID(), serialize(recipe), hand,
                Math.max(0F, recipe.getShape().getValue(Attribute.RADIUS)),
                Math.max(0F, recipe.getShape().getValue(Attribute.DAMAGE)),
                player.m_217043_().m_188505_(),
                now + Math.max(1L, Math.round(duration * 20F)),
                player.m_9236_().m_46472_().m_135782_().toString());
        STATES.put(player.m_20148_(), state);
        syncActive(player, state);
        return false;
    }

    public static boolean cancelIfActive(Player caster) {
        if (caster.m_9236_().m_5776_()) return false;
        State state = STATES.remove(caster.m_20148_());
        if (state == null) return false;
        if (caster instanceof ServerPlayer player) {
            syncInactive(player, state.castId);
        }
        return true;
    }

    public static boolean hasActive(Player player) {
        return STATES.containsKey(player.m_20148_());
    }

    public static void trigger(ServerPlayer caster, String source, Vec3 arrival) {
        State state = STATES.get(caster.m_20148_());
        if (state == null || !valid(caster, state)) return;
        long now = caster.f_8924_.m_129783_().m_46467_();
        String fingerprint = caster.m_20148_() + "|" + source + "|" + now;
        // A second trigger from the same source in the same tick finds its fingerprint already
        // present and stops here.
        if (COMPLETED.putIfAbsent(fingerprint, now) != null) return;
        SpellRecipe recipe = SpellRecipe.fromNBT(state.payload.m_6426_());
        // A stored recipe that no longer reads as valid ends the effect instead of firing.
        if (!recipe.isValid()) {
            remove(caster, state);
            return;
        }
        // The box only narrows the query. The filter keeps targets whose squared distance is at
        // most radius squared, so radius 3 admits up to 9 and drops the box corners.
        AABB box = new AABB(arrival, arrival).m_82400_(state.radius);
        List<LivingEntity> targets = caster.m_284548_().m_6443_(
                LivingEntity.class, box,
                target -> MIATargeting.canAutoTarget(caster, target)
                        && target.m_20182_().m_82557_(arrival)
                        <= state.radius * state.radius);
        // Nearest first, with ties broken by UUID, so targets are hit in a fixed order.
        targets.sort(Comparator
                .comparingDouble((LivingEntity target) ->
                        target.m_20182_().m_82557_(arrival))
                .thenComparing(Entity::m_20148_));
        SpellSource spellSource = new SpellSource(caster, state.hand);
        SpellContext context = new SpellContext(caster.m_284548_(), recipe);
        for (LivingEntity target : targets) {
            SpellIntrinsicDamage.apply(caster, caster, target,
                    DamageTypes.f_268679_, state.damage);
            SpellCaster.ApplyComponents(recipe, spellSource,
                    new SpellTarget(target), context);
        }
        PacketRegistry.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster),
                new SymphonyBurstS2CPacket(state.castId, arrival,
                        state.radius, state.seed ^ now));
    }

    public static void queueVerification(ServerPlayer caster, String source,
                                         Vec3 departure, Vec3 requested) {
        // Only players with an active effect are queued, and the entry waits for the tick check
        // instead of firing now.
        if (!hasActive(caster)) return;
        long now = caster.f_8924_.m_129783_().m_46467_();
        synchronized (PENDING) {
            PENDING.add(new Pending(caster.m_20148_(), source, departure,
                    requested, now + 2L, now));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        long now = event.getServer().m_129783_().m_46467_();
        for (ServerPlayer p : event.getServer().m_6846_().m_11314_()) {
            State s = STATES.get(p.m_20148_());
            if (s != null && (!valid(p, s) || now >= s.endTick)) remove(p, s);
        }
        synchronized (PENDING) {
            Iterator<Pending> it = PENDING.iterator();
            while (it.hasNext()) {
                Pending pending = it.next();
                // An entry is skipped in its creation tick, so the position check happens later.
                // An entry created at tick 100 is checked at tick 101 and removed whether or not
                // it fires.
                if (now <= pending.created) continue;
                it.remove();
                ServerPlayer p = event.getServer().m_6846_()
                        .m_11259_(pending.player);
                // Fires only if the player is online and the tick is not past expiry. The player
                // must also have moved more than 0.05 blocks (0.0025 squared) from the departure
                // and be within 4 blocks (16 squared) of the requested point. The burst centres on
                // the actual position.
                if (p == null || now > pending.expiry
                        || p.m_20182_().m_82557_(pending.departure) <= 0.0025
                        || p.m_20182_().m_82557_(pending.requested) >= 16) continue;
                trigger(p, pending.source, p.m_20182_());
            }
        }
        // Entries stored at tick 100 are dropped at tick 103, when 103 - 100 exceeds 2.
        COMPLETED.entrySet().removeIf(e -> now - e.getValue() > 2L);
    }

    private static boolean valid(ServerPlayer p, State s) {
        // Requires m_6084_() true, m_5833_() false, and the recorded dimension to match the
        // player's current one.
        return p.m_6084_() && !p.m_5833_()
                && s.dimension.equals(p.m_9236_().m_46472_().m_135782_().toString());
    }

    private static void remove(ServerPlayer p, State s) {
        STATES.remove(p.m_20148_());
        syncInactive(p, s.castId);
    }

    private static CompoundTag serialize(ISpellDefinition d) {
        CompoundTag t = new CompoundTag();
        d.writeToNBT(t);
        return t;
    }

    private static void syncActive(ServerPlayer p, State s) {
        PacketRegistry.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF
                        .with(() -> p),
                new SymphonyStateS2CPacket(p.m_20148_(), s.castId, true,
                        p.m_9236_().m_46472_().m_135782_(), s.endTick, s.seed));
    }

    private static void syncInactive(ServerPlayer p, UUID cast) {
        PacketRegistry.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF
                        .with(() -> p),
                SymphonyStateS2CPacket.inactive(p.m_20148_(), cast));
    }

    /**
     * Also drops the player's queued teleports so none fire after the effect is gone.
     */
    private static void clear(Player p) {
        State s = STATES.remove(p.m_20148_());
        if (s != null && p instanceof ServerPlayer sp) syncInactive(sp, s.castId);
        synchronized (PENDING) {
            PENDING.removeIf(q -> q.player.equals(p.m_20148_()));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        clear(e.getEntity());
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        // Only a death respawn clears, for both the old and the new player object.
        if (e.isWasDeath()) {
            clear(e.getOriginal());
            clear(e.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void death(LivingDeathEvent e) {
        // Lowest priority with receiveCanceled lets this see whether an earlier listener cancelled
        // the death; only a death that stands clears the effect.
        if (!e.isCanceled() && e.getEntity() instanceof Player p) clear(p);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            State s = STATES.get(p.m_20148_());
            if (s == null) return;
            // Rewrites the stored dimension and resends the active state, so the effect survives
            // the change.
            s.dimension = p.m_9236_().m_46472_().m_135782_().toString();
            syncActive(p, s);
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e) {
        if (!(e.getEntity() instanceof ServerPlayer viewer)
                || !(e.getTarget() instanceof ServerPlayer caster)) return;
        State s = STATES.get(caster.m_20148_());
        if (s != null) {
            // A new viewer gets the active state sent only to itself.
            PacketRegistry.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> viewer),
                    new SymphonyStateS2CPacket(caster.m_20148_(), s.castId, true,
                            caster.m_9236_().m_46472_().m_135782_(),
                            s.endTick, s.seed));
        }
    }

    @SubscribeEvent
    public static void stopTracking(PlayerEvent.StopTracking e) {
        if (!(e.getEntity() instanceof ServerPlayer viewer)
                || !(e.getTarget() instanceof ServerPlayer caster)) return;
        State s = STATES.get(caster.m_20148_());
        if (s != null) {
            // The stopping viewer is told the cast is inactive, though the effect itself
            // continues.
            PacketRegistry.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> viewer),
                    SymphonyStateS2CPacket.inactive(caster.m_20148_(), s.castId));
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // The maps are static, so emptying them keeps nothing from one server run into the next in
        // the same process.
        STATES.clear();
        synchronized (PENDING) {
            PENDING.clear();
        }
        COMPLETED.clear();
    }
}
