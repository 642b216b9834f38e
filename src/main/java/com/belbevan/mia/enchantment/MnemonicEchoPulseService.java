/*
 * Periodically replays the spells stored in the wearer's echo slots onto the wearer and nearby
 * allied players, for an orb stack carrying the MNEMONIC_ECHO enchantment. Per-stack timing lives
 * in SCHEDULERS: tick pulses when a stack is first seen and then once per interval, curio equip
 * events restart the countdown with an immediate pulse, and server stop clears every schedule.
 * Each pulse first applies free enchantment-driven utilities, then charges player mana and one orb
 * mana per slot before casting, and ends with lightning particles and a sound when anything took
 * effect.
 */
package com.belbevan.mia.enchantment;

import com.belbevan.mia.registry.MIAEnchantmentRegistry;
import com.belbevan.mia.spell.CastPotionReagentTracker;
import com.belbevan.mia.spell.SpellCombinationRules;
import com.belbevan.mia.spell.gemstone.GemstoneCastData;
import com.belbevan.mia.spell.gemstone.GemstoneCastDataHolder;
import com.belbevan.mia.spell.gemstone.GemstoneMagic;
import com.mna.api.capabilities.IPlayerMagic;
import com.mna.api.items.ChargeableItem;
import com.mna.api.items.ManaBatteryItem;
import com.mna.api.particles.ParticleInit;
import com.mna.api.sound.SFX;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;
import com.mna.items.artifice.curio.ItemEldritchOrb;
import com.mna.network.ServerMessageDispatcher;
import com.mna.spells.SpellCaster;
import com.mna.tools.math.MathUtils;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

import top.theillusivec4.curios.api.event.CurioChangeEvent;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MnemonicEchoPulseService {
    /**
     * In ticks; interval() shortens it by the enchantment level read into quickCharge.
     */
    private static final int BASE_INTERVAL = 20 * 60;
    /**
     * Used both to size the search box and as the exact distance limit, so the ally search is
     * spherical.
     */
    private static final double ALLY_RADIUS = 25.0;
    /**
     * Weak keys let a schedule disappear once its stack is no longer referenced elsewhere.
     */
    private static final Map<ItemStack, SchedulerState> SCHEDULERS = new WeakHashMap<>();

    private MnemonicEchoPulseService() {
    }

    public static boolean isMnemonicEchoOrb(ItemStack stack) {
        return stack.getEnchantmentLevel(MIAEnchantmentRegistry.MNEMONIC_ECHO.get()) > 0;
    }

    /**
     * Called with the orb stack and its wearer; does nothing unless the wearer's level is a
     * ServerLevel. The first sighting pulses at once and schedules the next pulse one interval
     * later, and a second call within the same game time returns early so the countdown never
     * advances twice.
     */
    public static void tick(ItemStack orbStack, Player player) {
        if (player.m_9236_().m_5776_() || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        int interval = interval(orbStack);
        long now = level.m_46467_();
        SchedulerState scheduler = SCHEDULERS.get(orbStack);
        if (scheduler == null) {
            scheduler = new SchedulerState(now, now + interval, interval);
            SCHEDULERS.put(orbStack, scheduler);
            pulse(level, orbStack, player);
            return;
        }
        if (scheduler.lastSeen == now) {
            return;
        }
        // A gap in ticks means the orb was unequipped in between, so the countdown restarts
        boolean continuouslyEquipped = scheduler.lastSeen == now - 1L;
        // A changed enchantment level also restarts the countdown from now instead of keeping the
        // old deadline; for example, lastSeen 100 and now 105 counts as a gap, so nextPulse
        // becomes 105 plus the interval.
        boolean intervalChanged = scheduler.interval != interval;
        if (!continuouslyEquipped || intervalChanged) {
            scheduler.nextPulse = now + interval;
            scheduler.interval = interval;
        }
        // Recorded before the deadline check so the next tick sees continuity even when no pulse
        // fires.
        scheduler.lastSeen = now;
        if (now < scheduler.nextPulse) {
            return;
        }
        // The next pulse is counted from now, not from the old deadline, so a late tick never
        // causes catch-up pulses.
        scheduler.nextPulse = now + interval;
        pulse(level, orbStack, player);
    }

    @SubscribeEvent
    public static void onCurioChange(CurioChangeEvent event) {
        ItemStack equipped = event.getTo();
        // Only players equipping an ItemEldritchOrb that carries the echo enchantment get the
        // equip pulse.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_() || !(equipped.m_41720_() instanceof ItemEldritchOrb) || !isMnemonicEchoOrb(equipped)) {
            return;
        }
        pulseOnEquip(equipped, player);
    }

    @SubscribeEvent
    public static void clearSchedulers(ServerStoppedEvent event) {
        // Afterwards each stack is treated as new again, so its first tick pulses immediately.
        SCHEDULERS.clear();
    }

    private static void pulseOnEquip(ItemStack orbStack, Player player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        int interval = interval(orbStack);
        long now = level.m_46467_();
        SchedulerState scheduler = SCHEDULERS.get(orbStack);
        // Stops a second pulse when the event fires more than once in the same game time for this
        // stack.
        if (scheduler != null && scheduler.lastEquipPulse == now) {
            return;
        }
        // Replaces any existing state; a tick call later in the same game time sees lastSeen equal
        // to now and returns.
        scheduler = new SchedulerState(now, now + interval, interval);
        scheduler.lastEquipPulse = now;
        SCHEDULERS.put(orbStack, scheduler);
        pulse(level, orbStack, player);
    }

    private static void pulse(ServerLevel level, ItemStack orbStack, Player wearer) {
        List<Player> recipients = selectRecipients(level, wearer, orbStack);
        applyFreeUtilities(level, wearer, recipients, orbStack);

        ChargeableItem orb = (ChargeableItem) orbStack.m_41720_();
        float manaMultiplier = baneManaMultiplier(orbStack);
        boolean appliedAny = false;
        for (MnemonicEchoState.SlotData slot : MnemonicEchoState.occupiedSlots(wearer)) {
            // Slots for which the combination rules return a non-null result are skipped without
            // any mana being charged.
            if (SpellCombinationRules.evaluate(slot.spell()) != null) {
                continue;
            }
            // For example, a manaCost of 40 with a multiplier of 0.7 charges 28.
            float playerManaCost = Math.max(0.0F, slot.manaCost() * manaMultiplier);
            // Any failure stops all remaining slots. Orb mana is consumed before player mana, so a
            // failed consumeMana leaves the player's mana untouched.
            if (!hasPlayerMana(wearer, playerManaCost) || accessibleOrbMana(orbStack, wearer) < 1.0F || !orb.consumeMana(orbStack, 1.0F, wearer)) {
                break;
            }
            consumePlayerMana(wearer, playerManaCost);
            // An imprint chain applies once to the wearer only, not to each recipient, and still
            // counts as applied.
            if (slot.spell() instanceof GemstoneCastDataHolder holder) {
                GemstoneCastData data = holder.mia$getGemstoneCastData();
                if (data != null && data.imprintChain()) {
                    GemstoneMagic.applyImprintChain(wearer, data.type());
                    appliedAny = true;
                    continue;
                }
            }
            SpellSource source = new SpellSource(wearer, InteractionHand.MAIN_HAND);
            SpellContext context = replayContext(level, slot);
            // Every recipient gets the components with the same source and context; one successful
            // component is enough to mark the pulse as applied.
            for (Player recipient : recipients) {
                Map<SpellEffect, ComponentApplicationResult> results = SpellCaster.ApplyComponents(
                        slot.spell(), source, new SpellTarget(recipient), context);
                if (results.values().stream().anyMatch(result -> result.is_success)) {
                    appliedAny = true;
                }
            }
        }
        if (appliedAny) {
            // One bolt per recipient, and the wearer is a recipient too.
            recipients.forEach(recipient -> sendLightning(wearer, recipient));
            level.m_5594_(null, wearer.m_20183_(), SFX.Spell.Cast.ARCANE, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Rebuilds a context from the stored slot data. Reagent ids for which the registry returns
     * null are dropped, and the replay is then prepared with the slot's brew.
     */
    private static SpellContext replayContext(ServerLevel level, MnemonicEchoState.SlotData slot) {
        SpellContext context = new SpellContext(level, slot.spell());
        if (!slot.contextMeta().m_128456_()) {
            context.getMeta().m_128391_(slot.contextMeta().m_6426_());
        }
        List<Item> missing = new ArrayList<>();
        for (ResourceLocation id : slot.missingReagents()) {
            Item item = ForgeRegistries.ITEMS.getValue(id);
            if (item != null) {
                missing.add(item);
            }
        }
        context.setMissingReagents(missing);
        CastPotionReagentTracker.prepareMnemonicReplay(context, slot.brew());
        return context;
    }

    private static List<Player> selectRecipients(ServerLevel level, Player wearer, ItemStack orbStack) {
        List<Player> recipients = new ArrayList<>();
        // The wearer is always first and is never limited by allyLimit.
        recipients.add(wearer);
        int allyLimit = Math.max(0, orbStack.getEnchantmentLevel(Enchantments.f_44959_));
        if (allyLimit == 0) {
            return recipients;
        }
        AABB search = wearer.m_20191_().m_82400_(ALLY_RADIUS);
        // Candidates must be allied in either direction. Sorting by distance and then by m_20148_
        // makes the limit deterministic; with a limit of 2 and three allies, the nearest two are
        // chosen.
        level.m_6443_(Player.class, search, candidate -> candidate != wearer
                        && candidate.m_6084_()
                        && !candidate.m_213877_()
                        && !candidate.m_5833_()
                        && candidate.m_20280_(wearer) <= ALLY_RADIUS * ALLY_RADIUS
                        && (wearer.m_7307_(candidate) || candidate.m_7307_(wearer))).stream()
                .sorted(Comparator.<Player>comparingDouble(wearer::m_20280_).thenComparing((Player candidate) -> candidate.m_20148_()))
                .limit(allyLimit)
                .forEach(recipients::add);
        return recipients;
    }

    private static void applyFreeUtilities(ServerLevel level, Player wearer, List<Player> recipients, ItemStack orbStack) {
        int smite = orbStack.getEnchantmentLevel(Enchantments.f_44978_);
        if (smite > 0) {
            // Copied before iterating because removing effects changes the underlying collection.
            Collection<MobEffectInstance> active = new ArrayList<>(wearer.m_21220_());
            for (MobEffectInstance effect : active) {
                // An effect qualifies when its amplifier plus one is at most the level, so level 2
                // removes amplifiers 0 and 1. This only cleanses the wearer.
                if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL
                        && effect.m_19564_() + 1 <= smite) {
                    wearer.m_21195_(effect.m_19544_());
                }
            }
        }
        // Capped at 3, the level that fully extinguishes.
        int fireAspect = Math.min(3, orbStack.getEnchantmentLevel(Enchantments.f_44981_));
        if (fireAspect > 0) {
            recipients.forEach(recipient -> reduceFire(recipient, fireAspect));
        }
        int knockback = Math.min(3, orbStack.getEnchantmentLevel(Enchantments.f_44980_));
        if (knockback > 0) {
            // Knockback capped at 3 gives pull radii of 2, 4 and 6 blocks.
            pullItems(level, wearer, 2.0 * knockback);
        }
    }

    private static void reduceFire(Player player, int level) {
        int remaining = player.m_20094_();
        if (remaining <= 0) {
            return;
        }
        if (level >= 3) {
            player.m_20095_();
            return;
        }
        // Level 1 or 2 scales the remaining fire time; for example, 100 ticks at level 2 becomes
        // ceil(100 * 0.34), which is 34.
        double multiplier = Math.max(0.0, 1.0 - 0.33 * level);
        player.m_7311_((int) Math.ceil(remaining * multiplier));
    }

    /**
     * Sets each live item's motion to 0.15 toward a point half a block above the wearer, and only
     * within the exact radius.
     */
    private static void pullItems(ServerLevel level, Player wearer, double radius) {
        Vec3 destination = wearer.m_20182_().m_82520_(0.0, 0.5, 0.0);
        AABB search = wearer.m_20191_().m_82400_(radius);
        for (ItemEntity item : level.m_6443_(ItemEntity.class, search,
                entity -> entity.m_6084_() && entity.m_20280_(wearer) <= radius * radius)) {
            Vec3 delta = destination.m_82546_(item.m_20182_());
            // Items already at the destination are skipped so a near-zero vector is never
            // normalized.
            if (delta.m_82556_() > 1.0E-6) {
                item.m_20256_(delta.m_82541_().m_82490_(0.15));
            }
        }
    }

    /**
     * A non-positive amount or the f_35937_ flag always passes, matching consumePlayerMana, which
     * then spends nothing. A player without the magic capability fails.
     */
    private static boolean hasPlayerMana(Player player, float amount) {
        if (amount <= 0.0F || player.m_150110_().f_35937_) {
            return true;
        }
        IPlayerMagic magic = player.getCapability(PlayerMagicProvider.MAGIC).orElse(null);
        return magic != null && magic.getCastingResource().hasEnough(player, amount);
    }

    private static void consumePlayerMana(Player player, float amount) {
        if (amount <= 0.0F || player.m_150110_().f_35937_) {
            return;
        }
        player.getCapability(PlayerMagicProvider.MAGIC).ifPresent(magic ->
                magic.getCastingResource().consume(player, amount));
    }

    /**
     * Adds mana from batteries in the f_35974_ inventory list to the orb's own mana, skipping the
     * orb stack itself. It returns as soon as the total reaches 1, the amount a slot needs, so the
     * result can undercount.
     */
    private static float accessibleOrbMana(ItemStack orbStack, Player player) {
        float total = ((ChargeableItem) orbStack.m_41720_()).getMana(orbStack);
        for (ItemStack inventoryStack : player.m_150109_().f_35974_) {
            if (inventoryStack == orbStack
                    || !(inventoryStack.m_41720_() instanceof ManaBatteryItem battery)) {
                continue;
            }
            total += battery.getMana(inventoryStack);
            if (total >= 1.0F) {
                return total;
            }
        }
        return total;
    }

    private static float baneManaMultiplier(ItemStack stack) {
        // Capped at 6, where 1 - 0.9 meets the 0.1 floor; level 2 gives 0.7.
        int level = Math.min(6, stack.getEnchantmentLevel(Enchantments.f_44979_));
        return Math.max(0.1F, 1.0F - 0.15F * level);
    }

    private static int interval(ItemStack stack) {
        // Capped at 4, which gives the 0.2 floor: 240 ticks. Level 1 gives 960.
        int quickCharge = Math.min(4, stack.getEnchantmentLevel(Enchantments.f_44960_));
        return Math.round(BASE_INTERVAL * Math.max(0.2F, 1.0F - 0.20F * quickCharge));
    }

    private static void sendLightning(Player wearer, Player recipient) {
        Vector3f translation = new Vector3f(1.0F, 2.0F, 0.0F);
        // With a factor of 0 the lerp yields its first argument. The start point is offset (1, 2,
        // 0) rotated by this yaw, and the end point is the recipient's mid-height.
        float bodyYaw = MathUtils.lerpf(wearer.f_20884_, wearer.f_20883_, 0.0F);
        translation.rotate(Axis.f_252436_.m_252961_((float) (bodyYaw / 180.0F * Math.PI)));
        ServerMessageDispatcher.sendParticleSpawn(
                wearer.m_20185_() + translation.x(),
                wearer.m_20186_() + translation.y(),
                wearer.m_20189_() + translation.z(),
                recipient.m_20185_(),
                recipient.m_20186_() + recipient.m_20206_() / 2.0F,
                recipient.m_20189_(),
                0, 64.0F, wearer.m_9236_().m_46472_(), ParticleInit.LIGHTNING_BOLT.get());
    }

    /**
     * Mutable timing for one orb stack: lastSeen detects gaps, and nextPulse is the game time at
     * which tick pulses next.
     */
    private static final class SchedulerState {
        private long lastSeen;
        private long nextPulse;
        /**
         * Starts at Long.MIN_VALUE so a fresh state never matches an equip time.
         */
        private long lastEquipPulse = Long.MIN_VALUE;
        private int interval;

        private SchedulerState(long lastSeen, long nextPulse, int interval) {
            this.lastSeen = lastSeen;
            this.nextPulse = nextPulse;
            this.interval = interval;
        }
    }
}
