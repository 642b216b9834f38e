/*
 * Runs a per-player spell field that opens when a spell holding the Firmament Linkage part is cast
 * with a celestial reagent in hand. A cast passes through three stages: onSpellCast checks it and
 * stores a PreparedCast, commitSpellCast consumes the reagent and leaves a PendingCast that lives
 * a few ticks, and toggle turns that pending cast into an active FieldState or closes an open one.
 * Each server tick ends expired fields, refreshes the caster's damage modifier and rebuilds a
 * snapshot of the mobs inside any field, with the affinities acting on each. Event handlers read
 * that snapshot to block healing, teleports and beneficial effects, strip armor, and apply earth
 * and wind effects. Packets send each field's state to the caster and to tracking players, while
 * the client keeps only one active flag.
 */
package com.belbevan.mia.spell.council;

import com.belbevan.mia.combat.SupplementalDamageContext;
import com.belbevan.mia.compat.MagiChemCompat;
import com.belbevan.mia.compat.goety.ApostlePhaseCompat;
import com.belbevan.mia.flesh.MIAAttributes;
import com.belbevan.mia.flesh.SpellDamageContext;
import com.belbevan.mia.mixin.accessor.LivingEntityAccessor;
import com.belbevan.mia.network.FirmamentLinkageStateS2CPacket;
import com.belbevan.mia.registry.MIADamageTypes;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;
import com.belbevan.mia.spell.offfield.OffFieldCancellation;
import com.belbevan.mia.util.MIATargeting;
import com.mna.api.affinity.Affinity;
import com.mna.api.events.SpellCastEvent;
import com.mna.api.events.SpellReagentsEvent;
import com.mna.api.spells.ICanContainSpell;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.effects.EffectInit;
import com.mna.entities.boss.DemonLord;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FirmamentLinkageService {

    /**
     * Kinds of celestial reagent, each matched by its item id. The kind held when a field opens
     * decides the caster's bonus: SUNBURN and MOONSHINE double certain damage in onLivingDamage,
     * and STARDUST adds a spell damage modifier.
     */
    public enum Illumination {
        SUNBURN("magichem:sunburn"),
        MOONSHINE("magichem:moonshine"),
        STARDUST("magichem:stardust");

        private final ResourceLocation itemId;

        Illumination(final String itemId) {
            this.itemId = new ResourceLocation(itemId);
        }

        @Nullable
        public static Illumination from(final ItemStack stack) {
            // A null or empty stack gives no id, so from returns null. Otherwise the registry id
            // is compared against the three values in order, and null is returned when none match.
            final ResourceLocation id = stack == null || stack.m_41619_()
                    ? null : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id != null) {
                for (final Illumination value : values()) {
                    if (value.itemId.equals(id)) return value;
                }
            }
            return null;
        }
    }

    /**
     * These fixed ids let syncModifier find, compare and remove its own modifier on later ticks,
     * so it never adds a second copy.
     */
    private static final UUID STARDUST_DAMAGE =
            UUID.fromString("16842e3c-b616-486e-adbc-8eefde44d385");
    private static final UUID ARMOR_NULLIFICATION =
            UUID.fromString("9141757f-a2a4-4fb2-a1aa-b3327e50bcc7");
    private static final UUID TOUGHNESS_NULLIFICATION =
            UUID.fromString("93327992-faf2-44ac-a798-144634f0874d");
    /**
     * Damage type in the mna namespace, used as the fourth phase of the air pulse.
     */
    private static final ResourceKey<DamageType> SPELL_LIGHTNING =
            ResourceKey.m_135785_(Registries.f_268580_,
                    new ResourceLocation("mna", "spell_lightning"));
    /**
     * Earth effects are reapplied every 20 ticks with a 100-tick duration, so they never lapse
     * while a target stays inside the field. The air pulse fires every 5 ticks.
     */
    private static final int EARTH_REFRESH_INTERVAL = 20;
    private static final int EARTH_EFFECT_DURATION = 100;
    private static final int AIR_PULSE_INTERVAL = 5;
    /**
     * A pending cast older than 5 game ticks is dropped by prunePending and refused by toggle. The
     * commit and the shape's call to toggle must therefore fall within that window.
     */
    private static final long PENDING_TTL = 5L;

    /**
     * Open fields on the server, keyed by caster UUID.
     */
    private static final Map<UUID, FieldState> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Committed casts waiting for toggle, also keyed by caster UUID.
     */
    private static final Map<UUID, PendingCast> PENDING = new ConcurrentHashMap<>();
    /**
     * Keyed by event identity, so the exact event object carries the decision from the HIGH
     * handler to the LOWEST handler.
     */
    private static final Map<SpellCastEvent, PreparedCast> PREPARED =
            new IdentityHashMap<>();
    /**
     * Replaced as a whole each tick with an immutable copy. Because the field is volatile, event
     * handlers read one complete snapshot and never see a half-built one.
     */
    private static volatile Map<UUID, TargetSuppression> TARGETS = Map.of();
    /**
     * Field state seen by the local client player only.
     */
    private static volatile boolean CLIENT_ACTIVE;

    private FirmamentLinkageService() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSpellReagents(final SpellReagentsEvent event) {
        // The usual reagent list is dropped for these spells because this class checks and
        // consumes the celestial reagent itself.
        if (isFirmament(event.getSpell())) event.getRequiredReagents().clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onSpellCast(final SpellCastEvent event) {
        final ISpellDefinition spell = event.getSpell();
        if (!isFirmament(spell) || !(event.getSource().getCaster() instanceof Player player)) {
            return;
        }
        // On the client the cast is cancelled early when no field is active and the spell is
        // cooling down or no reagent is held. When a field is already active the cast goes
        // through, so it can close the field without a reagent.
        if (player.m_9236_().m_5776_()) {
            if (!CLIENT_ACTIVE && (PrivateSpellCooldownService.isClientCoolingDown(spell)
                    || reagentHand(player) == null)) {
                OffFieldCancellation.markCancelled();
                event.setCanceled(true);
            }
            return;
        }
        if (!(player instanceof ServerPlayer caster)) return;

        final UUID casterId = caster.m_20148_();
        // Stale pending casts are cleared before any checks, so an old entry cannot be reused.
        prunePending(caster.m_9236_().m_46467_());
        // With a field open, the cast proceeds so that toggle closes it. Any leftover pending
        // entry is dropped so that it cannot reopen the field.
        if (ACTIVE.containsKey(casterId)) {
            PENDING.remove(casterId);
            return;
        }
        if (PrivateSpellCooldownService.rejectIfCoolingDown(caster, spell)) {
            OffFieldCancellation.markCancelled();
            event.setCanceled(true);
            return;
        }

        // This is null when any component has a non-core or missing affinity, and empty when the
        // spell has no components.
        final List<Affinity> affinities = collectAffinities(spell);
        if (affinities == null || affinities.isEmpty()) {
            // Only spells built purely from core affinities may open a field.
            OffFieldCancellation.markCancelled();
            event.setCanceled(true);
            return;
        }

        final InteractionHand reagentHand = reagentHand(caster);
        if (reagentHand == null) {
            caster.m_5661_(Component.m_237115_(
                    "message.mia.firmament_linkage.no_celestial_reagent"), true);
            OffFieldCancellation.markCancelled();
            event.setCanceled(true);
            return;
        }
        // The illumination is read from the exact hand chosen above, the main hand first.
        final Illumination illumination =
                Illumination.from(caster.m_21120_(reagentHand));
        if (illumination == null) {
            OffFieldCancellation.markCancelled();
            event.setCanceled(true);
            return;
        }
        // Only the decision is recorded here. Consuming the reagent waits for the LOWEST handler,
        // so later listeners can still cancel the cast.
        PREPARED.put(event, new PreparedCast(
                caster, reagentHand, illumination, affinities));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void commitSpellCast(final SpellCastEvent event) {
        // This handler runs even for cancelled events, so the entry is always removed and the
        // identity map never keeps the event.
        final PreparedCast prepared = PREPARED.remove(event);
        if (prepared == null || event.isCanceled()) return;
        // Listeners in between may have changed the held item, so the hand must still hold the
        // same illumination.
        if (Illumination.from(prepared.caster()
                .m_21120_(prepared.hand())) != prepared.illumination()) {
            prepared.caster().m_5661_(Component.m_237115_(
                    "message.mia.firmament_linkage.no_celestial_reagent"), true);
            OffFieldCancellation.markCancelled();
            event.setCanceled(true);
            return;
        }
        // The reagent is spent only after every listener has run. The pending cast is stamped with
        // the current game time for the TTL check.
        consumeReagent(prepared.caster(), prepared.hand());
        PENDING.put(prepared.caster().m_20148_(), new PendingCast(
                prepared.illumination(), prepared.affinities(),
                prepared.caster().m_9236_().m_46467_()));
    }

    /**
     * Opens or closes the caster's field. Returns true unless this call opened a field.
     */
    public static boolean toggle(final Player caster, final ISpellDefinition recipe,
            final IModifiedSpellPart<Shape> shape, final InteractionHand hand) {
        final UUID casterId = caster.m_20148_();
        // On the client the flag is flipped and its old value is returned. That fits the contract:
        // false exactly when this call opened the field.
        if (caster.m_9236_().m_5776_()) {
            final boolean wasActive = CLIENT_ACTIVE;
            CLIENT_ACTIVE = !CLIENT_ACTIVE;
            return wasActive;
        }
        if (!(caster instanceof ServerPlayer serverPlayer)) return true;
        // An existing field is closed. Its pending entry, stardust modifier and viewers are
        // updated, and the call returns true.
        final FieldState existing = ACTIVE.remove(casterId);
        if (existing != null) {
            PENDING.remove(casterId);
            removeCasterModifier(serverPlayer);
            sync(serverPlayer);
            return true;
        }
        // The pending entry is consumed even when it is too old. For example, a cast committed at
        // tick 100 and toggled at tick 106 gives 6 > 5, so no field opens.
        final PendingCast pending = PENDING.remove(casterId);
        if (pending == null
                || serverPlayer.m_9236_().m_46467_() - pending.gameTime() > PENDING_TTL) {
            return true;
        }
        // Width and height are clamped at zero. Duration is at least 1 second before
        // MagiChemCompat adjusts it, then converted at 20 ticks per second: 7.5 s gives 150 ticks,
        // and the result is never below 1 tick.
        final float width = Math.max(0.0F, shape.getValue(Attribute.WIDTH));
        final float height = Math.max(0.0F, shape.getValue(Attribute.HEIGHT));
        final float durationSeconds = MagiChemCompat.positiveDuration(serverPlayer,
                Math.max(1.0F, shape.getValue(Attribute.DURATION)));
        final int duration = Math.max(1, Math.round(durationSeconds * 20.0F));
        final long now = serverPlayer.m_284548_().m_46467_();
        // The end time is fixed here as now plus the duration. The random seed only travels to
        // clients in the packet.
        final FieldState state = new FieldState(width, height, pending.illumination(),
                pending.affinities(), serverPlayer.m_217043_().m_188505_(), now, now + duration,
                serverPlayer.m_9236_().m_46472_().m_135782_().toString());
        ACTIVE.put(casterId, state);
        // The casting stack comes from OffFieldCancellation when it has one. If it is empty, a
        // copy of the item in the given hand is used instead.
        ItemStack castingStack = OffFieldCancellation.takeCastingStack();
        if (castingStack.m_41619_()) {
            castingStack = caster.m_21120_(hand).m_41777_();
        }
        // Starts the private cooldown only when a field actually opens.
        PrivateSpellCooldownService.markActivation(serverPlayer, recipe, castingStack);
        syncCasterModifier(serverPlayer, state);
        sync(serverPlayer);
        return false;
    }

    public static boolean hasActive(final Player caster) {
        // On the client this returns the local flag, whichever player is passed in.
        return caster.m_9236_().m_5776_()
                ? CLIENT_ACTIVE : ACTIVE.containsKey(caster.m_20148_());
    }

    /**
     * Whether either hand holds a spell container with Firmament Linkage.
     */
    public static boolean isFirmamentSelected(final Player player) {
        return isFirmamentIn(player.m_21205_(), player) || isFirmamentIn(player.m_21206_(), player);
    }

    /**
     * Whether a held Firmament Linkage container is on item cooldown.
     */
    public static boolean isSelectedSpellOnSharedCooldown(final Player player) {
        final ItemStack mainHand = player.m_21205_();
        final ItemStack offHand = player.m_21206_();
        // Each hand is checked by itself: a Firmament container counts only when that same item is
        // on cooldown.
        return (isFirmamentIn(mainHand, player)
                && player.m_36335_().m_41519_(mainHand.m_41720_()))
                || (isFirmamentIn(offHand, player)
                && player.m_36335_().m_41519_(offHand.m_41720_()));
    }

    /**
     * Closes the field only when one is active and a ready Firmament Linkage
     * container is held.
     */
    public static boolean requestClose(final ServerPlayer player) {
        // Closing goes through deactivate, which also clears the pending entry and the modifier
        // and notifies viewers.
        if (!ACTIVE.containsKey(player.m_20148_()) || !isFirmamentSelected(player)
                || isSelectedSpellOnSharedCooldown(player)) {
            return false;
        }
        deactivate(player);
        return true;
    }

    private static boolean isFirmamentIn(
            final ItemStack stack, final Player player) {
        // The spell is read from the stack for this player, so container-specific lookup applies.
        return !stack.m_41619_()
                && stack.m_41720_() instanceof ICanContainSpell container
                && isFirmament(container.getSpell(stack, player));
    }

    public static FirmamentLinkageStateS2CPacket packet(final ServerPlayer caster) {
        final FieldState state = ACTIVE.get(caster.m_20148_());
        // A caster with no field gets an inactive packet rather than nothing, so clients clear
        // their state.
        if (state == null) return FirmamentLinkageStateS2CPacket.inactive(caster.m_20148_());
        // Affinities and the illumination are sent as enum ordinals in field order, so both sides
        // must share the same enum order.
        final int[] affinityOrdinals = state.affinities().stream()
                .mapToInt(Enum::ordinal).toArray();
        return new FirmamentLinkageStateS2CPacket(caster.m_20148_(), true,
                state.width(), state.height(), state.illumination().ordinal(),
                affinityOrdinals, state.visualSeed(), state.activationGameTime(),
                state.endGameTime());
    }

    public static void sync(final ServerPlayer caster) {
        // The state goes to the caster and to every player tracking them.
        PacketRegistry.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster),
                packet(caster));
    }

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        // Work runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        final long now = event.getServer().m_129783_().m_46467_();
        // The keys are copied because deactivate removes entries while the loop runs.
        for (final UUID casterId : new ArrayList<>(ACTIVE.keySet())) {
            final ServerPlayer caster =
                    event.getServer().m_6846_().m_11259_(casterId);
            final FieldState state = ACTIVE.get(casterId);
            // A field ends when its caster is offline, dead or past the end time. With no caster
            // online the entry is just removed, since there is no player to send to or to modify.
            if (caster == null || state == null || !caster.m_6084_()
                    || now >= state.endGameTime()) {
                if (caster != null) deactivate(caster);
                else ACTIVE.remove(casterId);
                continue;
            }
            final String dimension = caster.m_9236_().m_46472_()
                    .m_135782_().toString();
            // The dimension is updated and resynced when the caster changes level without the
            // dimension event catching it.
            if (!dimension.equals(state.dimension())) {
                state.dimension(dimension);
                sync(caster);
            }
            // The modifier is reapplied every tick, so it comes back if something else removed it.
            syncCasterModifier(caster, state);
        }
        rebuildTargets(event.getServer().m_6846_().m_11314_(), now);
    }

    private static void rebuildTargets(final List<ServerPlayer> players, final long now) {
        // Targets inside several fields get the union of those fields' affinities, with one entry
        // per mob UUID.
        final Map<UUID, TargetBuilder> builders = new HashMap<>();
        for (final ServerPlayer caster : players) {
            final FieldState state = ACTIVE.get(caster.m_20148_());
            if (state == null || !caster.m_6084_()) continue;
            final AABB field = fieldBox(caster, state);
            // Broad search range: for width 4 and height 10, broadRadius is max(4, 5) + 2 = 7, so
            // the range is 13. Candidates are then filtered by the exact cylinder test.
            final double broadRadius = Math.max(state.width(), state.height() * 0.5F) + 2.0;
            final double displayedRange = Math.max(0.0, broadRadius * 2.0 - 1.0);
            for (final Mob target : MIATargeting.nearbyValidMobTargets(caster, displayedRange)) {
                if (!intersectsFieldCylinder(target.m_20191_(), caster, state, field)) continue;
                final TargetBuilder builder = builders.computeIfAbsent(
                        target.m_20148_(), ignored -> new TargetBuilder(target));
                builder.affinities.addAll(state.affinities());
                // Only fields with wind compete to own the air pulse on this target.
                if (state.affinities().contains(Affinity.WIND)) {
                    builder.considerAirOwner(caster);
                }
            }
        }

        final Map<UUID, TargetSuppression> previous = TARGETS;
        final Map<UUID, TargetSuppression> next = new HashMap<>();
        for (final Map.Entry<UUID, TargetBuilder> entry : builders.entrySet()) {
            final TargetSuppression suppression = entry.getValue().build();
            next.put(entry.getKey(), suppression);
            final TargetSuppression old = previous.get(entry.getKey());
            // Cleanse only on entry so a target continuously in range is not repeatedly cleansed.
            final boolean newlyArcane = suppression.has(Affinity.ARCANE)
                    && (old == null || !old.has(Affinity.ARCANE));
            if (newlyArcane) removeBeneficialEffects(suppression.target());
            // Each current target has its armor nullification switched on or off to match whether
            // fire acts on it now.
            syncArmorNullification(suppression.target(), suppression.has(Affinity.FIRE));
        }
        // Targets that left every field get their armor modifiers removed.
        for (final Map.Entry<UUID, TargetSuppression> entry : previous.entrySet()) {
            if (!next.containsKey(entry.getKey())) {
                syncArmorNullification(entry.getValue().target(), false);
            }
        }
        TARGETS = Map.copyOf(next);

        // Earth effects fire when game time is a multiple of 20. The air pulse phase cycles
        // through 0 to 3: tick 15 gives 3 & 3 = 3 (lightning), and tick 20 gives 4 & 3 = 0
        // (piercing).
        if (now % EARTH_REFRESH_INTERVAL == 0L) {
            applyEarthEffects(next.values());
        }
        if (now % AIR_PULSE_INTERVAL == 0L) {
            applyAirPulse(next.values(), (int) ((now / AIR_PULSE_INTERVAL) & 3L));
        }
    }

    private static AABB fieldBox(final ServerPlayer caster, final FieldState state) {
        // The box spans width on each side in x and z, so width works as a radius. The height is
        // centred on the caster's mid-body.
        final double centerY = caster.m_20186_() + caster.m_20206_() * 0.5;
        final double halfHeight = state.height() * 0.5;
        return new AABB(caster.m_20185_() - state.width(), centerY - halfHeight,
                caster.m_20189_() - state.width(),
                caster.m_20185_() + state.width(), centerY + halfHeight,
                caster.m_20189_() + state.width());
    }

    private static boolean intersectsFieldCylinder(
            final AABB target, final ServerPlayer caster, final FieldState state,
            final AABB field) {
        // Only the vertical bounds of the field box are used. A target that merely touches the top
        // or bottom edge is excluded.
        if (target.f_82292_ <= field.f_82289_ || target.f_82289_ >= field.f_82292_) {
            return false;
        }
        // Horizontal test: the point of the target box nearest the caster's axis must lie within
        // radius width. With the caster at 0,0, width 3 and a box spanning 2 to 3 on both axes,
        // the nearest point is 2,2 and 8 ≤ 9, so the target is inside.
        final double closestX = Math.max(target.f_82288_,
                Math.min(caster.m_20185_(), target.f_82291_));
        final double closestZ = Math.max(target.f_82290_,
                Math.min(caster.m_20189_(), target.f_82293_));
        final double dx = closestX - caster.m_20185_();
        final double dz = closestZ - caster.m_20189_();
        final double radius = state.width();
        return dx * dx + dz * dz <= radius * radius;
    }

    private static void applyEarthEffects(final Iterable<TargetSuppression> targets) {
        final MobEffect entangle = EffectInit.ENTANGLE.get();
        final MobEffect gravity = EffectInit.GRAVITY_WELL.get();
        for (final TargetSuppression suppression : targets) {
            final LivingEntity target = suppression.target();
            if (!suppression.has(Affinity.EARTH) || !target.m_6084_()) continue;
            // Both effects use amplifier 0, are not ambient, and show no particles and no icon.
            // The target is passed as the effect source.
            target.m_147207_(new MobEffectInstance(entangle, EARTH_EFFECT_DURATION,
                    0, false, false, false), target);
            target.m_147207_(new MobEffectInstance(gravity, EARTH_EFFECT_DURATION,
                    0, false, false, false), target);
        }
    }

    private static void applyAirPulse(
            final Iterable<TargetSuppression> targets, final int phase) {
        // Phases 0 to 2 map to the three mod damage types, and any other value maps to lightning.
        final ResourceKey<DamageType> type = switch (phase) {
            case 0 -> MIADamageTypes.SPELL_PIERCING;
            case 1 -> MIADamageTypes.SPELL_BLUDGEONING;
            case 2 -> MIADamageTypes.SPELL_SLASHING;
            default -> SPELL_LIGHTNING;
        };
        for (final TargetSuppression suppression : targets) {
            final LivingEntity target = suppression.target();
            final ServerPlayer owner = suppression.airOwner();
            // Only targets with a wind owner in the same level are hit. Each pulse deals 1 damage
            // caused by that owner.
            if (!suppression.has(Affinity.WIND) || owner == null || !target.m_6084_()
                    || target.m_9236_() != owner.m_9236_()) continue;
            final ServerLevel level = owner.m_284548_();
            final var registry = level.m_9598_().m_175515_(Registries.f_268580_);
            final DamageSource source = new DamageSource(registry.m_246971_(type), owner, owner);
            // Bypass invulnerability frames for the pulse, then restore them.
            final int oldInvulnerableTime = target.f_19802_;
            final var accessor = (LivingEntityAccessor) target;
            final float oldLastHurt = accessor.mia$getLastHurt();
            try {
                target.f_19802_ = 0;
                accessor.mia$setLastHurt(0.0F);
                // Running inside SupplementalDamageContext makes onLivingDamage skip this damage,
                // so illumination bonuses never double the pulse.
                SupplementalDamageContext.run(() -> target.m_6469_(source, 1.0F));
            } finally {
                target.f_19802_ = oldInvulnerableTime;
                accessor.mia$setLastHurt(oldLastHurt);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeal(final LivingHealEvent event) {
        final LivingEntity target = event.getEntity();
        final TargetSuppression suppression = TARGETS.get(target.m_20148_());
        // Only positive heals on targets under water suppression are cancelled.
        if (event.getAmount() <= 0.0F || suppression == null
                || !suppression.has(Affinity.WATER)) {
            return;
        }
        // Exceptions: a DemonLord for which this call returns true, and targets that
        // ApostlePhaseCompat allows to heal.
        if (target instanceof DemonLord && target.m_20147_()) return;
        if (ApostlePhaseCompat.allowsHealing(target)) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTeleport(final EntityTeleportEvent event) {
        // The same live ender check blocks both teleports and dimension travel.
        if (isEnderTeleportSuppressed(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDimensionTravel(final EntityTravelToDimensionEvent event) {
        if (isEnderTeleportSuppressed(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEffectApplicable(final MobEffectEvent.Applicable event) {
        final MobEffectInstance instance = event.getEffectInstance();
        // Only effects in the beneficial category are denied, and only while arcane acts on the
        // target. Together with the cleanse on entry, this keeps the target free of such effects.
        if (instance == null || instance.m_19544_().m_19483_()
                != MobEffectCategory.BENEFICIAL) return;
        if (isSuppressed(event.getEntity(), Affinity.ARCANE)) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(final LivingDamageEvent event) {
        // Runs at LOWEST to scale the final amount. It skips cancelled or non-positive damage,
        // client levels, and the pulse's own damage.
        if (event.isCanceled() || event.getAmount() <= 0.0F
                || event.getEntity().m_9236_().m_5776_()
                || SupplementalDamageContext.isActive()) return;
        final Player attacker = rootPlayer(event.getSource());
        if (attacker == null) return;
        final FieldState state = ACTIVE.get(attacker.m_20148_());
        if (state == null) return;
        // SUNBURN doubles damage of the checked type only when the attacker is both the causing
        // and the direct entity. For example, 6 becomes 12.
        if (state.illumination() == Illumination.SUNBURN
                && event.getSource().m_276093_(DamageTypes.f_268464_)
                && event.getSource().m_7639_() == attacker
                && event.getSource().m_7640_() == attacker) {
            event.setAmount(event.getAmount() * 2.0F);
        } else if (state.illumination() == Illumination.MOONSHINE
                && event.getSource().m_7640_() instanceof Projectile projectile
                && projectileOwner(projectile) == attacker
                && !SpellDamageContext.isSpellDamageFrom(attacker)) {
            event.setAmount(event.getAmount() * 2.0F);
        }
    }

    private static void removeBeneficialEffects(final LivingEntity target) {
        // The effects are collected into a list first, so removing them does not change the
        // collection being streamed.
        target.m_21220_().stream()
                .filter(instance -> instance.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL)
                .map(MobEffectInstance::m_19544_)
                .toList()
                .forEach(target::m_21195_);
    }

    private static boolean isSuppressed(final Entity entity, final Affinity affinity) {
        // TARGETS holds server data, so client entities are never suppressed here.
        if (!(entity instanceof LivingEntity living) || living.m_9236_().m_5776_()) {
            return false;
        }
        final TargetSuppression suppression = TARGETS.get(living.m_20148_());
        return suppression != null && suppression.has(affinity);
    }

    public static boolean isEnderTeleportSuppressed(final Entity entity) {
        // Computed live from ACTIVE rather than from the tick snapshot, so expiry is checked
        // against the current time. Only Mob entities on a server level can be blocked.
        if (!(entity instanceof Mob target) || target.m_9236_().m_5776_()
                || !(target.m_9236_() instanceof ServerLevel level)
                || level.m_7654_() == null) return false;
        final long now = level.m_46467_();
        for (final ServerPlayer caster : level.m_7654_().m_6846_().m_11314_()) {
            final FieldState state = ACTIVE.get(caster.m_20148_());
            if (state == null || !caster.m_6084_() || caster.m_284548_() != level
                    || now >= state.endGameTime()
                    || !state.affinities().contains(Affinity.ENDER)) {
                continue;
            }
            final AABB field = fieldBox(caster, state);
            final double broadRadius =
                    Math.max(state.width(), state.height() * 0.5F) + 2.0;
            final double displayedRange = Math.max(0.0, broadRadius * 2.0 - 1.0);
            // Uses the same criteria as rebuildTargets: the cylinder hit, plus membership in the
            // nearby valid targets within the displayed range.
            if (!intersectsFieldCylinder(target.m_20191_(), caster, state, field)) continue;
            for (final Mob candidate : MIATargeting.nearbyValidMobTargets(caster, displayedRange)) {
                if (candidate == target) return true;
            }
        }
        return false;
    }

    private static void syncArmorNullification(
            final LivingEntity target, final boolean active) {
        // A MULTIPLY_TOTAL amount of -1 multiplies the final armor and toughness by 1 + -1 = 0
        // while the modifier is present.
        syncModifier(target.m_21051_(Attributes.f_22284_), ARMOR_NULLIFICATION,
                "mia:firmament_linkage_armor", active, -1.0);
        syncModifier(target.m_21051_(Attributes.f_22285_), TOUGHNESS_NULLIFICATION,
                "mia:firmament_linkage_toughness", active, -1.0);
    }

    private static void syncCasterModifier(
            final ServerPlayer caster, final FieldState state) {
        // STARDUST adds +1 MULTIPLY_TOTAL, which doubles the spell damage multiplier's total. Any
        // other illumination removes it.
        syncModifier(caster.m_21051_(MIAAttributes.spellDamageMultiplier()), STARDUST_DAMAGE,
                "mia:firmament_linkage_stardust",
                state.illumination() == Illumination.STARDUST, 1.0);
    }

    private static void removeCasterModifier(final ServerPlayer caster) {
        syncModifier(caster.m_21051_(MIAAttributes.spellDamageMultiplier()), STARDUST_DAMAGE,
                "mia:firmament_linkage_stardust", false, 1.0);
    }

    /**
     * Adds, replaces or removes a MULTIPLY_TOTAL modifier so that it matches the requested state.
     */
    private static void syncModifier(
            @Nullable final AttributeInstance instance, final UUID id, final String name,
            final boolean active, final double amount) {
        // Entities without the attribute are left alone.
        if (instance == null) return;
        final AttributeModifier old = instance.m_22111_(id);
        if (!active) {
            if (old != null) instance.m_22120_(id);
            return;
        }
        // An identical modifier is left in place, so calling this every tick does not remove and
        // re-add it.
        if (old != null && old.m_22218_() == amount
                && old.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
            return;
        }
        if (old != null) instance.m_22120_(id);
        instance.m_22118_(new AttributeModifier(
                id, name, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Shared close path. It removes both map entries, the stardust modifier and the viewers' field
     * state.
     */
    private static void deactivate(final ServerPlayer caster) {
        ACTIVE.remove(caster.m_20148_());
        PENDING.remove(caster.m_20148_());
        removeCasterModifier(caster);
        sync(caster);
    }

    @SubscribeEvent
    public static void onStartTracking(final PlayerEvent.StartTracking event) {
        // A viewer who starts tracking the caster gets the caster's current state at once.
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer caster) {
            PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    packet(caster));
        }
    }

    @SubscribeEvent
    public static void onStopTracking(final PlayerEvent.StopTracking event) {
        // A viewer who stops tracking is sent an inactive packet so it drops the field.
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer caster) {
            PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    FirmamentLinkageStateS2CPacket.inactive(caster.m_20148_()));
        }
    }

    @SubscribeEvent
    public static void onDimensionChanged(
            final PlayerEvent.PlayerChangedDimensionEvent event) {
        // The stored dimension is updated and the new state is sent to viewers in the new level.
        if (event.getEntity() instanceof ServerPlayer caster
                && ACTIVE.containsKey(caster.m_20148_())) {
            ACTIVE.get(caster.m_20148_()).dimension(
                    caster.m_9236_().m_46472_().m_135782_().toString());
            sync(caster);
        }
    }

    @SubscribeEvent
    public static void onLogout(
            final PlayerEvent.PlayerLoggedOutEvent event) {
        // Nothing is sent because the player is leaving. The modifier is removed so it does not
        // stay on the player.
        if (event.getEntity() instanceof ServerPlayer caster) {
            ACTIVE.remove(caster.m_20148_());
            PENDING.remove(caster.m_20148_());
            removeCasterModifier(caster);
        }
    }

    @SubscribeEvent
    public static void onClone(final PlayerEvent.Clone event) {
        // Only a respawn after death clears state. Both the old and the new UUID are cleared.
        if (!event.isWasDeath()) return;
        ACTIVE.remove(event.getOriginal().m_20148_());
        ACTIVE.remove(event.getEntity().m_20148_());
        PENDING.remove(event.getOriginal().m_20148_());
        PENDING.remove(event.getEntity().m_20148_());
        if (event.getEntity() instanceof ServerPlayer caster) {
            removeCasterModifier(caster);
            sync(caster);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(final LivingDeathEvent event) {
        // Deaths cancelled by earlier listeners leave the field open.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer caster)) return;
        deactivate(caster);
    }

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // Armor modifiers are removed from the last snapshot's targets before every map is
        // cleared.
        for (final TargetSuppression suppression : TARGETS.values()) {
            syncArmorNullification(suppression.target(), false);
        }
        ACTIVE.clear();
        PENDING.clear();
        PREPARED.clear();
        TARGETS = Map.of();
        clearClientState();
    }

    public static void setClientActive(final boolean active) {
        // Overwrites the same client flag that toggle flips.
        CLIENT_ACTIVE = active;
    }

    public static void clearClientState() { CLIENT_ACTIVE = false; }

    /**
     * Consumes one reagent and returns an empty bottle; creative players keep the reagent.
     */
    private static void consumeReagent(final ServerPlayer player,
            final InteractionHand hand) {
        // Creative players keep the reagent. A single item is swapped in the hand for an empty
        // bottle. Otherwise one is taken from the stack and a bottle is added to the inventory, or
        // dropped when it does not fit.
        if (player.m_7500_()) return;
        final ItemStack stack = player.m_21120_(hand);
        if (stack.m_41613_() == 1) {
            player.m_21008_(hand, new ItemStack(Items.f_42590_));
            return;
        }
        stack.m_41774_(1);
        final ItemStack bottle = new ItemStack(Items.f_42590_);
        if (!player.m_36356_(bottle)) player.m_36176_(bottle, false);
    }

    @Nullable
    private static InteractionHand reagentHand(final Player player) {
        // The main hand is checked before the off hand.
        if (Illumination.from(player.m_21205_()) != null) return InteractionHand.MAIN_HAND;
        if (Illumination.from(player.m_21206_()) != null) return InteractionHand.OFF_HAND;
        return null;
    }

    @Nullable
    private static List<Affinity> collectAffinities(final ISpellDefinition spell) {
        // Each component contributes its shifted affinity. One null or non-core affinity rejects
        // the whole spell. Duplicates keep their first-seen order, so fire, water, fire gives
        // [FIRE, WATER].
        final List<Affinity> ordered = new ArrayList<>();
        for (final IModifiedSpellPart<SpellEffect> component : spell.getComponents()) {
            final Affinity shifted = shiftedAffinity(component == null ? null : component.getPart());
            if (!isCoreAffinity(shifted)) return null;
            if (!ordered.contains(shifted)) ordered.add(shifted);
        }
        return List.copyOf(ordered);
    }

    @Nullable
    private static Affinity shiftedAffinity(@Nullable final SpellEffect effect) {
        // A null effect or affinity gives null, which isCoreAffinity then rejects.
        return effect == null || effect.getAffinity() == null ? null
                : effect.getAffinity().getShiftAffinity();
    }

    /**
     * The six affinities that can act inside a field.
     */
    private static boolean isCoreAffinity(@Nullable final Affinity affinity) {
        return affinity == Affinity.EARTH || affinity == Affinity.ARCANE
                || affinity == Affinity.FIRE || affinity == Affinity.WATER
                || affinity == Affinity.WIND || affinity == Affinity.ENDER;
    }

    private static boolean isFirmament(@Nullable final ISpellDefinition spell) {
        return spell != null && spell.containsPart(SpellRegistry.FIRMAMENT_LINKAGE);
    }

    private static void prunePending(final long now) {
        // Removes entries older than PENDING_TTL ticks relative to the given time.
        PENDING.values().removeIf(pending -> now - pending.gameTime() > PENDING_TTL);
    }

    @Nullable
    private static Player rootPlayer(final DamageSource source) {
        // The causing entity counts only when it is a player.
        return source.m_7639_() instanceof Player player ? player : null;
    }

    @Nullable
    private static Entity projectileOwner(final Projectile projectile) {
        // Follows the owner chain through nested projectiles, stopping after at most 32 steps, and
        // returns whatever it reached.
        Entity owner = projectile.m_19749_();
        int depth = 0;
        while (owner instanceof Projectile nested && depth++ < 32) {
            owner = nested.m_19749_();
        }
        return owner;
    }

    /**
     * Committed cast waiting for toggle, stamped with the game time at commit.
     */
    private record PendingCast(Illumination illumination, List<Affinity> affinities,
            long gameTime) {
    }

    /**
     * Decision made at HIGH priority and carried to the LOWEST handler for the same event.
     */
    private record PreparedCast(ServerPlayer caster, InteractionHand hand,
            Illumination illumination, List<Affinity> affinities) {
    }

    /**
     * Gathers one mob's affinities across fields during a single rebuild.
     */
    private static final class TargetBuilder {
        private final LivingEntity target;
        private final EnumSet<Affinity> affinities = EnumSet.noneOf(Affinity.class);
        @Nullable private ServerPlayer airOwner;

        private TargetBuilder(final LivingEntity target) { this.target = target; }

        private void considerAirOwner(final ServerPlayer candidate) {
            // The nearest caster by squared distance owns the pulse. A tie goes to the smaller
            // UUID, so the owner does not depend on player iteration order.
            if (airOwner == null || candidate.m_20280_(target) < airOwner.m_20280_(target)
                    || candidate.m_20280_(target) == airOwner.m_20280_(target)
                    && candidate.m_20148_().compareTo(airOwner.m_20148_()) < 0) {
                airOwner = candidate;
            }
        }

        private TargetSuppression build() {
            // The set is copied so the snapshot does not share the builder's mutable set.
            return new TargetSuppression(
                    target, EnumSet.copyOf(affinities), airOwner);
        }
    }

    /**
     * Immutable per-target entry in the TARGETS snapshot.
     */
    private record TargetSuppression(LivingEntity target,
            Set<Affinity> affinities, @Nullable ServerPlayer airOwner) {
        private boolean has(final Affinity affinity) {
            return affinities.contains(affinity);
        }
    }

    /**
     * Width is used as the horizontal radius. Dimension is the only mutable field, updated when
     * the caster changes level.
     */
    private static final class FieldState {
        private final float width;
        private final float height;
        private final Illumination illumination;
        private final List<Affinity> affinities;
        private final long visualSeed;
        private final long activationGameTime;
        private final long endGameTime;
        private String dimension;

        private FieldState(final float width, final float height,
                final Illumination illumination, final List<Affinity> affinities,
                final long visualSeed, final long activationGameTime,
                final long endGameTime, final String dimension) {
            this.width = width;
            this.height = height;
            this.illumination = illumination;
            this.affinities = List.copyOf(affinities);
            this.visualSeed = visualSeed;
            this.activationGameTime = activationGameTime;
            this.endGameTime = endGameTime;
            this.dimension = dimension;
        }

        float width() { return width; }
        float height() { return height; }
        Illumination illumination() { return illumination; }
        List<Affinity> affinities() { return affinities; }
        long visualSeed() { return visualSeed; }
        long activationGameTime() { return activationGameTime; }
        long endGameTime() { return endGameTime; }
        String dimension() { return dimension; }
        void dimension(final String value) { dimension = value; }
    }
}
