/*
 * Tracks per-player private spell cooldowns on the server and mirrors them to the client. When a
 * spell's shape part implements PrivateSpellCooldownShape, markActivation computes a cooldown, and
 * store writes the absolute end tick into a compound tag in the player's persistent data, keyed by
 * cooldown id. remaining later subtracts the current game time and prunes expired entries. Each
 * store, clear or rejected cast sends a packet carrying the remaining ticks, and login, dimension
 * change and clone resend every stored entry. On the client, setClientRemaining fills a static map
 * that tickClient counts down by one per call.
 */
package com.belbevan.mia.spell.cooldown;

import com.belbevan.mia.flesh.FleshSublimationAttributes;
import com.belbevan.mia.flesh.MIAAttributes;
import com.belbevan.mia.network.PrivateSpellCooldownS2CPacket;
import com.belbevan.mia.registry.PacketRegistry;
import com.mna.api.capabilities.IPlayerProgression;
import com.mna.api.capabilities.IPlayerRoteSpells;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.capabilities.playerdata.progression.PlayerProgressionProvider;
import com.mna.capabilities.playerdata.rote.PlayerRoteSpellsProvider;
import com.mna.factions.Factions;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PrivateSpellCooldownService {
    /**
     * Persistent-data key for a nested compound that maps each cooldown id string to its end tick.
     * The compound is removed entirely once it becomes empty.
     */
    private static final String COOLDOWNS_TAG = "mia:private_spell_cooldowns";
    /**
     * Client-side copy of the remaining ticks per cooldown id. Entries at zero or below are never
     * kept, so a missing id means "not cooling down".
     */
    private static final Map<ResourceLocation, Integer> CLIENT_REMAINING = new ConcurrentHashMap<>();

    private PrivateSpellCooldownService() {}

    /**
     * Does nothing for spells without a contract. A computed cooldown of 0 still goes through
     * store, which clears any older entry for that id.
     */
    public static void markActivation(ServerPlayer player, ISpellDefinition spell, ItemStack castingStack) {
        PrivateSpellCooldownShape contract = contract(spell);
        if (contract == null) {
            return;
        }
        long now = globalGameTime(player);

        store(player, contract.privateCooldownId(),
                calculatePrivateCooldown(player, spell, castingStack, contract), now);
    }

    private static int calculatePrivateCooldown(ServerPlayer player, ISpellDefinition spell,
            ItemStack castingStack, PrivateSpellCooldownShape contract) {
        // A negative base is treated as 0, which yields no cooldown at all.
        int base = Math.max(0, contract.privateCooldownBaseTicks());
        if (base == 0 || spell.getShape() == null) {
            return 0;
        }

        int cooldown = applyShapeMastery(player, spell, base);
        // The multiplier is 0.333 only when m_6060_() is true and the stack has the enchantment
        // read into fireAspect; otherwise it is 0.75. For example, 200 ticks becomes (int) 66.6 =
        // 66 in the first case and 150 in the second.
        if (contract.allowsDemonFactionCooldownBonus()) {
            IPlayerProgression progression = player.getCapability(PlayerProgressionProvider.PROGRESSION).orElse(null);
            if (progression != null && progression.getAlliedFaction() == Factions.DEMONS) {
                int fireAspect = castingStack.getEnchantmentLevel(Enchantments.f_44981_);
                float demonFactionMultiplier = player.m_6060_() && fireAspect > 0 ? 0.333f : 0.75f;
                cooldown = (int) (cooldown * demonFactionMultiplier);
            }
        }

        int quickCharge = castingStack.getEnchantmentLevel(Enchantments.f_44960_);
        // Each level of this enchantment removes 10 percent of the cooldown. The factor is floored
        // at 0, so level 10 or higher gives a cooldown of 0.
        cooldown = (int) (cooldown * Math.max(0f, 1.0f - 0.1f * quickCharge));
        // The cast speed division comes last, after all the multipliers above.
        return applyCurrentGlobalCooldownReduction(player, cooldown);
    }

    public static boolean rejectIfCoolingDown(ServerPlayer player, ISpellDefinition spell) {
        PrivateSpellCooldownShape contract = contract(spell);
        if (contract == null) {
            return false;
        }

        int remaining = remaining(player, contract.privateCooldownId());
        if (remaining <= 0) {
            return false;
        }

        // Converts ticks to whole seconds, rounding up. For example, 21 ticks gives (21+19)/20 = 2
        // seconds, and 20 ticks gives 1.
        int seconds = Math.max(1, (remaining + 19) / 20);
        player.m_5661_(Component.m_237110_(contract.privateCooldownMessageKey(), new Object[]{seconds}), true);
        // Resends the server's figure so a client countdown that has drifted is corrected on each
        // rejected attempt.
        sync(player, contract.privateCooldownId(), remaining);
        return true;
    }

    public static boolean isClientCoolingDown(ISpellDefinition spell) {
        PrivateSpellCooldownShape contract = contract(spell);
        // Reads only the client map, so the result depends on the packets received and on
        // tickClient being called.
        return contract != null && CLIENT_REMAINING.getOrDefault(contract.privateCooldownId(), 0) > 0;
    }

    public static int remainingTicks(ServerPlayer player, ResourceLocation id) {
        return remaining(player, id);
    }

    /**
     * Returns whether an entry existed, checked before removal. It always sends 0, which makes the
     * client drop the id.
     */
    public static boolean clearCooldown(ServerPlayer player, ResourceLocation id) {
        CompoundTag cooldowns = player.getPersistentData().m_128469_(COOLDOWNS_TAG);
        boolean hadCooldown = cooldowns.m_128441_(id.toString());
        cooldowns.m_128473_(id.toString());
        storeOrRemove(player, cooldowns);
        sync(player, id, 0);
        return hadCooldown;
    }

    /**
     * Applies only shape mastery and cast speed, without the faction or enchantment steps used in
     * markActivation. Baselines below 1 come back as 0.
     */
    public static int adjustedCooldownForCast(ServerPlayer player, ISpellDefinition spell, int baselineTicks) {
        int cooldown = Math.max(0, baselineTicks);
        if (cooldown == 0 || spell == null || spell.getShape() == null) {
            return cooldown;
        }

        return applyCurrentGlobalCooldownReduction(player, applyShapeMastery(player, spell, cooldown));
    }

    private static int applyShapeMastery(ServerPlayer player, ISpellDefinition spell, int base) {
        IPlayerRoteSpells rote = player.getCapability(PlayerRoteSpellsProvider.ROTE).orElse(null);
        // A missing rote capability means no mastery. The mastery value is passed through
        // Mth.m_14036_ with bounds 0 and 0.5, so the most it can do is halve base: 100 ticks at
        // 0.5 gives 100 * 0.5 = 50 before Mth.m_14167_.
        float mastery = rote == null ? 0f : Mth.m_14036_(rote.getMastery(spell.getShape().getPart()), 0f, 0.5f);
        return Mth.m_14167_(base * (1f - mastery));
    }

    private static int applyCurrentGlobalCooldownReduction(ServerPlayer player, int cooldown) {
        if (cooldown <= 0) {
            return 0;
        }
        // Syncs the flesh sublimation attributes first, so the cast speed read below reflects
        // them.
        FleshSublimationAttributes.sync(player);
        Attribute castSpeed = MIAAttributes.castSpeed();
        if (castSpeed == null || player.m_21051_(castSpeed) == null) {
            return cooldown;
        }
        // The cooldown is divided by the player's cast speed.
        double velocity = Math.max(0.001D, player.m_21133_(castSpeed));
        return Math.max(0, (int) (cooldown / velocity));
    }

    private static void store(ServerPlayer player, ResourceLocation id, int cooldown, long start) {
        CompoundTag cooldowns = player.getPersistentData().m_128469_(COOLDOWNS_TAG);
        if (cooldown > 0) {
            // Stores the absolute end tick rather than a duration, so remaining can be derived
            // from the game time at any later point.
            cooldowns.m_128356_(id.toString(), start + cooldown);
            player.getPersistentData().m_128365_(COOLDOWNS_TAG, cooldowns);
        } else {
            cooldowns.m_128473_(id.toString());
            storeOrRemove(player, cooldowns);
        }
        // Sends the full new cooldown, or 0 when none was set. The client then counts it down
        // locally.
        sync(player, id, cooldown);
    }

    public static void setClientRemaining(ResourceLocation id, int remaining) {
        if (remaining > 0) {
            CLIENT_REMAINING.put(id, remaining);
        } else {
            CLIENT_REMAINING.remove(id);
        }
    }

    public static void tickClient() {
        // Decrements every entry once per call, then drops those that reach zero.
        CLIENT_REMAINING.replaceAll((id, remaining) -> Math.max(0, remaining - 1));
        CLIENT_REMAINING.entrySet().removeIf(entry -> entry.getValue() <= 0);
    }

    public static void clearClient() {
        CLIENT_REMAINING.clear();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncStored(player);
        }
    }

    @SubscribeEvent
    public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncStored(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        Player replacement = event.getEntity();
        // Copies the cooldown compound through m_6426_ onto the replacement player, or removes it
        // there when the original had none, so cooldowns carry across the clone.
        if (original.getPersistentData().m_128441_(COOLDOWNS_TAG)) {
            replacement.getPersistentData().m_128365_(COOLDOWNS_TAG,
                    original.getPersistentData().m_128469_(COOLDOWNS_TAG).m_6426_());
        } else {
            replacement.getPersistentData().m_128473_(COOLDOWNS_TAG);
        }
        if (replacement instanceof ServerPlayer player) {
            syncStored(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Empties the static client map so its entries do not carry into a later session in the
        // same process.
        CLIENT_REMAINING.clear();
    }

    private static void syncStored(ServerPlayer player) {
        CompoundTag cooldowns = player.getPersistentData().m_128469_(COOLDOWNS_TAG);
        // Iterate over a copy: remaining() removes expired keys from the same tag.
        for (String key : new ArrayList<>(cooldowns.m_128431_())) {
            ResourceLocation id = ResourceLocation.m_135820_(key);
            if (id != null) {
                sync(player, id, remaining(player, id));
            }
        }
    }

    private static int remaining(ServerPlayer player, ResourceLocation id) {
        CompoundTag cooldowns = player.getPersistentData().m_128469_(COOLDOWNS_TAG);
        // Expiry is measured against the same clock used in store, through globalGameTime.
        long end = cooldowns.m_128454_(id.toString()) - globalGameTime(player);
        // An expired id is removed here as a side effect, which is why callers that iterate the
        // tag must work on a copy.
        if (end <= 0) {
            cooldowns.m_128473_(id.toString());
            storeOrRemove(player, cooldowns);
            return 0;
        }
        // Caps the result so a very distant end tick still fits in an int.
        return (int) Math.min(Integer.MAX_VALUE, end);
    }

    private static void storeOrRemove(ServerPlayer player, CompoundTag cooldowns) {
        // Drops the whole compound when it is empty, rather than keeping an empty tag in
        // persistent data.
        if (cooldowns.m_128456_()) {
            player.getPersistentData().m_128473_(COOLDOWNS_TAG);
        } else {
            player.getPersistentData().m_128365_(COOLDOWNS_TAG, cooldowns);
        }
    }

    private static void sync(ServerPlayer player, ResourceLocation id, int remaining)
    {
        // The packet goes only to this player.
        PacketRegistry.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PrivateSpellCooldownS2CPacket(id, remaining)
        );
    }

    private static long globalGameTime(ServerPlayer player) {
        // Both store and remaining read time here, so end ticks and the current time come from the
        // same source.
        return player.m_20194_().m_129783_().m_46467_();
    }

    @Nullable
    private static PrivateSpellCooldownShape contract(ISpellDefinition spell) {
        // A spell counts as having a private cooldown only when it has a shape and the shape's
        // part implements PrivateSpellCooldownShape. Every public entry point returns early when
        // this is null.
        return spell == null || spell.getShape() == null
                ? null
                : spell.getShape().getPart() instanceof PrivateSpellCooldownShape contract ? contract : null;
    }
}
