/*
 * Keeps one running manual-automation cast per server player and drives its item transfers. A cast
 * of a spell containing MANUAL_AUTOMATION passes through the combination rules, then a hand-item
 * check, a marked-area check and a volume cap. Only after all of these does it store a CastState
 * keyed by the player's UUID. Block hits from the component then call collectDevice, which only
 * succeeds once that state exists, to add devices to it. At the end of each player tick the state
 * is dropped if the dimension, item use, hands or marked area changed; otherwise
 * MagiChemManualAutomation.transferFirst runs every 20 ticks. Logout removes the player's entry,
 * and server stop clears every entry plus the transfer reservations. registerCombinationRules must
 * be called for the shape restriction to reach SpellCombinationRules.evaluate.
 */
package com.belbevan.mia.spell;

import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.registry.SpellRegistry;
import com.mna.api.events.SpellCastEvent;
import com.mna.api.spells.SpellValidityResult;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.items.ItemInit;
import com.mna.items.runes.RuneMarkingPair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia")
public final class ManualAutomationCastManager {
    /**
     * Ticks between transfer attempts, used both for the first transfer after casting and for each
     * later one.
     */
    private static final int TRANSFER_INTERVAL_TICKS = 20;
    /**
     * The main hand must hold an item in this tag or in STAVES; either one satisfies
     * hasRequiredHands.
     */
    private static final TagKey<Item> WANDS = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("mna", "wands"));
    private static final TagKey<Item> STAVES = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("mna", "staves"));
    /**
     * Shapes allowed alongside MANUAL_AUTOMATION; a spell with any other shape is rejected with
     * CANNOT_CHANNEL.
     */
    private static final Set<ResourceLocation> CONDUIT_SHAPES = Set.of(
            new ResourceLocation("mna", "shapes/wave"),
            new ResourceLocation("mna", "shapes/focus"),
            new ResourceLocation("mna", "shapes/emanation"),
            new ResourceLocation("mna", "shapes/cone"),
            new ResourceLocation("mna", "shapes/beam"),
            new ResourceLocation("mna", "shapes/wrath"),
            SpellRegistry.CHANNELING_TOUCH);
    /**
     * At most one cast per player UUID, because put on a new cast replaces the previous state
     * along with its collected devices.
     */
    private static final Map<UUID, CastState> CASTS = new LinkedHashMap<>();

    private ManualAutomationCastManager() {
    }

    public static void registerCombinationRules() {
        SpellCombinationRules.register((shapeId, componentIds) -> {
            // Returning null lets the spell pass this rule, so spells without the component are
            // never affected.
            if (!componentIds.contains(SpellRegistry.MANUAL_AUTOMATION) || CONDUIT_SHAPES.contains(shapeId)) return null;

            return new SpellCombinationRules.Rejection(
                    SpellValidityResult.CANNOT_CHANNEL,
                    Component.m_237110_("gui.mia.inscription.incompatible",
                            Component.m_237115_(shapeId.toString()),
                            Component.m_237115_(SpellRegistry.MANUAL_AUTOMATION.toString()))
            );
        });
    }

    @SubscribeEvent
    public static void onSpellCast(SpellCastEvent event) {
        ISpellDefinition spell = event.getSpell();
        // Casts by anything other than a server player are ignored and leave CASTS untouched.
        if (!(event.getSource().getCaster() instanceof ServerPlayer player)) return;
        // Casting any spell without the component ends the player's running automation.
        if (spell == null || !spell.containsPart(SpellRegistry.MANUAL_AUTOMATION)) {
            CASTS.remove(player.m_20148_());
            return;
        }
        SpellCombinationRules.Rejection rejection = SpellCombinationRules.evaluate(spell);
        if (rejection != null) {
            reject(event, player, rejection.message());
            return;
        }
        if (!hasRequiredHands(player)) {
            reject(event, player, Component.m_237115_("message.mia.manual_automation.requires_hands"));
            return;
        }

        // A null result covers both a missing rune marking pair and a pair without bounds.
        AABB bounds = markingBounds(player.m_21206_());
        if (bounds == null) {
            reject(event, player, Component.m_237115_("message.mia.manual_automation.unmarked_area"));
            return;
        }

        // For example, bounds from 0,0,0 to 4,2,4 give 5 × 3 × 5 = 75 blocks, and the cast is
        // rejected if the configured maximum is below that.
        long volume = areaVolume(bounds);
        int maximum = MIACommonConfig.MANUAL_AUTOMATION_MAX_AREA_VOLUME.get();
        if (volume > maximum) {
            reject(event, player, Component.m_237110_(
                    "message.mia.manual_automation.area_too_large",
                    volume,
                    maximum));
            return;
        }
        // The first transfer happens TRANSFER_INTERVAL_TICKS after the cast, not on the cast tick.
        long now = player.m_9236_().m_46467_();
        CASTS.put(player.m_20148_(), new CastState(player.m_9236_().m_46472_(), bounds, now + TRANSFER_INTERVAL_TICKS));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Filtering to the END phase makes the checks and transfers run once per tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;

        CastState state = CASTS.get(player.m_20148_());
        if (state == null) return;

        boolean correctDimension = player.m_9236_().m_46472_().equals(state.dimension);
        boolean correctHands = hasRequiredHands(player);
        // Bounds are only read when the hands are right, so wrong hands always end the cast.
        AABB currentBounds = correctHands ? markingBounds(player.m_21206_()) : null;
        // Exact equality means re-marking even one corner of the area ends the cast.
        boolean sameMarkedArea = currentBounds != null && currentBounds.equals(state.storageArea);
        // Any single failed condition drops the state; collected devices are not kept for a later
        // cast.
        if (!correctDimension || !player.m_6117_() || !correctHands || !sameMarkedArea) {
            CASTS.remove(player.m_20148_());
            // Use is only stopped and a message only sent while the player is still using; with
            // correct hands, a dimension change also shows the area-changed text.
            if (player.m_6117_()) {
                player.m_5810_();
                String message = correctHands
                        ? "message.mia.manual_automation.marked_area_changed"
                        : "message.mia.manual_automation.requires_hands";
                player.m_5661_(Component.m_237115_(message), true);
            }
            return;
        }

        long now = player.m_9236_().m_46467_();
        // Example: cast at tick 100 sets next to 120; ticks 101–119 return here, tick 120
        // transfers and sets next to 140.
        if (now < state.nextTransferTick) return;

        state.nextTransferTick = now + TRANSFER_INTERVAL_TICKS;
        MagiChemManualAutomation.transferFirst(
                (ServerLevel) player.m_9236_(),
                state.devices,
                state.storageArea);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        CASTS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CASTS.clear();
        // Reservations are cleared together with CASTS so that no reservation outlives the casts
        // that made it.
        MagiChemManualAutomation.clearReservations();
    }

    static boolean collectDevice(Player player, ServerLevel level, BlockPos hitPos) {
        CastState state = CASTS.get(player.m_20148_());
        // Requires a state from onSpellCast in the same dimension, with the same hand items still
        // held.
        if (state == null || !state.dimension.equals(level.m_46472_()) || !hasRequiredHands(player)) {
            return false;
        }
        MagiChemManualAutomation.DeviceRef device = MagiChemManualAutomation.discoverDevice(level, hitPos);
        if (device == null) return false;

        // Devices are keyed by canonical position, so hitting several blocks of one device stores
        // it once, in first-hit order.
        state.devices.putIfAbsent(device.canonicalPos(), device);
        return true;
    }

    private static boolean hasRequiredHands(Player player) {
        ItemStack mainHand = player.m_21205_();
        return (mainHand.m_204117_(WANDS) || mainHand.m_204117_(STAVES)) &&
                player.m_21206_().m_150930_(ItemInit.RUNE_MARKING_PAIR.get());
    }

    private static AABB markingBounds(ItemStack stack) {
        if (!stack.m_150930_(ItemInit.RUNE_MARKING_PAIR.get())) return null;

        return ((RuneMarkingPair) ItemInit.RUNE_MARKING_PAIR.get()).getBounds(stack);
    }

    private static long areaVolume(AABB bounds) {
        // Each side counts whole blocks inclusively from the floored coordinates: min 0.0 and max
        // 4.0 give 4 − 0 + 1 = 5.
        long x = (long) Math.floor(bounds.f_82291_) - (long) Math.floor(bounds.f_82288_) + 1L;
        long y = (long) Math.floor(bounds.f_82292_) - (long) Math.floor(bounds.f_82289_) + 1L;
        long z = (long) Math.floor(bounds.f_82293_) - (long) Math.floor(bounds.f_82290_) + 1L;
        try {
            // Negative sides are clamped to zero, which makes the volume 0.
            return Math.multiplyExact(Math.multiplyExact(Math.max(0L, x), Math.max(0L, y)),
                    Math.max(0L, z));
        } catch (ArithmeticException ignored) {
            // On overflow the volume saturates to Long.MAX_VALUE, which always exceeds the int
            // maximum, so the cast is rejected.
            return Long.MAX_VALUE;
        }
    }

    private static void reject(SpellCastEvent event, ServerPlayer player, Component message) {
        // Rejection also ends any earlier cast the player had running, then cancels the spell so
        // it does not go ahead.
        CASTS.remove(player.m_20148_());
        player.m_5661_(message, true);
        event.setCanceled(true);
    }

    private static final class CastState {
        private final ResourceKey<Level> dimension;
        /**
         * Fixed at cast time; onPlayerTick compares the current marking against it and
         * transferFirst receives it.
         */
        private final AABB storageArea;
        private final LinkedHashMap<BlockPos, MagiChemManualAutomation.DeviceRef> devices = new LinkedHashMap<>();
        /**
         * The only mutable scheduling field; onPlayerTick advances it after each transfer.
         */
        private long nextTransferTick;

        private CastState(ResourceKey<Level> dimension, AABB storageArea, long nextTransferTick) {
            this.dimension = dimension;
            this.storageArea = storageArea;
            this.nextTransferTick = nextTransferTick;
        }
    }
}
