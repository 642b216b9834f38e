/*
 * Forge event handlers that run the puzzle box relic powers for players whose relics
 * PuzzleBoxActivation reports as present. Per-player state is a CompoundTag read from
 * PuzzleBoxRuntimeData, edited, and stored back with put. Each player tick refreshes attribute
 * modifiers, the satiation trigger and homestead charge, expires tailwind stacks and fires due
 * Runic Malus echoes. Damage is shaped at three priorities: attack-time iframe cuts, hurt-time
 * Battle Mage scaling, and final-damage extras such as tailwind, weather, echoes and green flame.
 * Pending echo chains sit in a static map keyed by attacker UUID until they run out, their target
 * is gone, or the player logs out.
 */
package com.belbevan.mia.puzzlebox;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.combat.SpellIFrameContext;
import com.belbevan.mia.combat.SupplementalDamageContext;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.flesh.MIAAttributes;
import com.belbevan.mia.flesh.SpellDamageContext;
import com.belbevan.mia.util.MIAEffectUtil;
import com.belbevan.mia.util.MIATargeting;
import com.mna.items.relic.RunicMalus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PuzzleBoxPowerEvents {
    /**
     * Fixed modifier ids let syncModifier find, compare and replace the same modifier on every
     * tick instead of piling up new ones.
     */
    private static final UUID ASTRO_DAMAGE = UUID.fromString("e19691dc-708e-4651-a344-784f399f25ec");
    private static final UUID BOUND_DAMAGE = UUID.fromString("92ac7d23-4394-4cb1-bb3e-dfe40aa21e79");
    /**
     * Ids handed to PuzzleBoxDamage and MIAEffectUtil; the first two use this mod's namespace, the
     * rest name entries in the mna and magichem namespaces.
     */
    private static final ResourceLocation SPELL_BLUDGEONING = MnAIntegratedAdventures.id("spell_bludgeoning");
    private static final ResourceLocation SPELL_PIERCING = MnAIntegratedAdventures.id("spell_piercing");
    private static final ResourceLocation SPELL_LIGHTNING = new ResourceLocation("mna", "spell_lightning");
    private static final ResourceLocation SPELL_FROST = new ResourceLocation("mna", "spell_frost");
    private static final ResourceLocation SPELL_CONFLAGRATE = new ResourceLocation("mna", "spell_conflagrate");
    private static final ResourceLocation MANA_REGEN = new ResourceLocation("mna", "mana_regen");
    private static final ResourceLocation GIGANTIC_VIGOR = new ResourceLocation("magichem", "gigantic_vigor");
    private static final ResourceLocation CIRCLE_OF_POWER = new ResourceLocation("mna", "circle_of_power");
    /**
     * 20 * 300 = 6000 ticks, used for both cookie effects and the circle of power refresh.
     */
    private static final int COOKIE_DURATION = 20 * 300;
    /**
     * Each gain of stacks resets this timer for all held stacks, not just the new ones.
     */
    private static final int TAILWIND_DURATION = 200;
    private static final int MAX_TAILWIND_STACKS = 5;
    /**
     * Ticks between echo hits; spawnEchoParticles also divides by it to shrink the particle ring.
     */
    private static final int ECHO_INTERVAL = 20;
    /**
     * Horizontal growth of the primary target's box when an echo lands; vertical growth is a fixed
     * one block.
     */
    private static final double ECHO_RADIUS = 1.25D;
    /**
     * Filled in onLivingDamage and drained in tickEchoes; a player's entry goes when its list
     * empties or on logout.
     */
    private static final Map<UUID, List<EchoChain>> ECHOES = new HashMap<>();

    private PuzzleBoxPowerEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, and nothing runs when m_5776_() on the player's level is
        // true.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;
        Player player = event.player;
        // One state tag is shared by updateSatiation and updateHomesteadCharge, which edit it in
        // place and rely on the put at the end of this method.
        CompoundTag state = PuzzleBoxRuntimeData.get(player);
        syncRelicAttributes(player);
        updateSatiation(player, state);
        // Homestead charge is checked once every 20 ticks, when f_19797_ is a multiple of 20.
        if (player.f_19797_ % 20 == 0) updateHomesteadCharge(player, state);
        // Expired stacks are cleared here even if no attack consumes them, using m_46467_() as the
        // clock against the stored TailwindExpires.
        if (state.m_128451_("TailwindStacks") > 0 && player.m_9236_().m_46467_() >= state.m_128454_("TailwindExpires"))
            state.m_128405_("TailwindStacks", 0);
        tickEchoes(player);
        PuzzleBoxRuntimeData.put(player, state);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Pending echoes of a departing player are dropped rather than kept in the static map.
        ECHOES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Hits raised while SupplementalDamageContext is active get no reduction.
        if (event.isCanceled() || event.getEntity().m_9236_().m_5776_() || event.getAmount() <= 0F || SupplementalDamageContext.isActive())
            return;
        Player player = rootPlayer(event.getSource());
        if (player == null || !PuzzleBoxActivation.active(player) || !PuzzleBoxActivation.hasRelic(player, PuzzleBoxRelics.ASTRO_BLADE) || !SpellDamageContext.isSpellDamageFrom(player))
            return;
        int reduction = MIACommonConfig.PUZZLE_BOX_ASTRO_IFRAME_REDUCTION.get();
        LivingEntity target = event.getEntity();
        if (SpellIFrameContext.isActiveFor(target)) SpellIFrameContext.requestIFrameReduction(target, reduction);
        else target.f_19802_ = Math.max(0, target.f_19802_ - reduction);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0F || SupplementalDamageContext.isActive()) return;
        if (!(event.getSource().m_7639_() instanceof Player player) || !PuzzleBoxActivation.active(player)) return;
        float amount = event.getAmount();
        if (PuzzleBoxActivation.hasRelic(player, PuzzleBoxRelics.BATTLE_MAGE_RING)) {
            if (SpellDamageContext.isSpellDamageFrom(player)) {
                // Attack values below 1 count as 1, so spell damage is never lowered. Example:
                // attack 16 gives 1 + 15/15, doubling the spell hit.
                double attack = Math.max(1D, player.m_21133_(Attributes.f_22281_));
                amount *= (float) (1D + (attack - 1D) / 15D);
            }
            // Melee gains the configured ratio times whatever magicFactor exceeds 1. Example:
            // factor 1.5 and ratio 0.5 multiply by 1.25; a factor at or below 1 adds nothing.
            if (isRootMelee(event.getSource(), player))
                amount *= (float) (1D + MIACommonConfig.PUZZLE_BOX_BATTLE_MAGE_REVERSE_RATIO.get() * Math.max(0D, magicFactor(player) - 1D));
        }
        event.setAmount(amount);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0F || event.getEntity().m_9236_().m_5776_()) return;
        if (tryHomesteadEscape(event)) return;
        if (SupplementalDamageContext.isActive()) return;
        Player player = rootPlayer(event.getSource());
        if (player == null || !PuzzleBoxActivation.active(player)) return;
        if (PuzzleBoxActivation.hasRelic(player, PuzzleBoxRelics.CRYSTALLIZED_WIND) && eligibleTailwindAttack(event, player)) {
            CompoundTag state = PuzzleBoxRuntimeData.get(player);
            int stacks = state.m_128451_("TailwindStacks");
            // All stacks are spent on one hit. Example: 3 stacks at 0.1 per stack multiply damage
            // by 1.3. The carried TailwindDistance is left as it is.
            if (stacks > 0 && player.m_9236_().m_46467_() < state.m_128454_("TailwindExpires")) {
                event.setAmount((float) (event.getAmount() * (1D + MIACommonConfig.PUZZLE_BOX_TAILWIND_DAMAGE_PER_STACK.get() * stacks)));
                state.m_128405_("TailwindStacks", 0);
                PuzzleBoxRuntimeData.put(player, state);
            }
        }
        float resolved = event.getAmount();
        LivingEntity target = event.getEntity();
        if (PuzzleBoxActivation.hasRelic(player, PuzzleBoxRelics.WEATHER_FAIRY_STAFF))
            applyWeatherDrain(event, player, resolved);
        // Each qualifying melee hit adds a separate chain, so several chains can run on the same
        // target at once.
        if (PuzzleBoxActivation.hasRelic(player, PuzzleBoxRelics.RUNIC_MALUS) && isRootMelee(event.getSource(), player)) {
            int echoes = runicOvercapCount(player);
            // A chain stores the target by UUID, resolved times the echo ratio, one echo per
            // overcapped enchantment, and a first hit ECHO_INTERVAL ticks from now.
            if (echoes > 0)
                ECHOES.computeIfAbsent(player.m_20148_(), ignored -> new ArrayList<>()).add(new EchoChain(target.m_20148_(), resolved * MIACommonConfig.PUZZLE_BOX_RUNIC_ECHO_DAMAGE_RATIO.get().floatValue(), echoes, player.m_9236_().m_46467_() + ECHO_INTERVAL));
        }
        // Fires only when m_36403_(0.5F) is at least 0.9.
        if (PuzzleBoxActivation.hasRelic(player, PuzzleBoxRelics.INFINITE_LAVA_JUG) && isRootMelee(event.getSource(), player) && player.m_36403_(0.5F) >= 0.9F) {
            applyGreenFlame(player, target, resolved);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTeleport(EntityTeleportEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof Player player && !player.m_9236_().m_5776_() && SpellApplicationContext.isFrom(player) && PuzzleBoxActivation.hasRelic(player, PuzzleBoxRelics.CRYSTALLIZED_WIND))
            recordTailwindDistance(player, player.m_20182_().m_82554_(new Vec3(event.getTargetX(), event.getTargetY(), event.getTargetZ())));
    }

    /**
     * Converts travelled distance into up to MAX_TAILWIND_STACKS stacks, carrying the remainder
     * between calls. Example: perStack 10, carried 0, distance 27 at 0 stacks gives 2 stacks and 7
     * carried; at 4 stacks the same 27 gives 1 stack and 17, which the cap then trims. With stacks
     * already full nothing is gained, so the expiry is not refreshed.
     */
    public static void recordTailwindDistance(Player player, double distance) {
        if (distance <= 0D || !PuzzleBoxActivation.hasRelic(player, PuzzleBoxRelics.CRYSTALLIZED_WIND)) return;
        CompoundTag state = PuzzleBoxRuntimeData.get(player);
        double accumulated = state.m_128459_("TailwindDistance") + distance;
        double perStack = MIACommonConfig.PUZZLE_BOX_TAILWIND_DISTANCE.get();
        int stacks = state.m_128451_("TailwindStacks");
        int gained = Math.min(MAX_TAILWIND_STACKS - stacks, (int) Math.floor(accumulated / perStack));
        if (gained > 0) {
            accumulated -= gained * perStack;
            stacks += gained;
            state.m_128405_("TailwindStacks", stacks);
            state.m_128356_("TailwindExpires", player.m_9236_().m_46467_() + TAILWIND_DURATION);
        }
        // At the stack cap, keep the carried distance just below one more stack
        if (stacks >= MAX_TAILWIND_STACKS) accumulated = Math.min(accumulated, Math.nextDown(perStack));
        state.m_128347_("TailwindDistance", accumulated);
        PuzzleBoxRuntimeData.put(player, state);
    }

    /**
     * Counts distinct enchantments, across the malus and each rune on it, whose level is above
     * m_6586_(). The set makes an enchantment found on several sources count once, the result is
     * capped at 6 with an early return, and an empty malus gives 0.
     */
    public static int runicOvercapCount(Player player) {
        ItemStack malus = PuzzleBoxActivation.relicStack(player, PuzzleBoxRelics.RUNIC_MALUS);
        if (malus.m_41619_()) return 0;
        Set<Enchantment> overcapped = new HashSet<>();
        List<ItemStack> sources = new ArrayList<>(RunicMalus.getRunes(malus));
        sources.add(malus);
        for (ItemStack source : sources)
            for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(source).entrySet())
                if (entry.getValue() > entry.getKey().m_6586_()) {
                    overcapped.add(entry.getKey());
                    if (overcapped.size() >= 6) return 6;
                }
        return overcapped.size();
    }

    /**
     * Recomputed every tick so the modifiers follow relic and activation changes. Astro Blade is
     * tested with containsRelic here rather than hasRelic.
     */
    private static void syncRelicAttributes(Player player) {
        boolean active = PuzzleBoxActivation.active(player);
        syncModifier(player, MIAAttributes.spellDamageMultiplier(), ASTRO_DAMAGE, "mia:puzzle_box_astro_blade", active && PuzzleBoxPlayerData.containsRelic(player, PuzzleBoxRelics.ASTRO_BLADE), MIACommonConfig.PUZZLE_BOX_ASTRO_SPELL_DAMAGE.get(), AttributeModifier.Operation.MULTIPLY_BASE);
        // Example: 3 bound charm levels at 2.0 per level add 6 spell damage; 0 levels removes the
        // modifier.
        int levels = active ? boundCharmLevels(player) : 0;
        syncModifier(player, MIAAttributes.spellDamage(), BOUND_DAMAGE, "mia:puzzle_box_bound_charm", levels > 0, levels * MIACommonConfig.PUZZLE_BOX_BOUND_SPELL_DAMAGE_PER_LEVEL.get(), AttributeModifier.Operation.ADDITION);
    }

    /**
     * Sums the levels of enchantments for which m_6589_() is false, treating negative levels as 0.
     */
    private static int boundCharmLevels(Player player) {
        ItemStack charm = PuzzleBoxActivation.relicStack(player, PuzzleBoxRelics.BOUND_CHARM);
        int total = 0;
        for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(charm).entrySet())
            if (!entry.getKey().m_6589_()) total += Math.max(0, entry.getValue());
        return total;
    }

    /**
     * Ensures at most one modifier with this id, matching desired, amount and operation. A null
     * attribute or instance is skipped; a matching modifier is left alone, and a mismatched one is
     * removed before the new one is added.
     */
    private static void syncModifier(Player player, @Nullable Attribute attribute, UUID id, String name, boolean desired, double amount, AttributeModifier.Operation operation) {
        if (attribute == null) return;
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier current = instance.m_22111_(id);
        if (!desired) {
            if (current != null) instance.m_22120_(id);
            return;
        }
        if (current != null && current.m_22218_() == amount && current.m_22217_() == operation) return;
        if (current != null) instance.m_22120_(id);
        instance.m_22118_(new AttributeModifier(id, name, amount, operation));
    }

    /**
     * Fires on the rising edge only: the flag is stored every tick, even without the cookie, so
     * staying full does not trigger again until both food values drop below 20 and come back.
     */
    private static void updateSatiation(Player player, CompoundTag state) {
        boolean full = player.m_36324_().m_38702_() >= 20 && player.m_36324_().m_38722_() >= 20F;
        boolean previous = state.m_128471_("PreviouslyFullySatiated");
        state.m_128379_("PreviouslyFullySatiated", full);
        if (!full || previous || !PuzzleBoxActivation.hasRelic(player, PuzzleBoxRelics.CLICKERS_COOKIE)) return;
        // Harmful effects are gathered into a list before removal, so the active effect collection
        // is not changed while it is being streamed.
        List<MobEffect> harmful = player.m_21220_().stream().filter(effect -> effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL).map(MobEffectInstance::m_19544_).toList();
        harmful.forEach(player::m_21195_);
        MIAEffectUtil.applyEffect(player, MANA_REGEN, COOKIE_DURATION, 4);
        MIAEffectUtil.applyEffect(player, GIGANTIC_VIGOR, COOKIE_DURATION, 0);
    }

    /**
     * Within the configured radius of home it sets HomesteadCharged and refreshes the circle of
     * power effect. Squared distance is compared with the squared radius, e.g. radius 16 checks
     * against 256.
     */
    private static void updateHomesteadCharge(Player player, CompoundTag state) {
        if (!PuzzleBoxActivation.hasRelic(player, PuzzleBoxRelics.KEY_OF_HOMESTEAD) || !(player instanceof ServerPlayer serverPlayer))
            return;
        BlockPos home = homePosition(serverPlayer);
        if (home != null && home.m_203193_(player.m_20182_()) <= Math.pow(MIACommonConfig.PUZZLE_BOX_HOMESTEAD_CHARGE_RADIUS.get(), 2D)) {
            state.m_128379_("HomesteadCharged", true);
            MIAEffectUtil.applyEffect(player, CIRCLE_OF_POWER, COOKIE_DURATION, 0);
        }
    }

    @Nullable
    private static BlockPos homePosition(ServerPlayer player) {
        BlockPos respawn = player.m_8961_();
        if (respawn != null)
            return player.m_8963_().equals(player.m_9236_().m_46472_()) ? respawn : null;
        return player.m_9236_().m_46472_().equals(Level.f_46428_) ? player.f_8924_.m_129783_().m_220360_() : null;
    }

    /**
     * Triggers only when the damage is at least the current m_21223_() value and the source is
     * outside DamageTypeTags.f_268738_. Example: at 6 health, 6 damage triggers and 5.9 does not.
     * It needs a stored charge and a found destination; it spends the charge, cancels the event,
     * teleports and raises f_19802_ to at least the configured ticks.
     */
    private static boolean tryHomesteadEscape(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return false;
        if (event.getAmount() < player.m_21223_() || event.getSource().m_269533_(DamageTypeTags.f_268738_))
            return false;
        if (!PuzzleBoxActivation.hasRelic(player, PuzzleBoxRelics.KEY_OF_HOMESTEAD)) return false;
        CompoundTag state = PuzzleBoxRuntimeData.get(player);
        if (!state.m_128471_("HomesteadCharged")) return false;
        Vec3 destination = findSafeDestination(player);
        if (destination == null) return false;
        state.m_128379_("HomesteadCharged", false);
        PuzzleBoxRuntimeData.put(player, state);
        event.setCanceled(true);
        player.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        player.f_19802_ = Math.max(player.f_19802_, MIACommonConfig.PUZZLE_BOX_HOMESTEAD_INVULNERABILITY_TICKS.get());
        return true;
    }

    @Nullable
    private static Vec3 findSafeDestination(ServerPlayer player) {
        var level = player.m_284548_();
        int radius = Math.max(1, (int) Math.ceil(MIACommonConfig.PUZZLE_BOX_HOMESTEAD_TELEPORT_RADIUS.get()));
        BlockPos origin = player.m_20183_();
        for (int attempt = 0; attempt < 32; attempt++) {
            int x = origin.m_123341_() + player.m_217043_().m_188503_(radius * 2 + 1) - radius;
            int z = origin.m_123343_() + player.m_217043_().m_188503_(radius * 2 + 1) - radius;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos feet = new BlockPos(x, y, z);
            // Needs two free blocks to stand in and a sturdy floor, inside the world border
            if (!level.m_6857_().m_61937_(feet) || !level.m_8055_(feet).m_60812_(level, feet).m_83281_() || !level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_() || !level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP))
                continue;
            return Vec3.m_82539_(feet);
        }
        return null;
    }

    /**
     * Multiplies the values of up to four attributes found by registry id; any that are absent are
     * skipped, so with none present the result is 1 and the Battle Mage melee bonus is 0.
     */
    private static double magicFactor(Player player) {
        double product = 1D;
        for (String id : List.of("mna_attributes:spell_damage_multiplier", "lodestone:magic_proficiency", "confluence:magic_damage", "l2damagetracker:magic_damage")) {
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(id));
            AttributeInstance instance = attribute == null ? null : player.m_21051_(attribute);
            if (instance != null) product *= instance.m_22135_();
        }
        return product;
    }

    /**
     * Accepts a direct hit by the player, a hit by a projectile they own, or spell damage credited
     * to them.
     */
    private static boolean eligibleTailwindAttack(LivingDamageEvent event, Player player) {
        Entity direct = event.getSource().m_7640_();
        return direct == player || direct instanceof Projectile projectile && projectile.m_19749_() == player || SpellDamageContext.isSpellDamageFrom(player);
    }

    /**
     * Needs a projectile: the direct one if the attacker owns it, otherwise
     * SpellApplicationContext.projectileFrom. Precipitation is read at the target's position;
     * m_46470_() is checked first and picks lightning, then m_46471_() picks frost under snow or
     * piercing otherwise. Weather drains only when the extra damage is applied.
     */
    private static void applyWeatherDrain(LivingDamageEvent event, Player attacker, float resolved) {
        Entity direct = event.getSource().m_7640_();
        Projectile projectile = direct instanceof Projectile candidate && candidate.m_19749_() == attacker ? candidate : SpellApplicationContext.projectileFrom(attacker);
        if (projectile == null || !(event.getEntity().m_9236_() instanceof ServerLevel level))
            return;
        BlockPos pos = event.getEntity().m_20183_();
        Biome.Precipitation precipitation = level.m_204166_(pos).m_203334_().m_264600_(pos);
        if (precipitation == Biome.Precipitation.NONE) return;
        ResourceLocation type;
        if (level.m_46470_()) type = SPELL_LIGHTNING;
        else if (level.m_46471_()) type = precipitation == Biome.Precipitation.SNOW ? SPELL_FROST : SPELL_PIERCING;
        else return;
        if (PuzzleBoxDamage.applyAttached(attacker, projectile, event.getEntity(), type, resolved * MIACommonConfig.PUZZLE_BOX_WEATHER_DAMAGE_RATIO.get().floatValue()))
            drainWeather(level, level.m_46470_());
    }

    /**
     * Does nothing unless game rule f_46150_ is on. The m_6531_ timer is always reduced, and
     * m_6558_ only when thunder is passed as true.
     */
    private static void drainWeather(ServerLevel level, boolean thunder) {
        if (!level.m_46469_().m_46207_(GameRules.f_46150_)) return;
        ServerLevelData data = (ServerLevelData) level.m_6106_();
        double ratio = MIACommonConfig.PUZZLE_BOX_WEATHER_DURATION_DRAIN.get();
        data.m_6399_(reducedWeatherTime(data.m_6531_(), ratio));
        if (thunder) data.m_6398_(reducedWeatherTime(data.m_6558_(), ratio));
    }

    /**
     * Removes a ratio share, at least 1 tick, and never goes below 0. Example: 1000 at 0.1 becomes
     * 900; 5 at 0.1 rounds the cut up to 1, leaving 4; 0 stays 0.
     */
    private static int reducedWeatherTime(int remaining, double ratio) {
        return remaining <= 0 ? 0 : Math.max(0, remaining - Math.max(1, (int) Math.ceil(remaining * ratio)));
    }

    /**
     * The cooldown is stored as an absolute GreenFlameReady time and is set only when the primary
     * hit is applied. The secondary target is the valid, visible entity nearest the primary within
     * the radius, and it receives a GreenFlameProjectile carrying the same damage.
     */
    private static void applyGreenFlame(Player attacker, LivingEntity primary, float resolved) {
        CompoundTag state = PuzzleBoxRuntimeData.get(attacker);
        long now = attacker.m_9236_().m_46467_();
        if (now < state.m_128454_("GreenFlameReady")) return;
        float damage = resolved * MIACommonConfig.PUZZLE_BOX_GREEN_FLAME_DAMAGE_RATIO.get().floatValue();
        if (!PuzzleBoxDamage.applyAttached(attacker, attacker, primary, SPELL_CONFLAGRATE, damage))
            return;
        state.m_128356_("GreenFlameReady", now + MIACommonConfig.PUZZLE_BOX_GREEN_FLAME_COOLDOWN_TICKS.get());
        PuzzleBoxRuntimeData.put(attacker, state);
        if (!(attacker.m_9236_() instanceof ServerLevel level)) return;
        double radius = MIACommonConfig.PUZZLE_BOX_GREEN_FLAME_TARGET_RADIUS.get();
        LivingEntity secondary = level.m_6443_(LivingEntity.class, primary.m_20191_().m_82400_(radius), entity -> validTarget(attacker, entity) && entity != primary && attacker.m_142582_(entity)).stream().min(Comparator.comparingDouble(primary::m_20280_)).orElse(null);
        if (secondary != null)
            level.m_7967_(new GreenFlameProjectile(level, attacker, primary, secondary, damage));
    }

    /**
     * The target is looked up by UUID in the attacker's current level each tick, so a chain ends
     * once its target is missing, dead, or the attacker no longer holds the malus.
     */
    private static void tickEchoes(Player attacker) {
        List<EchoChain> chains = ECHOES.get(attacker.m_20148_());
        if (chains == null || !(attacker.m_9236_() instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        Iterator<EchoChain> iterator = chains.iterator();
        while (iterator.hasNext()) {
            EchoChain chain = iterator.next();
            Entity entity = level.m_8791_(chain.target());
            if (!(entity instanceof LivingEntity primary) || !primary.m_6084_() || !PuzzleBoxActivation.hasRelic(attacker, PuzzleBoxRelics.RUNIC_MALUS)) {
                iterator.remove();
                continue;
            }
            if (now < chain.nextTick()) {
                // Particles show every fourth tick of the countdown before a hit.
                if ((chain.nextTick() - now) % 4L == 0L)
                    spawnEchoParticles(level, primary, chain.nextTick() - now);
                continue;
            }
            AABB area = primary.m_20191_().m_82377_(ECHO_RADIUS, 1D, ECHO_RADIUS);
            // The area hit includes every valid entity near the primary, the primary itself too if
            // it passes validTarget. Example: 3 echoes created at tick 100 land at 120, 140 and
            // 160.
            for (LivingEntity victim : level.m_6443_(LivingEntity.class, area, entityTarget -> validTarget(attacker, entityTarget)))
                PuzzleBoxDamage.apply(attacker, attacker, victim, SPELL_BLUDGEONING, chain.damage(), true);
            int remaining = chain.remaining() - 1;
            if (remaining <= 0) iterator.remove();
            else chain.advance(remaining, now + ECHO_INTERVAL);
        }
        // Empty lists are removed so the map only holds attackers with pending chains.
        if (chains.isEmpty()) ECHOES.remove(attacker.m_20148_());
    }

    private static void spawnEchoParticles(ServerLevel level, LivingEntity target, long remaining) {
        // The ring shrinks as the hit nears: radius 1.0 with 20 ticks left, 0.72 with 4 left.
        // Eight points sit 45 degrees apart, turned 0.12 radians per tick of countdown, and each
        // gets the vector toward the target as its offset arguments.
        double radius = 0.65D + 0.35D * remaining / (double) ECHO_INTERVAL;
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4D + remaining * 0.12D;
            double x = target.m_20185_() + Math.cos(angle) * radius;
            double y = target.m_20186_() + target.m_20206_() * 0.5D;
            double z = target.m_20189_() + Math.sin(angle) * radius;
            level.m_8767_(ParticleTypes.f_123809_, x, y, z, 0, target.m_20185_() - x, target.m_20188_() - y, target.m_20189_() - z, 0.18D);
        }
    }

    private static boolean validTarget(Player attacker, LivingEntity target) {
        // Both MIATargeting.canDirectlyHit and m_6779_ must pass.
        return MIATargeting.canDirectlyHit(attacker, target) && attacker.m_6779_(target);
    }

    @Nullable
    private static Player rootPlayer(DamageSource source) {
        if (source.m_7639_() instanceof Player player) return player;
        if (source.m_7640_() instanceof Projectile projectile && projectile.m_19749_() instanceof Player player)
            return player;
        return null;
    }

    private static boolean isRootMelee(DamageSource source, Player player) {
        // The damage type must be DamageTypes.f_268464_ with the player as both causing and direct
        // entity, which rules out projectiles and indirect hits.
        return source.m_276093_(DamageTypes.f_268464_) && source.m_7639_() == player && source.m_7640_() == player;
    }

    /**
     * Mutable schedule for one echo sequence: target and damage stay fixed while remaining and
     * nextTick are updated in place by advance.
     */
    private static final class EchoChain {
        private final UUID target;
        private final float damage;
        private int remaining;
        private long nextTick;

        private EchoChain(UUID target, float damage, int remaining, long nextTick) {
            this.target = target;
            this.damage = damage;
            this.remaining = remaining;
            this.nextTick = nextTick;
        }

        UUID target() {
            return target;
        }

        float damage() {
            return damage;
        }

        int remaining() {
            return remaining;
        }

        long nextTick() {
            return nextTick;
        }

        void advance(int newRemaining, long newNextTick) {
            remaining = newRemaining;
            nextTick = newNextTick;
        }
    }
}
