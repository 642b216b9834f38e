/*
 * Runs a per-player frost field that is toggled on by a spell, stored server-side in ACTIVE, and
 * mirrored to clients as packets. While a field lasts, the end-of-tick server handler pulses it
 * every 20 ticks to add frost stacks to living entities inside its cylinder, and casts the stored
 * spell's components on a target when a stack update reports true. Melee hits on targets inside a
 * field pass through three steps: onLivingHurt scales the damage and parks a PendingMelee,
 * onLivingDamage confirms it on the same tick, and resolvePendingTransitions applies the freeze at
 * the end of the tick. Each field keeps its own per-target progress map, and logout, dimension
 * change, death and server stop clear the shared state.
 */
package com.belbevan.mia.combat;

import com.belbevan.mia.compat.MagiChemCompat;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.network.DistantSeaOfFrostStateS2CPacket;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.spell.CrimsonBloodService;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;
import com.belbevan.mia.spell.offfield.OffFieldCancellation;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayList;
import java.util.Map;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-authoritative Distant Sea of Frost field.
 *
 * <p>Each active field has its own target progress, so acting on one target
 * never advances another target.
 */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DistantSeaOfFrostService {
    /**
     * Ticks between field pulses; a new field's first pulse is due this many ticks after
     * activation.
     */
    private static final int PULSE_INTERVAL = 20;
    private static final int ENCRUSTED_DURATION = 240;
    private static final int IDEA_FROZEN_DURATION = 240;
    /**
     * Ticks a target must wait, per field, before another melee hit on it is counted.
     */
    private static final int MELEE_ICD = 10;

    /**
     * Active fields keyed by owner id; each owner has at most one field because toggle removes any
     * existing entry before creating one.
     */
    private static final Map<UUID, FieldState> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Melee hits awaiting confirmation or resolution, keyed by the struck entity's id, so a newer
     * hit on the same target replaces the older entry.
     */
    private static final Map<UUID, PendingMelee> PENDING_MELEE = new ConcurrentHashMap<>();
    /**
     * One flag for the local player's field on the client side, separate from the server's ACTIVE
     * map.
     */
    private static volatile boolean CLIENT_ACTIVE;

    private DistantSeaOfFrostService() {
    }

    /**
     * Client side only flips CLIENT_ACTIVE and returns its previous value; server side returns
     * false only when a new field is stored and true in every other case, including deactivation,
     * cooldown, overlap and lack of blood. Deactivation happens first, so a second cast ends the
     * field without cooldown checks or cost.
     */
    public static boolean toggle(
        Player caster,
        ISpellDefinition recipe,
        IModifiedSpellPart<Shape> shape,
        InteractionHand hand
    ) {
        UUID ownerId = caster.m_20148_();
        if (caster.m_9236_().m_5776_()) {
            boolean wasActive = CLIENT_ACTIVE;
            CLIENT_ACTIVE = !CLIENT_ACTIVE;
            return wasActive;
        }
        if (!(caster instanceof ServerPlayer player)) {
            return true;
        }

        // Removing before any other check makes toggling off unconditional; sync then sends the
        // inactive state.
        FieldState existing = ACTIVE.remove(ownerId);
        if (existing != null) {
            sync(player);
            return true;
        }
        if (PrivateSpellCooldownService.rejectIfCoolingDown(player, recipe)) {
            return true;
        }

        // Attributes are clamped to minimums, so a width of 8 still gives a 16-block radius and a
        // height of 2 gives 4.
        float width = Math.max(16.0F, shape.getValue(Attribute.WIDTH));
        float height = Math.max(4.0F, shape.getValue(Attribute.HEIGHT));
        float durationSeconds = MagiChemCompat.positiveDuration(
            player, Math.max(1.0F, shape.getValue(Attribute.DURATION)));
        // Seconds become ticks at 20 per second, so 5 seconds gives 100 ticks; the result is never
        // below 1.
        int duration = Math.max(1, Math.round(durationSeconds * 20.0F));
        long now = player.m_284548_().m_46467_();
        Vec3 center = player.m_20182_();
        // The overlap and blood checks come before anything is stored, so a rejected cast consumes
        // no blood and sets no cooldown.
        if (overlapsAnotherField(player, center, width, height)) {
            player.m_5661_(
                Component.m_237115_("message.mia.idea_blood.overlap"),
                true
            );
            return true;
        }
        // Costs 1000 blood; on failure the owner is re-synced so the client's toggle state matches
        // the server's.
        if (!CrimsonBloodService.tryConsume(
            player, 1000
        )) {
            player.m_5661_(
                Component.m_237115_("message.mia.insufficient_crimson_blood"),
                true
            );
            sync(player);
            return true;
        }
        // Captured after every rejection check, so the casting stack is taken only for a cast that
        // succeeds.
        ItemStackHolder stack = ItemStackHolder.capture(caster, hand);

        // The caster's position gives the center and the base height; the random value becomes the
        // visual seed sent to clients.
        FieldState state = new FieldState(
            player.m_20148_(), player.m_9236_().m_46472_().m_135782_(),
            center.f_82479_, center.f_82481_, center.f_82480_, width, height,
            serialize(recipe), hand, player.m_217043_().m_188505_(),
            now, now + duration, now + PULSE_INTERVAL
        );
        ACTIVE.put(ownerId, state);
        // Cooldown is marked only after the field is stored, using the captured stack.
        PrivateSpellCooldownService.markActivation(player, recipe, stack.stack());
        sync(player);
        return false;
    }

    /**
     * Client side reads the local flag and server side checks the map, so the answer depends on
     * which side the player object belongs to.
     */
    public static boolean hasActive(Player player) {
        return player.m_9236_().m_5776_()
            ? CLIENT_ACTIVE : ACTIVE.containsKey(player.m_20148_());
    }

    public static void setClientActive(boolean active) {
        CLIENT_ACTIVE = active;
    }

    public static void clearClientState() {
        CLIENT_ACTIVE = false;
    }

    @Nullable
    public static FieldSnapshot activeField(Player owner) {
        FieldState state = ACTIVE.get(owner.m_20148_());
        return state == null ? null : state.snapshot();
    }

    /**
     * Consumes the owner's active field and returns the summed damage of its
     * stored spell, but only when the field is in the owner's dimension and
     * has at least 3600 ticks remaining; otherwise returns 0.
     */
    public static float consumeScarDamageBonus(ServerPlayer owner) {
        // A field in another dimension yields nothing and stays active.
        FieldState state = ACTIVE.get(owner.m_20148_());
        if (state == null
            || !state.dimension().equals(owner.m_9236_().m_46472_().m_135782_())) {
            return 0.0F;
        }
        long remaining = state.endGameTime() - owner.m_284548_().m_46467_();
        // Remaining time must be at least 3600 ticks (180 seconds); the two-argument remove
        // succeeds only if the entry is still this same state, so a field replaced meanwhile is
        // left alone.
        if (remaining >= 3600L
            && ACTIVE.remove(owner.m_20148_(), state)) {
            sync(owner);
            // The bonus is the sum of DAMAGE values across the stored spell's components, for
            // example 4 and 6 give 10.
            return damageValues(state.applicationSpell());
        }
        return 0.0F;
    }

    /**
     * Handles only the END phase. A field whose owner is offline, not alive or in another
     * dimension is dropped without a sync, an expired field is deactivated with a sync, and
     * otherwise at most one pulse fires per tick. Pending melee hits are resolved after all
     * fields.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (UUID ownerId : new ArrayList<>(ACTIVE.keySet())) {
            FieldState state = ACTIVE.get(ownerId);
            ServerPlayer owner = event.getServer().m_6846_().m_11259_(ownerId);
            // Another handler may have removed the entry after the key list was copied.
            if (state == null) {
                continue;
            }
            if (owner == null || !owner.m_6084_()
                || !state.dimension().equals(owner.m_9236_().m_46472_().m_135782_())) {
                ACTIVE.remove(ownerId);
                continue;
            }
            long now = owner.m_284548_().m_46467_();
            if (now >= state.endGameTime()) {
                deactivate(owner);
            } else if (now >= state.nextPulse()) {
                // The next pulse is scheduled from the current tick, not from the old due time, so
                // a late pulse does not fire twice to catch up.
                state.nextPulse(now + PULSE_INTERVAL);
                pulse(owner, state);
            }
        }
        resolvePendingTransitions(event.getServer());
    }

    /**
     * The box from bounds gathers candidates; the filter then keeps living entities other than the
     * owner that pass the owner's m_6779_ check and the cylinder test, and each gets 2 stacks.
     */
    private static void pulse(ServerPlayer owner, FieldState state) {
        ServerLevel level = owner.m_284548_();
        AABB bounds = state.bounds();
        for (LivingEntity target : level.m_6443_(
            LivingEntity.class, bounds,
            entity -> entity != owner && entity.m_6084_()
                && owner.m_6779_(entity) && intersects(entity.m_20191_(), state)
        )) {
            addFieldStacks(owner, target, state, 2);
        }
    }

    /**
     * Progress is re-read from FrostStatusService first, so stacks set by other sources count.
     * When the stack update returns true, progress resets to 0 and the stored spell is cast on the
     * target; otherwise progress holds the new total. Targets reported as effectively frozen are
     * skipped.
     */
    private static void addFieldStacks(
        ServerPlayer owner, LivingEntity target, FieldState field, int amount
    ) {
        if (FrostStatusService.isEffectivelyFrozen(target)) {
            return;
        }
        int current = FrostStatusService.getEncrustedStacks(target);
        TargetProgress progress = field.targets().computeIfAbsent(
            target.m_20148_(), ignored -> new TargetProgress(0, 0L));
        progress.stacks(current);
        int next = current + amount;
        if (FrostStatusService.setEncrustedStacks(target, next, ENCRUSTED_DURATION, owner)) {
            progress.stacks(0);
            applyStoredComponents(owner, target, field);
        } else {
            progress.stacks(next);
        }
    }

    /**
     * The stored spell is rebuilt from its tag on every call; invalid recipes and targets in a
     * level other than the owner's are ignored.
     */
    private static void applyStoredComponents(
        ServerPlayer owner, LivingEntity target, FieldState state
    ) {
        SpellRecipe recipe = SpellRecipe.fromNBT(state.applicationSpell().m_6426_());
        if (!recipe.isValid() || target.m_9236_() != owner.m_9236_()) {
            return;
        }
        SpellCaster.ApplyComponents(
            recipe, new SpellSource(owner, state.hand()), new SpellTarget(target),
            new SpellContext(owner.m_284548_(), recipe)
        );
    }

    /**
     * Runs at the end of each server tick over a copy of the entries. Uncommitted entries survive
     * their own tick and are dropped on the next one, committed entries apply the freeze and
     * stored spell to a live target, and every other case, including an offline owner, discards
     * the entry. Each removal uses the two-argument form so a newer hit on the same target is
     * kept.
     */
    private static void resolvePendingTransitions(MinecraftServer server) {
        for (Map.Entry<UUID, PendingMelee> entry : new ArrayList<>(PENDING_MELEE.entrySet())) {
            PendingMelee pending = entry.getValue();
            ServerPlayer owner = server.m_6846_().m_11259_(pending.ownerId());
            if (owner == null) {
                PENDING_MELEE.remove(entry.getKey(), pending);
                continue;
            }
            if (!pending.committed()) {
                if (owner.m_284548_().m_46467_() > pending.gameTime()) {
                    PENDING_MELEE.remove(entry.getKey(), pending);
                }
                continue;
            }
            // The target is looked up only in the owner's current dimension.
            EntityLookup result = findEntity(
                server, entry.getKey(), owner.m_9236_().m_46472_().m_135782_());
            if (result.entity() instanceof LivingEntity target) {
                if (target.m_6084_() && !target.m_213877_()) {
                    // If the owner's field has ended, the entry is still removed but no freeze is
                    // applied.
                    FieldState field = ACTIVE.get(pending.ownerId());
                    if (field != null) {
                        TargetProgress progress = field.targets().get(target.m_20148_());
                        if (progress != null) {
                            progress.stacks(0);
                        }
                        FrostStatusService.applyIdeaFrozen(target, IDEA_FROZEN_DURATION, owner);
                        applyStoredComponents(owner, target, field);
                    }
                    PENDING_MELEE.remove(entry.getKey(), pending);
                } else {
                    PENDING_MELEE.remove(entry.getKey(), pending);
                }
            } else {
                PENDING_MELEE.remove(entry.getKey(), pending);
            }
        }
    }

    /**
     * Runs early so the damage scaling happens before later handlers. Only non-cancelled,
     * positive, server-side hits from a root melee source on a target inside some field are
     * considered.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().m_5776_()
            || event.getAmount() <= 0.0F || !isRootMelee(event.getSource())) {
            return;
        }
        LivingEntity target = event.getEntity();
        FieldState field = fieldContaining(target);
        if (field == null) {
            return;
        }
        TargetProgress progress = targetProgress(target, field);
        long now = target.m_9236_().m_46467_();
        // The per-field cooldown and frozen targets both stop the hit from counting.
        if (now < progress.nextMeleeTick() || FrostStatusService.isEffectivelyFrozen(target)) {
            return;
        }

        // Zero progress falls back to the target's current stacks, so a target first struck by
        // melee starts from what it already has.
        int current = progress.stacks();
        if (current <= 0) {
            current = FrostStatusService.getEncrustedStacks(target);
            progress.stacks(current);
        }
        if (current >= 7) {
            return;
        }
        // The snapshot is capped at 6. With 2 stacks the snapshot is 3 and damage becomes amount ×
        // (1 + 3 × per-stack value); at 6 stacks the snapshot stays 6 and the hit is marked as a
        // transition.
        int snapshot = Math.min(6, current + 1);
        event.setAmount((float) (event.getAmount() * (1.0 + snapshot
            * MIACommonConfig.MELEE_VULNERABILITY_PER_FROST_STACK.get())));
        // The source object and tick are stored so onLivingDamage can match this exact hit.
        PENDING_MELEE.put(target.m_20148_(), new PendingMelee(
            field.ownerId(), snapshot,
            current >= 6,
            now, event.getSource(), false
        ));
    }

    /**
     * Runs last so it sees the final damage. The entry is removed up front, so a mismatch discards
     * it; it must be the same source object on the same tick with positive damage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        PendingMelee pending = PENDING_MELEE.remove(event.getEntity().m_20148_());
        if (pending == null) {
            return;
        }
        if (event.isCanceled() || event.getAmount() <= 0.0F
            || pending.source() != event.getSource()
            || pending.gameTime() != event.getEntity().m_9236_().m_46467_()) {
            return;
        }
        LivingEntity target = event.getEntity();
        // If the field has ended, a throwaway progress object absorbs the updates.
        TargetProgress progress = targetProgress(
            target, ACTIVE.get(pending.ownerId()));
        progress.stacks(pending.snapshot());
        progress.nextMeleeTick(target.m_9236_().m_46467_() + MELEE_ICD);
        // A non-transition hit only writes the snapshot as stacks; a transition is put back as
        // committed for resolvePendingTransitions to finish at the end of the tick.
        if (!pending.transition()) {
            setEncrustedStacks(target, pending.snapshot());
        } else {
            PENDING_MELEE.put(target.m_20148_(), new PendingMelee(
                pending.ownerId(), pending.snapshot(), true,
                pending.gameTime(), pending.source(), true
            ));
        }
    }

    /**
     * Also receives cancelled deaths but acts only on ones that go through, so a dying target's
     * pending hit is never resolved.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!event.isCanceled()) {
            PENDING_MELEE.remove(event.getEntity().m_20148_());
        }
    }

    /**
     * Writes only 1 to 6 stacks, with no owner passed.
     */
    private static void setEncrustedStacks(LivingEntity target, int stacks) {
        if (stacks <= 0 || stacks >= 7) {
            return;
        }
        FrostStatusService.setEncrustedStacks(target, stacks, ENCRUSTED_DURATION, null);
    }

    /**
     * Returns the first field in map order whose dimension matches and whose cylinder holds the
     * target's box, or null.
     */
    @Nullable
    private static FieldState fieldContaining(LivingEntity target) {
        for (FieldState field : ACTIVE.values()) {
            if (field.dimension().equals(target.m_9236_().m_46472_().m_135782_())
                && intersects(target.m_20191_(), field)) {
                return field;
            }
        }
        return null;
    }

    /**
     * With no field a fresh, unstored object is returned, so writes to it are lost.
     */
    private static TargetProgress targetProgress(
        LivingEntity target, @Nullable FieldState field
    ) {
        if (field == null) {
            return new TargetProgress(0, 0L);
        }
        return field.targets().computeIfAbsent(
            target.m_20148_(), ignored -> new TargetProgress(0, 0L));
    }

    /**
     * Requires the source's m_7639_ and m_7640_ to return the same non-null entity, and then one
     * of three damage types.
     */
    private static boolean isRootMelee(DamageSource source) {
        if (source.m_7639_() == null
            || source.m_7639_() != source.m_7640_()) {
            return false;
        }
        return source.m_276093_(DamageTypes.f_268464_)
            || source.m_276093_(DamageTypes.f_268566_)
            || source.m_276093_(DamageTypes.f_268511_);
    }

    /**
     * Treats the field as a vertical cylinder: the box must span some of the height range, and the
     * box point nearest the center in X and Z must lie within the width. With center (0, 0), width
     * 16 and a box from x 10 to 11 and z 12 to 13, the nearest point (10, 12) is 244 ≤ 256 away
     * squared, so it is inside.
     */
    private static boolean intersects(AABB target, FieldState field) {
        if (target.f_82289_ >= field.bottomY() + field.height()
            || target.f_82292_ <= field.bottomY()) {
            return false;
        }
        double closestX = Math.max(target.f_82288_, Math.min(field.centerX(), target.f_82291_));
        double closestZ = Math.max(target.f_82290_, Math.min(field.centerZ(), target.f_82293_));
        double dx = closestX - field.centerX();
        double dz = closestZ - field.centerZ();
        return dx * dx + dz * dz <= field.width() * field.width();
    }

    /**
     * Builds a throwaway candidate only to reuse the accessors and verticalOverlap. Fields of the
     * same owner, in other dimensions, or without vertical overlap are skipped.
     */
    private static boolean overlapsAnotherField(
        ServerPlayer owner, Vec3 center, float width, float height
    ) {
        FieldState candidate = new FieldState(
            owner.m_20148_(), owner.m_9236_().m_46472_().m_135782_(), center.f_82479_, center.f_82481_,
            center.f_82480_, width, height, new CompoundTag(), InteractionHand.MAIN_HAND,
            0L, 0L, 0L, 0L
        );
        for (FieldState other : ACTIVE.values()) {
            if (other.ownerId().equals(owner.m_20148_())
                || !other.dimension().equals(candidate.dimension())
                || !verticalOverlap(candidate, other)) {
                continue;
            }
            // Two circles overlap when their centers are closer than the sum of their widths:
            // widths 16 and 16 with centers 30 apart give 900 < 1024, so it overlaps.
            double distance = candidate.width() + other.width();
            double dx = candidate.centerX() - other.centerX();
            double dz = candidate.centerZ() - other.centerZ();
            if (dx * dx + dz * dz < distance * distance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strict comparisons, so ranges that only touch, such as 0 to 4 and 4 to 8, do not overlap.
     */
    private static boolean verticalOverlap(FieldState first, FieldState second) {
        return first.bottomY() < second.bottomY() + second.height()
            && second.bottomY() < first.bottomY() + first.height();
    }

    private static CompoundTag serialize(ISpellDefinition recipe) {
        CompoundTag tag = new CompoundTag();
        recipe.writeToNBT(tag);
        return tag;
    }

    /**
     * An invalid recipe yields 0; components without a DAMAGE attribute add nothing.
     */
    private static float damageValues(CompoundTag applicationSpell) {
        SpellRecipe recipe = SpellRecipe.fromNBT(applicationSpell.m_6426_());
        if (!recipe.isValid()) {
            return 0.0F;
        }
        float total = 0.0F;
        for (IModifiedSpellPart<SpellEffect> component : recipe.getComponents()) {
            if (component.getContainedAttributes().contains(Attribute.DAMAGE)) {
                total += component.getValue(Attribute.DAMAGE);
            }
        }
        return total;
    }

    /**
     * Removes by owner id and syncs, so clients receive the inactive state.
     */
    private static void deactivate(ServerPlayer player) {
        ACTIVE.remove(player.m_20148_());
        sync(player);
    }

    /**
     * Sends the owner's current state, active or inactive, to the owner and to every client
     * tracking them.
     */
    public static void sync(ServerPlayer player) {
        PacketRegistry.CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet(player));
    }

    private static DistantSeaOfFrostStateS2CPacket packet(ServerPlayer player) {
        FieldState state = ACTIVE.get(player.m_20148_());
        return state == null
            ? DistantSeaOfFrostStateS2CPacket.inactive(player.m_20148_())
            : state.packet();
    }

    public static DistantSeaOfFrostStateS2CPacket packetFor(ServerPlayer player) {
        return packet(player);
    }

    /**
     * A viewer who starts tracking another player receives that player's current state straight
     * away.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)
            || !(event.getTarget() instanceof ServerPlayer owner)) {
            return;
        }
        PacketRegistry.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> viewer), packet(owner));
    }

    /**
     * A viewer who stops tracking a player is told the field is inactive, so it stops drawing it.
     */
    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)
            || !(event.getTarget() instanceof ServerPlayer owner)) {
            return;
        }
        PacketRegistry.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> viewer),
            DistantSeaOfFrostStateS2CPacket.inactive(owner.m_20148_())
        );
    }

    /**
     * Clears the field and every pending hit the leaving player owns, then syncs while the player
     * object still exists.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID ownerId = event.getEntity().m_20148_();
        ACTIVE.remove(ownerId);
        clearPendingFor(ownerId);
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    /**
     * A field is tied to one dimension, so it ends on any dimension change.
     */
    @SubscribeEvent
    public static void onDimensionChanged(
        PlayerEvent.PlayerChangedDimensionEvent event
    ) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ACTIVE.remove(player.m_20148_());
            clearPendingFor(player.m_20148_());
            sync(player);
        }
    }

    /**
     * Receives cancelled deaths but acts only on real deaths of players.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        if (!event.isCanceled()
            && event.getEntity() instanceof ServerPlayer player) {
            ACTIVE.remove(player.m_20148_());
            clearPendingFor(player.m_20148_());
            sync(player);
        }
    }

    /**
     * Clears every shared static map and the client flag, so nothing carries over to the next
     * server run.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE.clear();
        PENDING_MELEE.clear();
        CLIENT_ACTIVE = false;
    }

    /**
     * Only levels whose key matches the given dimension are searched; an entity that is not found
     * yields an empty lookup.
     */
    private static EntityLookup findEntity(
        MinecraftServer server, UUID id, ResourceLocation dimension
    ) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().equals(dimension)) {
                Entity entity = level.m_8791_(id);
                if (entity != null) {
                    return new EntityLookup(entity);
                }
            }
        }
        return new EntityLookup(null);
    }

    /**
     * Drops every pending hit owned by the given player, whatever target it was stored under.
     */
    private static void clearPendingFor(UUID ownerId) {
        PENDING_MELEE.entrySet().removeIf(
            entry -> entry.getValue().ownerId().equals(ownerId));
    }

    private record EntityLookup(@Nullable Entity entity) {
    }

    /** Casting stack captured at activation, falling back to a copy of the held item. */
    private static final class ItemStackHolder {
        private final ItemStack stack;

        private ItemStackHolder(ItemStack stack) {
            this.stack = stack;
        }

        /**
         * Takes the stack handed over by OffFieldCancellation; if that stack is empty, the item in
         * the casting hand is used.
         */
        static ItemStackHolder capture(Player caster, InteractionHand hand) {
            ItemStack stack = OffFieldCancellation.takeCastingStack();
            return new ItemStackHolder(stack.m_41619_()
                ? caster.m_21120_(hand).m_41777_() : stack);
        }

        ItemStack stack() {
            return stack;
        }
    }

    /**
     * Read-only view of a field for other code; activeField builds one on each call.
     */
    public record FieldSnapshot(
        UUID ownerId, ResourceLocation dimension, double centerX, double centerZ,
        double bottomY, float width, float height, long startGameTime,
        long endGameTime, long visualSeed, CompoundTag applicationSpell,
        InteractionHand hand
    ) {
    }

    /**
     * Mutable server record of one field; only nextPulse and the target map change after creation.
     */
    private static final class FieldState {
        private final UUID ownerId;
        private final ResourceLocation dimension;
        private final double centerX;
        private final double centerZ;
        private final double bottomY;
        private final float width;
        private final float height;
        private final CompoundTag applicationSpell;
        private final InteractionHand hand;
        private final long visualSeed;
        private final long startGameTime;
        private final long endGameTime;
        private long nextPulse;
        /**
         * Per-target progress for this field alone, created on demand by the pulse and melee
         * handlers.
         */
        private final Map<UUID, TargetProgress> targets = new ConcurrentHashMap<>();

        private FieldState(
            UUID ownerId, ResourceLocation dimension,
            double centerX, double centerZ, double bottomY, float width, float height,
            CompoundTag applicationSpell, InteractionHand hand, long visualSeed,
            long startGameTime, long endGameTime, long nextPulse
        ) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.bottomY = bottomY;
            this.width = width;
            this.height = height;
            this.applicationSpell = applicationSpell.m_6426_();
            this.hand = hand;
            this.visualSeed = visualSeed;
            this.startGameTime = startGameTime;
            this.endGameTime = endGameTime;
            this.nextPulse = nextPulse;
        }

        UUID ownerId() { return ownerId; }
        ResourceLocation dimension() { return dimension; }
        double centerX() { return centerX; }
        double centerZ() { return centerZ; }
        double bottomY() { return bottomY; }
        float width() { return width; }
        float height() { return height; }
        CompoundTag applicationSpell() { return applicationSpell; }
        InteractionHand hand() { return hand; }
        long startGameTime() { return startGameTime; }
        long endGameTime() { return endGameTime; }
        long nextPulse() { return nextPulse; }
        void nextPulse(long value) { nextPulse = value; }
        Map<UUID, TargetProgress> targets() { return targets; }

        /**
         * A square box with half-side equal to the width, used as the broad search before the
         * cylinder test.
         */
        AABB bounds() {
            return new AABB(
                centerX - width, bottomY, centerZ - width,
                centerX + width, bottomY + height, centerZ + width
            );
        }

        FieldSnapshot snapshot() {
            return new FieldSnapshot(
                ownerId, dimension, centerX, centerZ, bottomY, width, height,
                startGameTime, endGameTime, visualSeed, applicationSpell.m_6426_(), hand
            );
        }

        DistantSeaOfFrostStateS2CPacket packet() {
            return new DistantSeaOfFrostStateS2CPacket(
                ownerId, true, dimension, centerX, centerZ, bottomY,
                width, height, startGameTime, endGameTime, visualSeed,
                applicationSpell, hand
            );
        }
    }

    /**
     * Stacks last recorded for one target in one field, and the first tick its next melee hit can
     * count.
     */
    private static final class TargetProgress {
        private int stacks;
        private long nextMeleeTick;

        private TargetProgress(int stacks, long nextMeleeTick) {
            this.stacks = stacks;
            this.nextMeleeTick = nextMeleeTick;
        }

        int stacks() { return stacks; }
        void stacks(int value) { stacks = value; }
        long nextMeleeTick() { return nextMeleeTick; }
        void nextMeleeTick(long value) { nextMeleeTick = value; }
    }

    /**
     * One melee hit on a target: the field owner, the clamped stack count, whether it reaches the
     * freeze, its tick and source, and whether onLivingDamage has confirmed it.
     */
    private record PendingMelee(
        UUID ownerId, int snapshot, boolean transition, long gameTime,
        DamageSource source, boolean committed
    ) {
    }
}
