/*
 * Records, per player, the potion reagent consumed when a spell containing CAST_POTION is cast,
 * for CastPotionComponent to read when it applies. On the server, onSpellCast first runs
 * SpellCombinationRules, then takes the reagent from the main hand, falling back to the off hand.
 * It cancels the cast with an action-bar hint when either check fails. One copy of the reagent is
 * stored with the game time, keyed by player UUID, and a newer cast overwrites it. Mnemonic
 * replays bypass the map through two SpellContext meta keys set by prepareMnemonicReplay.
 */
package com.belbevan.mia.spell;

import com.belbevan.mia.registry.SpellRegistry;
import com.mna.api.events.SpellCastEvent;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid="mia")
public final class CastPotionReagentTracker {
    /**
     * Entries are not removed when read, so every effect application in a cast sees the same
     * reagent until a newer cast or pruning replaces it.
     */
    private static final Map<UUID, StoredReagent> REAGENTS = new ConcurrentHashMap<UUID, StoredReagent>();
    /**
     * Age in game ticks beyond which an entry is pruned; pruneStale uses the same 6000 as a
     * literal.
     */
    private static final long ENTRY_TTL_TICKS = 6000L;
    private static final String META_MNEMONIC_REPLAY = "mia_mnemonic_echo_replay";
    private static final String META_MNEMONIC_REAGENT = "mia_mnemonic_echo_reagent";

    private CastPotionReagentTracker() {
    }

    // After the listeners that may cancel the cast, and not for a cancelled one: a rejected cast costs nothing.
    @SubscribeEvent(priority=EventPriority.LOW)
    public static void onSpellCast(SpellCastEvent event) {
        Player player;
        ISpellDefinition spell = event.getSpell();
        if (spell == null || !spell.containsPart(SpellRegistry.CAST_POTION)) {
            return;
        }
        SpellSource source = event.getSource();
        if (!(source.getCaster() instanceof Player)) {
            return;
        }
        Level level = (player = (Player)source.getCaster()).m_9236_();
        // Reagents are recorded and consumed only where m_5776_ is false, so one cast does not
        // take two items.
        if (level.m_5776_()) {
            return;
        }
        SpellCombinationRules.Rejection rejection = SpellCombinationRules.evaluate(spell);
        // Combination rules run before the hand check, so a rejected spell takes no item.
        if (rejection != null) {
            CastPotionReagentTracker.sendHint(player, rejection.message());
            event.setCanceled(true);
            return;
        }
        InteractionHand hand = CastPotionReagentTracker.pickReagentHand(player);
        if (hand == null) {
            CastPotionReagentTracker.sendHint(player, "message.mia.cast_potion.no_reagent");
            event.setCanceled(true);
            return;
        }
        // Keep a single-item copy of the held reagent; creative players don't lose it
        ItemStack held = player.m_21120_(hand);
        ItemStack stored = held.m_41777_();
        stored.m_41764_(1);
        if (!player.m_7500_()) {
            held.m_41774_(1);
        }
        long now = level.m_46467_();
        // Pruning runs only here, when a new reagent is stored; an entry stored at tick 0 survives
        // at tick 6000 and is dropped at tick 6001.
        CastPotionReagentTracker.pruneStale(now);
        REAGENTS.put(player.m_20148_(), new StoredReagent(stored, now));
    }

    public static ItemStack getReagent(Player player) {
        StoredReagent stored = REAGENTS.get(player.m_20148_());
        // Returns the empty stack when nothing is stored, and a copy otherwise, so callers cannot
        // change the stored reagent.
        return stored == null ? ItemStack.f_41583_ : stored.reagent.m_41777_();
    }

    public static ItemStack getReagent(Player player, SpellContext context) {
        CompoundTag meta = context.getMeta();
        // A reagent saved for a mnemonic replay comes first.
        if (meta.m_128441_(META_MNEMONIC_REAGENT)) {
            return ItemStack.m_41712_(meta.m_128469_(META_MNEMONIC_REAGENT));
        }
        // A replay without a saved reagent yields the empty stack instead of the player's current
        // tracked reagent, so classify returns null and the effect fails.
        if (meta.m_128471_(META_MNEMONIC_REPLAY)) {
            return ItemStack.f_41583_;
        }
        return CastPotionReagentTracker.getReagent(player);
    }

    public static void prepareMnemonicReplay(SpellContext context, ItemStack stored) {
        CompoundTag meta = context.getMeta();
        // The replay flag is always set; a null or empty stack removes any earlier saved reagent
        // so it cannot carry over.
        meta.m_128379_(META_MNEMONIC_REPLAY, true);
        if (stored != null && !stored.m_41619_()) {
            meta.m_128365_(META_MNEMONIC_REAGENT, stored.m_41739_(new CompoundTag()));
        } else {
            meta.m_128473_(META_MNEMONIC_REAGENT);
        }
    }

    @Nullable
    public static ReagentMode classify(ItemStack reagent) {
        // Null or empty stacks are not reagents.
        if (reagent == null || reagent.m_41619_()) {
            return null;
        }
        Item item = reagent.m_41720_();
        if (item == Items.f_42589_) {
            return ReagentMode.VANILLA_POTION;
        }
        if (item == Items.f_42736_) {
            return ReagentMode.VANILLA_SPLASH;
        }
        if (item == Items.f_42739_) {
            return ReagentMode.VANILLA_LINGERING;
        }
        // Goety brews are recognised by namespace and item path, and only when that mod is loaded.
        if (ModList.get().isLoaded("goety")) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null && id.m_135827_().equals("goety")) {
                String path = id.m_135815_();
                if (path.equals("brew") || path.equals("splash_brew") || path.equals("lingering_brew") || path.equals("gas_brew")) {
                    return ReagentMode.GOETY_BREW;
                }
            }
            return null;
        }
        return null;
    }

    @Nullable
    private static InteractionHand pickReagentHand(Player player) {
        // The main hand is checked first, so when both hands hold reagents the main-hand one is
        // used.
        if (CastPotionReagentTracker.classify(player.m_21205_()) != null) {
            return InteractionHand.MAIN_HAND;
        }
        if (CastPotionReagentTracker.classify(player.m_21206_()) != null) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }

    private static void pruneStale(long now) {
        REAGENTS.values().removeIf(stored -> now - stored.gameTime > 6000L);
    }

    private static void sendHint(LivingEntity caster, String translationKey) {
        if (caster instanceof Player player) {
            // The String overload turns the key into a translatable component and does nothing for
            // casters that are not players.
            player.m_5661_(Component.m_237115_(translationKey), true);
        }
    }

    private static void sendHint(Player player, Component message) {
        player.m_5661_(message, true);
    }

    public static enum ReagentMode {
        VANILLA_POTION,
        VANILLA_SPLASH,
        VANILLA_LINGERING,
        GOETY_BREW;

    }

    private static final class StoredReagent {
        private final ItemStack reagent;
        private final long gameTime;

        private StoredReagent(ItemStack reagent, long gameTime) {
            this.reagent = reagent;
            this.gameTime = gameTime;
        }
    }
}
