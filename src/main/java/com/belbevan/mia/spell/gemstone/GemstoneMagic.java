/*
 * Gates and completes Mana Burst gem casts in two phases on the Forge bus. A high-priority handler
 * checks the spell and the caster's gems, then records a PendingCast keyed by the event object. A
 * lowest-priority handler that also sees cancelled events removes that record and, if the cast
 * survived, spends the gems and attaches GemstoneCastData to the spell. Ordinary casts spend one
 * gem and push it into a per-player queue of three, where three of one type grant a chain effect;
 * imprint casts instead spend a hand anchor plus two other gems of its type. Per-player state
 * keyed by UUID is dropped on logout, death, respawn after death and server stop.
 */
package com.belbevan.mia.spell.gemstone;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.enchantment.MnemonicEchoState;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.SpellCombinationRules;
import com.belbevan.mia.util.MIAEffectProtection;
import com.mna.api.events.SpellCastEvent;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.targeting.SpellSource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandlerModifiable;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GemstoneMagic {
    /**
     * Per-player command queue, oldest first; enqueue trims it to the last three gems and empties
     * it when a chain fires.
     */
    private static final Map<UUID, Deque<QueuedGem>> QUEUES = new HashMap<>();
    /**
     * Game time at which tickPlayers resends the queue display; showQueue sets it and removes it
     * once the queue is empty.
     */
    private static final Map<UUID, Long> NEXT_ACTION_BAR = new HashMap<>();
    /**
     * Per-player deadline for dropping one amplifier level of the Arts chain effect; set by
     * protectArtsChain, consumed by tickPlayers, discarded when a new Arts chain is applied.
     */
    private static final Map<UUID, PendingDefense> PENDING_DEFENSE = new HashMap<>();
    /**
     * Keyed by identity because the same event object passes through both handlers;
     * commitSpellCast removes the entry whether or not the event was cancelled in between.
     */
    private static final Map<SpellCastEvent, PendingCast> PENDING_CASTS = new IdentityHashMap<>();

    private GemstoneMagic() {
    }

    /**
     * Validation phase: it only decides and records what to spend, so a cast the player cannot pay
     * for is cancelled before anything is consumed. Imprint casts need a charged hand anchor and
     * two more gems; normal casts need a charged gem, and Extra gems also need the Extra Attack
     * effect.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void validateSpellCast(SpellCastEvent event) {
        ISpellDefinition spell = event.getSpell();
        SpellSource source = event.getSource();
        // Spells without the gem part, or not cast by a server player, pass through untouched.
        if (spell == null || !spell.containsPart(SpellRegistry.MANA_BURST_GEMS) || !(source.getCaster() instanceof ServerPlayer player)) return;
        SpellCombinationRules.Rejection rejection = SpellCombinationRules.evaluate(spell);
        if (rejection != null) {
            player.m_5661_(rejection.message(), true);
            event.setCanceled(true);
            return;
        }
        if (MnemonicEchoState.isEldritchImprint(spell)) {
            HandGem anchor = findImprintAnchor(player);
            // An Extra anchor is refused before any inventory search when any of the three chain
            // effects is missing.
            if (anchor != null && anchor.definition.type() == GemstoneType.EXTRA && !hasAllChainEffects(player)) {
                player.m_5661_(Component.m_237115_("message.mia.mana_burst_gems.imprint_not_ready_extra"), true);
                event.setCanceled(true);
                return;
            }
            ImprintSelection selection = anchor == null ? null : selectImprint(player, anchor);
            if (selection == null) {
                // selection is also null when no anchor was found, in which case the generic key
                // is used.
                player.m_5661_(Component.m_237115_(anchor != null && anchor.definition.type() == GemstoneType.EXTRA
                        ? "message.mia.mana_burst_gems.imprint_not_ready_extra"
                        : "message.mia.mana_burst_gems.imprint_not_ready"), true);
                event.setCanceled(true);
                return;
            }
            // Gem data can only be attached through GemstoneCastDataHolder, so any other spell
            // implementation is cancelled and logged instead of casting without it.
            if (!(spell instanceof GemstoneCastDataHolder holder)) {
                MnAIntegratedAdventures.LOGGER.error("Mana Burst imprint cast used unsupported spell definition {}", spell.getClass().getName());
                event.setCanceled(true);
                return;
            }
            // No Selection and level 0; commit checks imprintSelection first and builds its own
            // cast data.
            PENDING_CASTS.put(event, new PendingCast(spell, holder, null, selection, 0));
            return;
        }
        Selection selection = select(player);
        if (selection == null) {
            player.m_5661_(Component.m_237115_("message.mia.mana_burst_gems.no_gem"), true);
            event.setCanceled(true);
            return;
        }
        // A hand gem is selected even when uncharged and select reports its charge in full, so the
        // check happens here; inventory picks are always full.
        if (!selection.full()) {
            player.m_5661_(Component.m_237115_("message.mia.mana_burst_gems.not_charged"), true);
            event.setCanceled(true);
            return;
        }
        if (!(spell instanceof GemstoneCastDataHolder holder)) {
            MnAIntegratedAdventures.LOGGER.error("Mana Burst cast used unsupported spell definition {}", spell.getClass().getName());
            event.setCanceled(true);
            return;
        }
        int extraLevel = 0;
        if (selection.definition.type() == GemstoneType.EXTRA) {
            MobEffectInstance extra = player.m_21124_(MIAEffectRegistry.EXTRA_ATTACK.get());
            if (extra == null) {
                player.m_5661_(Component.m_237115_("message.mia.mana_burst_gems.extra_not_ready"), true);
                event.setCanceled(true);
                return;
            }
            // The amplifier is zero-based, so level is amplifier plus one clamped to 1..3:
            // amplifier 0 gives 1, amplifier 1 gives 2, amplifier 4 gives 3.
            extraLevel = Math.max(1, Math.min(3, extra.m_19564_() + 1));
        }
        PENDING_CASTS.put(event, new PendingCast(spell, holder, selection, null, extraLevel));
    }

    /**
     * Commit phase runs last and receives cancelled events so the pending entry is always removed;
     * gems and effects are spent only here, and nothing is spent for a cancelled event or when the
     * event now carries a different spell object.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void commitSpellCast(SpellCastEvent event) {
        if (event.getSpell() == null || !event.getSpell().containsPart(SpellRegistry.MANA_BURST_GEMS)) return;
        if (!(event.getSource().getCaster() instanceof ServerPlayer player)) return;
        PendingCast pending = PENDING_CASTS.remove(event);
        if (pending == null || pending.spell != event.getSpell() || event.isCanceled()) return;
        if (pending.imprintSelection != null) {
            // Inventory can change between the two phases, so consume rechecks all three gems
            // before spending any.
            if (!pending.imprintSelection.consume()) {
                boolean extra = pending.imprintSelection.anchor.definition.type() == GemstoneType.EXTRA;
                player.m_5661_(Component.m_237115_(extra ? "message.mia.mana_burst_gems.imprint_not_ready_extra"
                        : "message.mia.mana_burst_gems.imprint_not_ready"), true);
                event.setCanceled(true);
                return;
            }
            GemstoneDefinition definition = pending.imprintSelection.anchor.definition;
            // Imprint data always has level 0; the two flags are exclusive: the first for Buster,
            // Arts and Quick anchors, the second for Extra.
            pending.holder.mia$setGemstoneCastData(new GemstoneCastData(definition.itemId(), definition.type(),
                    definition.performanceMultiplier(), 0, definition.type() != GemstoneType.EXTRA,
                    definition.type() == GemstoneType.EXTRA));
            return;
        }
        Selection selection = pending.selection;
        if (selection == null) return;
        // For Extra gems the Extra Attack effect is removed before the gem is spent; if removal
        // fails the cast is cancelled.
        if (selection.definition.type() == GemstoneType.EXTRA && !MIAEffectProtection.removeAuthorized(player, MIAEffectRegistry.EXTRA_ATTACK.get())) {
            player.m_5661_(Component.m_237115_("message.mia.mana_burst_gems.extra_not_ready"), true);
            event.setCanceled(true);
            return;
        }
        // consume re-reads the slot or hand at this point rather than trusting the stack seen
        // during validation.
        if (!selection.consume.getAsBoolean()) {
            player.m_5661_(Component.m_237115_("message.mia.mana_burst_gems.no_gem"), true);
            event.setCanceled(true);
            return;
        }
        pending.holder.mia$setGemstoneCastData(new GemstoneCastData(selection.definition.itemId(), selection.definition.type(),
                selection.definition.performanceMultiplier(), pending.extraLevel, false, false));
        // Extra gems never enter the queue; they grant buff removal resistance at the recorded
        // level, while other types are queued and may complete a chain.
        if (selection.definition.type() == GemstoneType.EXTRA) applyBuffRemovalResistance(player, pending.extraLevel);
        else enqueue(player, selection.definition, selection.name);
    }

    /**
     * Collects charged gems of the anchor's type whose item differs from the anchor's and which a
     * simulated one-item extract says can be taken, keeps one entry per item id, and returns the
     * two best distinct items. Example: items A (multiplier 1.0), B (1.5) and C (1.2) give A then
     * C; a single distinct item gives null.
     */
    @Nullable
    private static ImprintSelection selectImprint(ServerPlayer player, HandGem anchor) {
        List<ImprintCandidate> candidates = new ArrayList<>();
        int sourceOrder = 0;
        for (GemstoneInventorySearch.Source source : GemstoneInventorySearch.sources(player)) {
            for (int slot = 0; slot < source.handler().getSlots(); slot++) {
                ItemStack stack = source.handler().getStackInSlot(slot);
                GemstoneDefinition definition = GemstoneDefinitions.find(stack);
                if (definition == null || definition.type() != anchor.definition.type()
                        || !GemstoneCharge.isFull(stack, definition)
                        || definition.itemId().equals(anchor.definition.itemId())
                        || source.handler().extractItem(slot, 1, true).m_41619_()) continue;
                int available = stack.m_41613_();
                // A stack in the anchor's own hand slot counts one fewer, so the anchor itself is
                // not offered as a candidate.
                if (isAnchorSlot(player, anchor.hand, source, slot)) available--;
                if (available > 0) candidates.add(new ImprintCandidate(source, slot, stack, definition, sourceOrder));
            }
            sourceOrder++;
        }
        Map<ResourceLocation, ImprintCandidate> distinct = new HashMap<>();
        for (ImprintCandidate candidate : candidates) {
            ImprintCandidate previous = distinct.get(candidate.definition.itemId());
            // A lower comparator value wins, so equal items in sources 0 and 1 keep the source 0
            // slot.
            if (previous == null || IMPRINT_CANDIDATE_ORDER.compare(candidate, previous) < 0) {
                distinct.put(candidate.definition.itemId(), candidate);
            }
        }
        List<ImprintCandidate> selected = new ArrayList<>(distinct.values());
        selected.sort(IMPRINT_CANDIDATE_ORDER);
        return selected.size() < 2 ? null : new ImprintSelection(anchor, List.of(selected.get(0), selected.get(1)));
    }

    /**
     * The off hand is tried only when the main hand holds no fully charged gem.
     */
    @Nullable
    private static HandGem findImprintAnchor(ServerPlayer player) {
        HandGem anchor = findImprintHand(player, InteractionHand.MAIN_HAND);
        return anchor != null ? anchor : findImprintHand(player, InteractionHand.OFF_HAND);
    }

    @Nullable
    private static HandGem findImprintHand(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        GemstoneDefinition definition = GemstoneDefinitions.find(stack);
        if (definition == null || !GemstoneCharge.isFull(stack, definition)) return null;
        return new HandGem(player, hand, stack, definition);
    }

    private static boolean hasAllChainEffects(Player player) {
        return player.m_21023_(MIAEffectRegistry.BUSTER_CHAIN_CRIT_DAMAGE_UP.get())
                && player.m_21023_(MIAEffectRegistry.ARTS_CHAIN_ANTI_PURGE_DEFENSE.get())
                && player.m_21023_(MIAEffectRegistry.QUICK_CHAIN_CRIT_CHANCE_UP.get());
    }

    /**
     * Only slots of the player's own inventory can be hand slots; for the main hand the slot is
     * compared with player.m_150109_().f_35977_.
     */
    private static boolean isAnchorSlot(ServerPlayer player, InteractionHand hand,
            GemstoneInventorySearch.Source source, int slot) {
        if (!source.playerInventory()) return false;
        // Slot 40 is the offhand slot of the player inventory.
        return hand == InteractionHand.MAIN_HAND ? slot == player.m_150109_().f_35977_ : slot == 40;
    }

    /**
     * Ascending order: lowest performance multiplier first, then item id text, then source order,
     * then slot, so ties always resolve the same way.
     */
    private static final Comparator<ImprintCandidate> IMPRINT_CANDIDATE_ORDER = Comparator
            .comparingDouble((ImprintCandidate candidate) -> candidate.definition.performanceMultiplier())
            .thenComparing(candidate -> candidate.definition.itemId().toString())
            .thenComparingInt(ImprintCandidate::sourceOrder)
            .thenComparingInt(ImprintCandidate::slot);

    /**
     * A gem in the main hand, else the off hand, is chosen outright even if uncharged, leaving the
     * charge check to the caller. Otherwise the inventory is searched for charged non-Extra gems
     * and sorted by typeRank against the newest queued gem, then by the same tie-breakers as the
     * imprint order.
     */
    @Nullable
    private static Selection select(ServerPlayer player) {
        GemstoneDefinition main = GemstoneDefinitions.find(player.m_21205_());
        if (main != null) {
            ItemStack stack = player.m_21205_();
            return new Selection(stack, main, stack.m_41786_(), GemstoneCharge.isFull(stack, main),
                    () -> consumeOne(stack, () -> player.m_150109_().m_6596_()));
        }
        GemstoneDefinition off = GemstoneDefinitions.find(player.m_21206_());
        if (off != null) {
            ItemStack stack = player.m_21206_();
            return new Selection(stack, off, stack.m_41786_(), GemstoneCharge.isFull(stack, off),
                    () -> consumeOne(stack, () -> player.m_150109_().m_6596_()));
        }
        List<Candidate> candidates = new ArrayList<>();
        int sourceOrder = 0;
        for (GemstoneInventorySearch.Source source : GemstoneInventorySearch.sources(player)) {
            for (int slot = 0; slot < source.handler().getSlots(); slot++) {
                // The hand slots were already examined above and held no gem, so they are skipped
                // here.
                if (source.playerInventory() && (slot == player.m_150109_().f_35977_ || slot == 40)) continue;
                ItemStack stack = source.handler().getStackInSlot(slot);
                GemstoneDefinition definition = GemstoneDefinitions.find(stack);
                if (definition == null || definition.type() == GemstoneType.EXTRA
                        || !GemstoneCharge.isFull(stack, definition)) continue;
                // Effectively final copy of the loop index for the consume lambda.
                int selectedSlot = slot;
                candidates.add(new Candidate(stack, definition, stack.m_41786_(), sourceOrder, slot,
                        () -> consumeFromSource(source, selectedSlot, stack)));
            }
            sourceOrder++;
        }
        if (candidates.isEmpty()) return null;
        QueuedGem newest = newest(player);
        // Example: with a Buster ruby newest in the queue, a Buster gem of another item ranks 0,
        // another Buster ruby 1 and an Arts gem 3, so the search favours completing a same-type
        // chain with a new item.
        candidates.sort(Comparator.comparingInt((Candidate c) -> typeRank(c.definition, newest))
                .thenComparingDouble(c -> c.definition.performanceMultiplier())
                .thenComparing(c -> c.definition.itemId().toString())
                .thenComparingInt(Candidate::sourceOrder)
                .thenComparingInt(Candidate::slot));
        Candidate candidate = candidates.get(0);
        // Every candidate passed the charge filter, so full is true.
        return new Selection(candidate.stack, candidate.definition, candidate.name, true, candidate.consume);
    }

    /**
     * Shrinks the given stack in place by one and runs persist so its container registers the
     * change; an empty stack returns false with no side effects.
     */
    private static boolean consumeOne(ItemStack stack, Runnable persist) {
        if (stack.m_41619_() || stack.m_41613_() < 1) return false;
        stack.m_41774_(1);
        persist.run();
        return true;
    }

    /**
     * The captured stack may be stale by commit time, so the slot is re-read and its item
     * compared. Modifiable handlers are shrunk in place and notified for the slot; other handlers
     * go through a real extractItem followed by the source's persist callback.
     */
    private static boolean consumeFromSource(GemstoneInventorySearch.Source source, int slot, ItemStack expected) {
        ItemStack current = source.handler().getStackInSlot(slot);
        if (current.m_41619_() || current.m_41720_() != expected.m_41720_() || current.m_41613_() < 1) return false;
        if (source.handler() instanceof IItemHandlerModifiable) return consumeOne(current, () -> source.changed(slot, current));
        ItemStack extracted = source.handler().extractItem(slot, 1, false);
        if (extracted.m_41619_()) return false;
        source.persist().run();
        return true;
    }

    /**
     * Rank 0 for the newest gem's type with a different item, 1 for the same type and item, then
     * fixed ranks for Buster, Arts, Quick and Extra when the type differs or the queue is empty.
     */
    private static int typeRank(GemstoneDefinition definition, @Nullable QueuedGem newest) {
        if (newest != null && definition.type() == newest.type && !definition.itemId().equals(newest.itemId)) return 0;
        if (newest != null && definition.type() == newest.type) return 1;
        return switch (definition.type()) {
            case BUSTER -> 2;
            case ARTS -> 3;
            case QUICK -> 4;
            case EXTRA -> 5;
        };
    }

    @Nullable
    private static QueuedGem newest(Player player) {
        // peekLast gives the most recently queued gem, or null when the player has no queue or it
        // is empty.
        Deque<QueuedGem> queue = QUEUES.get(player.m_20148_());
        return queue == null ? null : queue.peekLast();
    }

    /**
     * Appends the gem, keeps only the last three, and fires a chain when all three share the new
     * gem's type; the level is the count of distinct item ids. Example: ruby, ruby, sapphire, all
     * Buster, give level 2. The queue is emptied before the chain, so showQueue then clears the
     * display.
     */
    private static void enqueue(ServerPlayer player, GemstoneDefinition definition, Component name) {
        Deque<QueuedGem> queue = QUEUES.computeIfAbsent(player.m_20148_(), ignored -> new ArrayDeque<>());
        queue.addLast(new QueuedGem(definition.itemId(), definition.type(), name));
        while (queue.size() > 3) queue.removeFirst();
        if (queue.size() == 3 && queue.stream().allMatch(gem -> gem.type == definition.type())) {
            int chainLevel = (int) queue.stream().map(gem -> gem.itemId).distinct().count();
            queue.clear();
            applyChain(player, definition.type(), chainLevel);
        }
        showQueue(player);
    }

    /**
     * A non-Extra chain also replaces Extra Attack with amplifier level minus one, which
     * validateSpellCast reads back as extraLevel; a level-2 chain thus lets the next Extra gem
     * cast at level 2.
     */
    private static void applyChain(ServerPlayer player, GemstoneType type, int level) {
        applyChainEffect(player, type, level);
        if (type == GemstoneType.EXTRA) return;
        MIAEffectProtection.removeAuthorized(player, MIAEffectRegistry.EXTRA_ATTACK.get());
        player.m_7292_(new MobEffectInstance(MIAEffectRegistry.EXTRA_ATTACK.get(),
                MIACommonConfig.GEMSTONE_CHAIN_DURATION_TICKS.get(), level - 1, false, true, true));
    }

    /**
     * Imprint chains always apply the type's effect at level 3, with no Extra Attack grant.
     */
    public static void applyImprintChain(net.minecraft.world.entity.player.Player player, GemstoneType type) {
        applyChainEffect(player, type, 3);
    }

    public static void applyImprintBuffRemovalResistance(net.minecraft.world.entity.player.Player player) {
        applyBuffRemovalResistance(player, 3);
    }

    /**
     * The level is clamped to 1..3 and sets only the duration, level times 120 ticks (120, 240 or
     * 360); the amplifier is always 0.
     */
    private static void applyBuffRemovalResistance(net.minecraft.world.entity.player.Player player, int extraLevel) {
        int level = Math.max(1, Math.min(3, extraLevel));
        player.m_7292_(new MobEffectInstance(MIAEffectRegistry.BUFF_REMOVAL_RESISTANCE_UP.get(),
                level * 6 * 20, 0, false, true, true));
    }

    /**
     * Buster and Quick use level minus one as the amplifier; Arts takes its amplifier from
     * GEMSTONE_ARTS indexed from zero and drops any pending decay so the fresh effect is not
     * immediately reduced. Extra applies nothing.
     */
    private static void applyChainEffect(net.minecraft.world.entity.player.Player player, GemstoneType type, int level) {
        int duration = MIACommonConfig.GEMSTONE_CHAIN_DURATION_TICKS.get();
        net.minecraft.world.effect.MobEffect effect;
        int amplifier;
        switch (type) {
            case BUSTER -> {
                effect = MIAEffectRegistry.BUSTER_CHAIN_CRIT_DAMAGE_UP.get();
                amplifier = level - 1;
            }
            case ARTS -> {
                effect = MIAEffectRegistry.ARTS_CHAIN_ANTI_PURGE_DEFENSE.get();
                amplifier = MIACommonConfig.GEMSTONE_ARTS[level - 1].get() - 1;
                PENDING_DEFENSE.remove(player.m_20148_());
            }
            case QUICK -> {
                effect = MIAEffectRegistry.QUICK_CHAIN_CRIT_CHANCE_UP.get();
                amplifier = level - 1;
            }
            default -> { return; }
        }
        // The existing instance is removed through removeAuthorized before the new duration and
        // amplifier are added.
        MIAEffectProtection.removeAuthorized(player, effect);
        player.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, true, true));
    }

    /**
     * Joins the queued names with two spaces, each colored by its gem type, inside the
     * command_card message, and schedules a resend 40 ticks later; an empty queue sends an empty
     * component and stops the resends.
     */
    private static void showQueue(ServerPlayer player) {
        Deque<QueuedGem> queue = QUEUES.get(player.m_20148_());
        if (queue == null || queue.isEmpty()) {
            player.m_5661_(Component.m_237119_(), true);
            NEXT_ACTION_BAR.remove(player.m_20148_());
            return;
        }
        MutableComponent names = Component.m_237119_();
        boolean first = true;
        for (QueuedGem gem : queue) {
            if (!first) names.m_7220_(Component.m_237113_("  "));
            names.m_7220_(gem.name.m_6881_().m_130938_(style -> style.m_178520_(gem.type.textColor())));
            first = false;
        }
        player.m_5661_(Component.m_237110_("message.mia.mana_burst_gems.command_card", names), true);
        NEXT_ACTION_BAR.put(player.m_20148_(), player.m_9236_().m_46467_() + 40);
    }

    /**
     * While the Arts effect is present, every positive damage amount is cancelled. The first
     * blocked hit schedules a one-level drop after the configured delay, and putIfAbsent stops
     * later hits from pushing that deadline back.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void protectArtsChain(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled() || event.getAmount() <= 0.0F) return;
        if (!player.m_21023_(MIAEffectRegistry.ARTS_CHAIN_ANTI_PURGE_DEFENSE.get())) return;
        event.setCanceled(true);
        PENDING_DEFENSE.putIfAbsent(player.m_20148_(), new PendingDefense(player.m_9236_().m_46467_()
                + MIACommonConfig.GEMSTONE_ANTI_PURGE_DELAY_TICKS.get()));
    }

    /**
     * Runs at the end of each server player tick: resends the display when due, then, once the
     * Arts deadline passes, rebuilds the effect one amplifier lower with the same remaining
     * duration and flags. Example: amplifier 2 becomes 1, then 0, then is removed, so it outlasts
     * three decay windows.
     */
    @SubscribeEvent
    public static void tickPlayers(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        long now = player.m_9236_().m_46467_();
        Long refresh = NEXT_ACTION_BAR.get(player.m_20148_());
        if (refresh != null && now >= refresh) showQueue(player);
        PendingDefense pending = PENDING_DEFENSE.get(player.m_20148_());
        if (pending == null || now < pending.deadline) return;
        PENDING_DEFENSE.remove(player.m_20148_());
        net.minecraft.world.effect.MobEffect effect = MIAEffectRegistry.ARTS_CHAIN_ANTI_PURGE_DEFENSE.get();
        MobEffectInstance current = player.m_21124_(effect);
        if (current == null) return;
        int next = current.m_19564_() - 1;
        int duration = current.m_19557_();
        boolean ambient = current.m_19571_();
        boolean visible = current.m_19572_();
        boolean icon = current.m_19575_();
        MIAEffectProtection.removeAuthorized(player, effect);
        if (next >= 0) player.m_7292_(new MobEffectInstance(effect, duration, next, ambient, visible, icon));
    }

    /**
     * Logout, death and respawn after death clear the queue, display refresh and pending decay;
     * pending casts are keyed by event, not player, and are left alone.
     */
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }
    @SubscribeEvent public static void onDeath(LivingDeathEvent event) { if (event.getEntity() instanceof Player player) clear(player); }
    @SubscribeEvent public static void onClone(PlayerEvent.Clone event) { if (event.isWasDeath()) clear(event.getOriginal()); }
    /**
     * Server stop also drops pending casts, which no per-player clear reaches.
     */
    @SubscribeEvent public static void onServerStopping(ServerStoppingEvent event) {
        QUEUES.clear();
        NEXT_ACTION_BAR.clear();
        PENDING_DEFENSE.clear();
        PENDING_CASTS.clear();
    }

    private static void clear(Player player) {
        UUID id = player.m_20148_();
        QUEUES.remove(id);
        NEXT_ACTION_BAR.remove(id);
        PENDING_DEFENSE.remove(id);
    }

    /**
     * full reports charge for a hand gem; consume is deferred until commit and re-reads the stack
     * then.
     */
    private record Selection(ItemStack stack, GemstoneDefinition definition, Component name, boolean full, BooleanSupplier consume) {}
    private record Candidate(ItemStack stack, GemstoneDefinition definition, Component name, int sourceOrder,
            int slot, BooleanSupplier consume) {}
    /**
     * canConsume re-reads the hand and requires the same item id, still fully charged, with at
     * least one item.
     */
    private record HandGem(ServerPlayer player, InteractionHand hand, ItemStack stack, GemstoneDefinition definition) {
        private boolean canConsume() {
            ItemStack current = player.m_21120_(hand);
            GemstoneDefinition currentDefinition = GemstoneDefinitions.find(current);
            return currentDefinition != null && currentDefinition.itemId().equals(definition.itemId())
                    && GemstoneCharge.isFull(current, currentDefinition) && current.m_41613_() >= 1;
        }

        private boolean consume() {
            ItemStack current = player.m_21120_(hand);
            return consumeOne(current, () -> player.m_150109_().m_6596_());
        }
    }

    /**
     * Mirrors HandGem for a container slot; consume spends through consumeFromSource with the
     * stack seen at selection.
     */
    private record ImprintCandidate(GemstoneInventorySearch.Source source, int slot, ItemStack stack,
            GemstoneDefinition definition, int sourceOrder) {
        private boolean canConsume() {
            ItemStack current = source.handler().getStackInSlot(slot);
            GemstoneDefinition currentDefinition = GemstoneDefinitions.find(current);
            return currentDefinition != null && currentDefinition.itemId().equals(definition.itemId())
                    && GemstoneCharge.isFull(current, currentDefinition) && current.m_41613_() >= 1;
        }

        private boolean consume() {
            return consumeFromSource(source, slot, stack);
        }
    }

    /**
     * consume checks the anchor and both candidates before spending, then spends the anchor and
     * each candidate in order, stopping at the first that fails.
     */
    private record ImprintSelection(HandGem anchor, List<ImprintCandidate> additional) {
        private boolean consume() {
            if (!anchor.canConsume() || additional.stream().anyMatch(candidate -> !candidate.canConsume())) return false;
            return anchor.consume() && additional.stream().allMatch(ImprintCandidate::consume);
        }
    }
    /**
     * Game time at or after which tickPlayers lowers the Arts effect.
     */
    private record PendingDefense(long deadline) {}
    /**
     * One queued command: the item id counts distinct gems for the chain level, the type decides
     * the chain, the name is displayed.
     */
    private record QueuedGem(ResourceLocation itemId, GemstoneType type, Component name) {}
    /**
     * Exactly one of selection and imprintSelection is set; extraLevel is nonzero only for an
     * Extra gem selection.
     */
    private record PendingCast(ISpellDefinition spell, GemstoneCastDataHolder holder,
            @Nullable Selection selection, @Nullable ImprintSelection imprintSelection, int extraLevel) {}
}
