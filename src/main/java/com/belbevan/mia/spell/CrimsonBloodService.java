/*
 * Keeps a non-negative crimson blood amount in a compound of the player's persistent data, capped
 * at Wisdom times 2000, and sends the amount, the capacity and the alchemy title level to that
 * player's client. Every write goes through setAmount, which clamps the value and then syncs.
 * tryAdd and tryConsume are all-or-nothing, while addAvailable clips at capacity. Per-player
 * caches of the last capacity and title level let the tick handler sync only when either value
 * changes; login and dimension change reseed them, logout drops them, and clone carries the stored
 * compound over to the new player.
 */
package com.belbevan.mia.spell;

import com.belbevan.mia.network.AlchemistProfileStateS2CPacket;
import com.belbevan.mia.network.CrimsonBloodStateS2CPacket;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.util.WisdomUnlocks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Storage and synchronization of the player's crimson blood amount, whose
 * capacity scales with the player's Wisdom.
 */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CrimsonBloodService {
    public static final int BLOOD_PER_DROPLET = 250;
    public static final int DISTANT_SEA_COST = 1000;
    /**
     * Capacity per Wisdom point: Wisdom 3 gives 6000, and Wisdom 0 gives 0, so every positive add
     * fails.
     */
    private static final int CAPACITY_PER_WISDOM = 2_000;
    private static final String ROOT = "mia_crimson_blood";
    private static final String AMOUNT = "amount";
    /**
     * Values last sent for each player; the tick handler compares against them to decide when to
     * resync.
     */
    private static final Map<UUID, Integer> LAST_CAPACITIES = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> LAST_TITLE_LEVELS = new ConcurrentHashMap<>();
    private CrimsonBloodService() {}
    /**
     * A negative stored value reads as 0.
     */
    public static int getAmount(Player player) { return Math.max(0, player.getPersistentData().m_128469_(ROOT).m_128451_(AMOUNT)); }
    public static int getCapacity(ServerPlayer player) { return WisdomUnlocks.getPlayerWisdom(player) * CAPACITY_PER_WISDOM; }
    /**
     * All-or-nothing: with 1500 stored and capacity 2000, adding 600 returns false and leaves the
     * amount unchanged.
     */
    public static boolean tryAdd(ServerPlayer player, int amount) { if (amount < 0 || getAmount(player) + amount > getCapacity(player)) return false; setAmount(player, getAmount(player) + amount); return true; }

    /**
     * Adds up to {@code amount} into the reservoir, clipping at the
     * current Wisdom-based capacity rather than rejecting the whole batch.
     * Returns the amount actually added. Callers that must be
     * all-or-nothing should use {@link #tryAdd} instead.
     */
    public static int addAvailable(ServerPlayer player, int amount) {
        if (amount <= 0) return 0;
        int current = getAmount(player);
        // If capacity has dropped below the stored amount, available is 0. Example: 1800 stored,
        // capacity 2000, request 500 gives available 200, so 200 is added and returned.
        int available = Math.max(0, getCapacity(player) - current);
        int added = Math.min(amount, available);
        if (added > 0) setAmount(player, current + added);
        return added;
    }

    /**
     * With 300 stored, consuming 400 returns false and nothing changes.
     */
    public static boolean tryConsume(ServerPlayer player, int amount) { if (amount < 0 || getAmount(player) < amount) return false; setAmount(player, getAmount(player) - amount); return true; }
    /**
     * Clamps the amount to the range 0 to capacity, and every write sends both state packets.
     */
    public static void setAmount(ServerPlayer player, int amount) { CompoundTag data = player.getPersistentData().m_128469_(ROOT); data.m_128405_(AMOUNT, Math.max(0, Math.min(amount, getCapacity(player)))); player.getPersistentData().m_128365_(ROOT, data); sync(player); }
    public static void sync(ServerPlayer player) { PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new AlchemistProfileStateS2CPacket(WisdomUnlocks.getPlayerAlchemyTitleLevel(player))); PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CrimsonBloodStateS2CPacket(getAmount(player), getCapacity(player))); }
    /**
     * An empty compound on the original is not carried over, so the replacement keeps its own
     * data.
     */
    public static void copy(Player original, Player replacement) { CompoundTag old = original.getPersistentData().m_128469_(ROOT); if (!old.m_128456_()) replacement.getPersistentData().m_128365_(ROOT, old.m_6426_()); }

    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) { LAST_CAPACITIES.put(player.m_20148_(), getCapacity(player)); LAST_TITLE_LEVELS.put(player.m_20148_(), WisdomUnlocks.getPlayerAlchemyTitleLevel(player)); sync(player); } }
    @SubscribeEvent public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer player) sync(player); }
    @SubscribeEvent public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) { LAST_CAPACITIES.put(player.m_20148_(), getCapacity(player)); LAST_TITLE_LEVELS.put(player.m_20148_(), WisdomUnlocks.getPlayerAlchemyTitleLevel(player)); sync(player); } }
    /**
     * Runs only at END on the server. A missing cache entry counts as no change, so the first tick
     * after login only seeds the value; any later change in capacity or title triggers a sync.
     */
    @SubscribeEvent public static void onPlayerTick(TickEvent.PlayerTickEvent event) { if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_() || !(event.player instanceof ServerPlayer player)) return; int currentCapacity = getCapacity(player); int currentTitle = WisdomUnlocks.getPlayerAlchemyTitleLevel(player); Integer previousCapacity = LAST_CAPACITIES.put(player.m_20148_(), currentCapacity); Integer previousTitle = LAST_TITLE_LEVELS.put(player.m_20148_(), currentTitle); if ((previousCapacity != null && previousCapacity != currentCapacity) || (previousTitle != null && previousTitle != currentTitle)) sync(player); }
    /**
     * Dropping the cache entries means the next login reseeds them instead of comparing against
     * stale values.
     */
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { LAST_CAPACITIES.remove(event.getEntity().m_20148_()); LAST_TITLE_LEVELS.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void onClone(PlayerEvent.Clone event) { copy(event.getOriginal(), event.getEntity()); }
}
