/*
 * Keeps numbered spell memory slots for the Eldritch Imprint shape in each player's persistent
 * data, and limits which spells may use that shape. A cast first meets validateCast at high
 * priority, which drops any pending capture and cancels casts that break the combination rules or
 * whose precision exceeds magnitude. captureContext, at lowest priority, then records the context
 * meta, missing optional reagents and any tracked brew in PENDING under the player's UUID.
 * storePending consumes that entry once and writes a slot tag, and occupiedSlots reads valid slots
 * back in ascending order. Reagent merging and clone copying keep required reagents combined and
 * slot data across player cloning.
 */
package com.belbevan.mia.enchantment;

import com.belbevan.mia.spell.CastPotionReagentTracker;
import com.belbevan.mia.spell.SpellCombinationRules;
import com.belbevan.mia.spell.SpellManaCosts;
import com.mna.Registries;
import com.mna.api.events.SpellCastEvent;
import com.mna.api.events.SpellReagentsEvent;
import com.mna.api.spells.SpellReagent;
import com.mna.api.spells.SpellValidityResult;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side persistent spell memory for Eldritch Imprint.
 */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MnemonicEchoState {

    /**
     * Valid slot ids run from 1 to this value inclusive; storePending refuses ids outside it and
     * occupiedSlots scans exactly this range, so slots stored under higher ids are never read
     * back.
     */
    public static final int MAX_SLOT_ID = 12;
    /**
     * Root key in the player's persistent data; under it sits the SLOTS compound, whose children
     * are named by slotKey.
     */
    private static final String PLAYER_DATA = "mia_mnemonic_echo";
    private static final String SLOTS = "slots";
    private static final String SPELL = "spell";
    /**
     * Each of these optional slot entries is written by storePending only when its value is
     * non-empty, and occupiedSlots falls back to an empty value when one is absent.
     */
    private static final String MANA_COST = "mana_cost";
    private static final String CONTEXT_META = "context_meta";
    private static final String MISSING_REAGENTS = "missing_reagents";
    private static final String BREW = "brew";
    /**
     * These components are refused alongside the Eldritch Imprint shape even if they target
     * entities, because the blacklist is checked before the registry lookup.
     */
    private static final Set<ResourceLocation> COMPONENT_BLACKLIST = Set.of(
            new ResourceLocation("mna", "components/chrono_anchor"),
            new ResourceLocation("mna", "components/crystallize"),
            new ResourceLocation("mna", "components/grow"),
            new ResourceLocation("mna", "components/impulse"),
            new ResourceLocation("mna", "components/leap"),
            new ResourceLocation("mna", "components/levitation"),
            new ResourceLocation("mna", "components/night_vision"),
            new ResourceLocation("mna", "components/shrink"),
            new ResourceLocation("mna", "components/spider_climbing"),
            new ResourceLocation("mna", "components/summon_skeletal_horse"),
            new ResourceLocation("mna", "components/swift_swim"),
            new ResourceLocation("mna", "components/water_walking"));
    /**
     * Holds at most one capture per player between captureContext and storePending; each new
     * capture overwrites the last, and storePending, clearSlot, validateCast and logout all remove
     * it.
     */
    private static final Map<UUID, PendingContext> PENDING = new ConcurrentHashMap<>();

    private MnemonicEchoState() {}

    /**
     * The registered rule returns null to allow a combination, and the checks run in order. Erase
     * Imprint under any other shape is refused first, then other shapes are allowed, then Erase
     * must stand alone, and finally each component is checked. For example, imprint with Erase
     * plus a blacklisted component gets the exclusive message, not the incompatible one.
     */
    public static void registerCombinationRules() {
        SpellCombinationRules.register((shapeId, componentIds) -> {
            boolean imprintShape = com.belbevan.mia.registry.SpellRegistry.ELDRITCH_IMPRINT.equals(shapeId);
            boolean hasErase = componentIds.contains(com.belbevan.mia.registry.SpellRegistry.ERASE_IMPRINT);
            if (hasErase && !imprintShape) {
                return incompatible(shapeId, com.belbevan.mia.registry.SpellRegistry.ERASE_IMPRINT);
            }
            if (!imprintShape) {
                return null;
            }
            // With Erase and one other component the size is 2, so the exclusive rejection
            // applies.
            if (hasErase && componentIds.size() > 1) {
                return new SpellCombinationRules.Rejection(SpellValidityResult.CANNOT_CHANNEL,
                        Component.m_237110_("gui.mia.inscription.component_exclusive",
                                Component.m_237115_(com.belbevan.mia.registry.SpellRegistry.ERASE_IMPRINT.toString())));
            }
            for (ResourceLocation componentId : componentIds) {
                if (COMPONENT_BLACKLIST.contains(componentId)) {
                    return incompatible(shapeId, componentId);
                }
                SpellEffect component = Registries.SpellEffect.get().getValue(componentId);
                // An id the registry does not know yields null and passes this check.
                if (component != null && !component.targetsEntities()) {
                    return incompatible(shapeId, componentId);
                }
            }
            return null;
        });
    }

    /**
     * Runs at high priority so it can cancel before captureContext at lowest priority; under
     * Forge's default, a canceled event is not delivered to that later handler, so a rejected cast
     * leaves no pending entry.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void validateCast(SpellCastEvent event) {
        ISpellDefinition spell = event.getSpell();
        if (spell == null || !(event.getSource().getCaster() instanceof Player player) || player.m_9236_().m_5776_()) {
            return;
        }
        // Casts with Erase Imprint are checked as well, so the rule refusing it under other shapes
        // takes effect at cast time too.
        boolean relevant = isEldritchImprint(spell)
                || spell.containsPart(com.belbevan.mia.registry.SpellRegistry.ERASE_IMPRINT);
        if (!relevant) {
            return;
        }
        // Prevent a partially completed or rejected cast from leaking into a later successful slot.
        PENDING.remove(player.m_20148_());
        var rejection = SpellCombinationRules.evaluate(spell);
        if (rejection != null) {
            reject(event, player, rejection.message());
            return;
        }
        // Both values are rounded and floored at 1, so precision 3 with magnitude 2 is refused,
        // while precision 2 with magnitude 2 passes.
        if (isEldritchImprint(spell) && precision(spell) > magnitude(spell)) {
            reject(event, player, Component.m_237110_("message.mia.eldritch_imprint.slot_locked",
                    precision(spell), magnitude(spell)));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void captureContext(SpellCastEvent event) {
        ISpellDefinition spell = event.getSpell();
        if (spell == null || !isEldritchImprint(spell)
                || !(event.getSource().getCaster() instanceof Player player) || player.m_9236_().m_5776_()) {
            return;
        }
        SpellContext context = event.getContext();
        // With no context an empty tag is captured, which storePending later leaves out of the
        // slot.
        CompoundTag meta = context == null ? new CompoundTag() : context.getMeta().m_6426_();

        LinkedHashSet<ResourceLocation> missing = new LinkedHashSet<>();
        if (context != null) {
            // Reagents are listed again for the casting hand; each optional one the context
            // reports missing is recorded by its item registry id, without duplicates, in
            // first-seen order.
            for (SpellReagent reagent : spell.getReagents(player, event.getSource().getHand(), null)) {
                Item item = reagent.getReagentStack().m_41720_();
                // Only optional reagents are recorded as missing.
                if (reagent.getOptional() && context.isReagentMissing(item)) {
                    ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
                    if (id != null) {
                        missing.add(id);
                    }
                }
            }
        }

        // The brew is taken only when the spell has Cast Potion, so storePending can later refuse
        // such a spell when no brew was tracked.
        ItemStack brew = spell.containsPart(com.belbevan.mia.registry.SpellRegistry.CAST_POTION)
                ? CastPotionReagentTracker.getReagent(player) : ItemStack.f_41583_;
        // List.copyOf gives an unmodifiable snapshot, so the pending list cannot change after
        // capture.
        PENDING.put(player.m_20148_(), new PendingContext(meta, List.copyOf(missing), brew.m_41777_()));
    }

    /**
     * Merges identical reagents of an Eldritch Imprint spell into single stacks.
     */
    @SubscribeEvent
    public static void aggregateImprintReagents(SpellReagentsEvent event) {
        if (!isEldritchImprint(event.getSpell())) {
            return;
        }
        // Insertion order is kept, so merged reagents come out in the order their first match
        // appeared.
        LinkedHashMap<ReagentKey, AggregatedReagent> aggregated = new LinkedHashMap<>();
        for (SpellReagent reagent : event.getRequiredReagents()) {
            ItemStack stack = reagent.getReagentStack();
            // Reagents merge only if every field matches. The tag is left out when NBT is not
            // compared, and damage counts as 0 when durability is ignored, so differently damaged
            // stacks merge. Differing consume or optional flags keep entries apart. Two matching
            // entries of count 1 become one entry of count 2.
            ReagentKey key = new ReagentKey(stack.m_41720_(),
                    reagent.getCompareNBT() ? stack.m_41783_() : null,
                    reagent.getIgnoreDurability() ? 0 : stack.m_41773_(),
                    reagent.getCompareNBT(),
                    reagent.getIgnoreDurability(),
                    reagent.getConsume(),
                    reagent.getOptional());
            AggregatedReagent current = aggregated.get(key);
            if (current == null) {
                // The first match supplies the flags and source for the rebuilt reagent, and its
                // stack is the one grown by later matches.
                aggregated.put(key, new AggregatedReagent(reagent, stack.m_41777_()));
            } else {
                current.stack.m_41769_(stack.m_41613_());
            }
        }
        // The event's own list is cleared and refilled in place, so other handlers see the merged
        // reagents.
        ArrayList<SpellReagent> reagents = event.getRequiredReagents();
        reagents.clear();
        for (AggregatedReagent aggregate : aggregated.values()) {
            SpellReagent original = aggregate.original;
            // Each rebuilt reagent gets an empty faction array rather than the original's.
            reagents.add(new SpellReagent(original.getAddedBy(), aggregate.stack, original.getCompareNBT(),
                    original.getIgnoreDurability(), original.getConsume(), original.getOptional(), new com.mna.api.faction.IFaction[0]));
        }
    }

    @SubscribeEvent
    public static void clonePlayerData(PlayerEvent.Clone event) {
        CompoundTag original = event.getOriginal().getPersistentData();
        // The slot data is copied only when the old player holds it, so a clone with no stored
        // slots is left unchanged.
        if (original.m_128425_(PLAYER_DATA, 10)) {
            event.getEntity().getPersistentData().m_128365_(PLAYER_DATA, original.m_128469_(PLAYER_DATA).m_6426_());
        }
    }

    @SubscribeEvent
    public static void clearPendingOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().m_20148_());
    }

    /**
     * The pending entry is removed before any check, so a failed store still consumes it. The
     * method returns false with no capture, a slot id outside 1 to MAX_SLOT_ID, or a Cast Potion
     * spell without a brew. Otherwise any spell already in that slot is replaced.
     */
    public static boolean storePending(Player player, int slotId, ISpellDefinition spell) {
        PendingContext pending = PENDING.remove(player.m_20148_());
        if (pending == null || slotId < 1 || slotId > MAX_SLOT_ID) {
            return false;
        }
        // A spell with Cast Potion is only stored together with its brew.
        if (spell.containsPart(com.belbevan.mia.registry.SpellRegistry.CAST_POTION)
                && pending.brew.m_41619_()) {
            return false;
        }
        CompoundTag serializedSpell = new CompoundTag();
        spell.writeToNBT(serializedSpell);
        CompoundTag slot = new CompoundTag();
        slot.m_128365_(SPELL, serializedSpell);
        // Mana cost is fixed when the spell is stored, not recomputed when it is read.
        slot.m_128350_(MANA_COST, SpellManaCosts.componentManaCost(spell));
        if (!pending.meta.m_128456_()) {
            slot.m_128365_(CONTEXT_META, pending.meta.m_6426_());
        }
        if (!pending.missingReagents.isEmpty()) {
            ListTag missing = new ListTag();
            pending.missingReagents.forEach(id -> missing.add(StringTag.m_129297_(id.toString())));
            slot.m_128365_(MISSING_REAGENTS, missing);
        }
        if (!pending.brew.m_41619_()) {
            slot.m_128365_(BREW, pending.brew.m_41739_(new CompoundTag()));
        }
        slots(player).m_128365_(slotKey(slotId), slot);
        return true;
    }

    /**
     * There is no range check; an id outside the range just removes a key that occupiedSlots would
     * never read. Any pending capture is discarded too.
     */
    public static void clearSlot(Player player, int slotId) {
        PENDING.remove(player.m_20148_());
        slots(player).m_128473_(slotKey(slotId));
    }

    /**
     * Slots that are absent, lack a spell tag, fail to parse, are invalid, use another shape, or
     * contain Erase Imprint are skipped silently, not removed.
     */
    public static List<SlotData> occupiedSlots(Player player) {
        CompoundTag slots = slots(player);
        List<SlotData> result = new ArrayList<>();
        for (int slotId = 1; slotId <= MAX_SLOT_ID; slotId++) {
            String key = slotKey(slotId);
            if (!slots.m_128425_(key, 10)) {
                continue;
            }
            CompoundTag stored = slots.m_128469_(key);
            if (!stored.m_128425_(SPELL, 10)) {
                continue;
            }
            ISpellDefinition spell = SpellRecipe.fromNBT(stored.m_128469_(SPELL));
            if (spell == null || !spell.isValid() || !isEldritchImprint(spell)
                    || spell.containsPart(com.belbevan.mia.registry.SpellRegistry.ERASE_IMPRINT)) {
                continue;
            }
            CompoundTag meta = stored.m_128425_(CONTEXT_META, 10)
                    ? stored.m_128469_(CONTEXT_META).m_6426_() : new CompoundTag();
            ItemStack brew = stored.m_128425_(BREW, 10)
                    ? ItemStack.m_41712_(stored.m_128469_(BREW)) : ItemStack.f_41583_;
            List<ResourceLocation> missing = new ArrayList<>();
            ListTag missingTag = stored.m_128437_(MISSING_REAGENTS, 8);
            for (int i = 0; i < missingTag.size(); i++) {
                // Ids that fail to parse are dropped, so a damaged entry does not fail the whole
                // slot.
                ResourceLocation id = ResourceLocation.m_135820_(missingTag.m_128778_(i));
                if (id != null) {
                    missing.add(id);
                }
            }
            result.add(new SlotData(slotId, spell, stored.m_128457_(MANA_COST), meta,
                    missing, brew));
        }
        result.sort(Comparator.comparingInt(SlotData::slotId));
        return result;
    }

    /**
     * A spell without a shape, or a shape without a part, counts as not Eldritch Imprint.
     */
    public static boolean isEldritchImprint(@Nullable ISpellDefinition spell) {
        if (spell == null) {
            return false;
        }
        IModifiedSpellPart<Shape> shape = spell.getShape();
        return shape != null && shape.getPart() != null
                && com.belbevan.mia.registry.SpellRegistry.ELDRITCH_IMPRINT.equals(shape.getPart().getRegistryName());
    }

    public static int precision(ISpellDefinition spell) {
        // The value is rounded and floored at 1, so 0.4 becomes 1 and 2.5 becomes 3.
        return Math.max(1, Math.round(spell.getShape().getValue(Attribute.PRECISION)));
    }

    public static int magnitude(ISpellDefinition spell) {
        return Math.max(1, Math.round(spell.getShape().getValue(Attribute.MAGNITUDE)));
    }

    private static SpellCombinationRules.Rejection incompatible(ResourceLocation shapeId, ResourceLocation componentId) {
        return new SpellCombinationRules.Rejection(SpellValidityResult.CANNOT_CHANNEL,
                Component.m_237110_("gui.mia.inscription.incompatible",
                        Component.m_237115_(shapeId.toString()), Component.m_237115_(componentId.toString())));
    }

    /**
     * The message is sent to the player before the cast is canceled.
     */
    private static void reject(SpellCastEvent event, Player player, Component message) {
        player.m_5661_(message, true);
        event.setCanceled(true);
    }

    private static CompoundTag slots(Player player) {
        // A missing key yields a detached tag, so it is attached to the persistent data here.
        CompoundTag root = player.getPersistentData().m_128469_(PLAYER_DATA);
        if (!player.getPersistentData().m_128425_(PLAYER_DATA, 10)) {
            player.getPersistentData().m_128365_(PLAYER_DATA, root);
        }
        // The SLOTS compound is created on first access, so callers can write into the returned
        // tag directly.
        if (!root.m_128425_(SLOTS, 10)) {
            root.m_128365_(SLOTS, new CompoundTag());
        }
        return root.m_128469_(SLOTS);
    }

    private static String slotKey(int slotId) {
        // Slot 3 is stored under the key slot_3.
        return "slot_" + slotId;
    }

    /**
     * Captured cast state waiting for storePending: context meta, missing optional reagent ids and
     * the brew stack.
     */
    private record PendingContext(CompoundTag meta, List<ResourceLocation> missingReagents, ItemStack brew) {}
    /**
     * Equality key for merging reagents; tag and damage are normalised by the caller when their
     * comparison is switched off.
     */
    private record ReagentKey(Item item, @Nullable CompoundTag tag, int damage, boolean compareNbt,
            boolean ignoreDurability, boolean consume, boolean optional) {}
    /**
     * Keeps the first matching reagent together with the stack whose count grows as later matches
     * are added.
     */
    private static final class AggregatedReagent {
        private final SpellReagent original;
        private final ItemStack stack;
        private AggregatedReagent(SpellReagent original, ItemStack stack) {
            this.original = original;
            this.stack = stack;
        }
    }

    /**
     * One readable slot as returned by occupiedSlots, with empty meta, an empty list or an empty
     * stack standing for absent entries.
     */
    public record SlotData(int slotId, ISpellDefinition spell, float manaCost, CompoundTag contextMeta,
            List<ResourceLocation> missingReagents, ItemStack brew) {}
}
