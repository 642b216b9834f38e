/*
 * Runs two channelled spell shapes, Skyfire and Storm, on the server as per-player states kept in
 * concurrent maps keyed by player UUID and advanced by the server tick. Activation stores a copy
 * of the serialized spell and the casting item, and each pulse first pays a share of the mana cost
 * from a copy of that item. Skyfire then drops an IdeaBurn projectile onto a tracked target, and
 * Storm applies the spell to living entities in a box around the caster that a flood fill through
 * passable blocks can reach. Storm state is mirrored to the caster and to tracking clients as
 * StormStateS2CPacket, and it is resent when tracking starts, on a dimension change and again one
 * tick later. Logout, death, respawn and server stop clear the state, and consuming a Storm for a
 * scar spell starts a separate special cooldown.
 */
package com.belbevan.mia.spell.offfield;

import com.belbevan.mia.network.StormStateS2CPacket;
import com.belbevan.mia.registry.EntityRegistry;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.SpellCombinationRules;
import com.belbevan.mia.spell.SpellManaPayments;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;
import com.mna.Registries;
import com.mna.api.spells.SpellValidityResult;
import com.mna.api.spells.adjusters.SpellCastStage;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.effects.EffectInit;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.ModifiedSpellPart;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Subscribes the static handlers below to the Forge bus for server tick, player, death and server
 * lifecycle events.
 */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OffFieldCastService {
    /**
     * Skyfire pulse spacing in ticks; it is also the interval passed to payPulse, so each Skyfire
     * pulse pays 2/40 of the spell's mana cost.
     */
    private static final int SKYFIRE_INTERVAL = 2;
    /**
     * Storm pulse spacing in ticks; each Storm pulse pays 10/40, a quarter, of the spell's mana
     * cost.
     */
    private static final int STORM_INTERVAL = 10;
    /**
     * About 0.0875, which turns a drop height into the widest horizontal scatter of a 5 degree
     * cone: a height of 10 allows up to about 0.87 blocks.
     */
    private static final double FIVE_DEGREES_TANGENT = Math.tan(Math.toRadians(5.0D));
    /**
     * At most one Skyfire per caster, so a new activation replaces the old entry.
     */
    private static final Map<UUID, SkyfireState> SKYFIRE = new ConcurrentHashMap<>();
    private static final Map<UUID, StormState> STORM = new ConcurrentHashMap<>();
    /**
     * Game time at which each player's storm special cooldown ends, read against globalGameTime.
     */
    private static final Map<UUID, Long> STORM_SPECIAL_COOLDOWN = new ConcurrentHashMap<>();
    /**
     * Game time at which a player's storm and blade mill state is resent after a dimension change.
     */
    private static final Map<UUID, Long> DIMENSION_RESYNC = new ConcurrentHashMap<>();
    private static volatile boolean CLIENT_STORM_ACTIVE;
    /**
     * Fallback profile built from fixed values, used until onServerStarted rebuilds it from the
     * registered storm shape.
     */
    private static volatile StormDamageProfile STORM_DAMAGE_PROFILE = StormDamageProfile.fromValues(3.0F, 9.0F, 2.0F, 9.0F);

    private OffFieldCastService() {}

    /**
     * Callers treat a null result as no objection, so only Skyfire and Storm recipes can be
     * rejected here.
     */
    public static void registerCombinationRules() {
        SpellCombinationRules.register((shapeId, componentIds) -> {
            if (!SpellRegistry.SKYFIRE.equals(shapeId) && !SpellRegistry.STORM.equals(shapeId)) return null;
            for (ResourceLocation componentId : componentIds) {
                SpellEffect effect = Registries.SpellEffect.get().getValue(componentId);
                // Components whose id is not in the registry are skipped, and the first effect
                // that cannot be channelled rejects the recipe with a message naming the shape and
                // that component.
                if (effect != null && !effect.canBeChanneled()) return new SpellCombinationRules.Rejection(SpellValidityResult.CANNOT_CHANNEL,
                        Component.m_237110_("gui.mia.inscription.incompatible",
                                Component.m_237115_(shapeId.toString()), Component.m_237115_(componentId.toString())));
            }
            return null;
        });
    }

    /**
     * On the client this returns true without storing anything. On the server it returns false for
     * a non-server player, a recipe rejected by the combination rules, or a target in another
     * level, and true once the state is stored.
     */
    public static boolean activateSkyfire(Player caster, LivingEntity target, ISpellDefinition recipe,
                                          IModifiedSpellPart<Shape> shape, InteractionHand hand) {
        if (caster.m_9236_().m_5776_()) return true;
        if (!(caster instanceof ServerPlayer serverPlayer)) return false;
        if (SpellCombinationRules.evaluate(recipe) != null || target.m_9236_() != caster.m_9236_()) return false;
        // The stack taken from OffFieldCancellation is preferred, and a copy of the item in hand
        // is used only when that stack is empty.
        ItemStack castingStack = OffFieldCancellation.takeCastingStack();
        if (castingStack.m_41619_()) castingStack = caster.m_21120_(hand).m_41777_();
        CompoundTag applicationSpell = serialize(recipe);
        // Radius is clamped to at least 0 and height to at least 0.1 so projectiles always start
        // above the impact point, and the first pulse falls two ticks after activation.
        SKYFIRE.put(caster.m_20148_(), new SkyfireState(target.m_20148_(),
                caster.m_9236_().m_46472_().m_135782_().toString(), applicationSpell, castingStack, hand,
                Math.max(0.0F, shape.getValue(Attribute.RADIUS)), Math.max(0.1F, shape.getValue(Attribute.HEIGHT)),
                serverPlayer.m_284548_().m_46467_() + SKYFIRE_INTERVAL));
        return true;
    }

    public static void clearSkyfire(Player caster) {
        // Only the server keeps Skyfire state, so a client-side call does nothing.
        if (!caster.m_9236_().m_5776_()) SKYFIRE.remove(caster.m_20148_());
    }

    /**
     * Returns true when the storm ends or is not started and false when one starts. On the client
     * it only flips CLIENT_STORM_ACTIVE, returning true when that turns it off and false when that
     * turns it on.
     */
    public static boolean toggleStorm(Player caster, ISpellDefinition recipe, IModifiedSpellPart<Shape> shape,
                                      InteractionHand hand) {
        UUID id = caster.m_20148_();
        if (caster.m_9236_().m_5776_()) {
            if (CLIENT_STORM_ACTIVE) {
                CLIENT_STORM_ACTIVE = false;
                return true;
            }
            CLIENT_STORM_ACTIVE = true;
            return false;
        }
        StormState existing = STORM.get(id);
        if (existing != null && existing.isFor(caster)) {
            STORM.remove(id);
            if (caster instanceof ServerPlayer serverPlayer) syncStorm(serverPlayer);
            return true;
        }
        // State left over from another dimension or from a dead caster is dropped before a new
        // storm is considered.
        STORM.remove(id);
        if (!(caster instanceof ServerPlayer serverPlayer) || SpellCombinationRules.evaluate(recipe) != null) {
            // Syncing even on rejection makes clients drop any storm they still show for this
            // player.
            if (caster instanceof ServerPlayer rejected) syncStorm(rejected);
            return true;
        }
        if (isStormSpecialCoolingDown(serverPlayer)) {
            // Converts the remaining ticks to whole seconds, rounding up with a minimum of 1: 21
            // ticks gives (21 + 19) / 20 = 2 seconds.
            int seconds = Math.max(1, (int) ((stormSpecialRemaining(serverPlayer) + 19L) / 20L));
            serverPlayer.m_5661_(Component.m_237110_("message.mia.storm.in_special_cd", seconds), true);
            return true;
        }
        float width = Math.max(0.0F, shape.getValue(Attribute.WIDTH));
        float height = Math.max(0.0F, shape.getValue(Attribute.HEIGHT));
        // The damage reduction is fixed once at start from the shape's width and height and is
        // applied on every pulse.
        float reduction = STORM_DAMAGE_PROFILE.multiplier(width, height);
        ItemStack castingStack = OffFieldCancellation.takeCastingStack();
        if (castingStack.m_41619_()) castingStack = caster.m_21120_(hand).m_41777_();
        STORM.put(id, new StormState(caster.m_9236_().m_46472_().m_135782_().toString(), serialize(recipe), castingStack,
                hand, width, height, reduction, serverPlayer.m_284548_().m_46467_() + STORM_INTERVAL));
        syncStorm(serverPlayer);
        return false;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick rather than once per
        // phase.
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            tickSkyfire(player);
            tickStorm(player);
            BladeMillService.tick(player);
            // While any channel is active the MANA_STUNT effect is granted again every tick with a
            // 5-tick duration, so it lapses a few ticks after the last channel ends.
            if (SKYFIRE.containsKey(player.m_20148_()) || STORM.containsKey(player.m_20148_())
                    || BladeMillService.hasActive(player))
                player.m_7292_(new MobEffectInstance(EffectInit.MANA_STUNT.get(), 5, 5, false, false, true));
        }
        long resyncTick = event.getServer().m_129783_().m_46467_();
        for (var entry : DIMENSION_RESYNC.entrySet()) {
            UUID playerId = entry.getKey();
            // The two-argument remove only succeeds if the deadline is unchanged, so a newer
            // deadline set by another dimension change is left for its own tick.
            if (resyncTick < entry.getValue() || !DIMENSION_RESYNC.remove(playerId, entry.getValue())) continue;
            ServerPlayer player = event.getServer().m_6846_().m_11259_(playerId);
            // A player who has left by then is skipped; the entry has already been removed.
            if (player != null) {
                syncStorm(player);
                BladeMillService.sync(player);
            }
        }
    }

    /**
     * Drops the state when the caster is dead or has left the stored dimension, when the target is
     * missing, dead or in another level, or when a pulse cannot be paid; otherwise it fires one
     * projectile per pulse.
     */
    private static void tickSkyfire(ServerPlayer caster) {
        SkyfireState state = SKYFIRE.get(caster.m_20148_());
        if (state == null) return;
        if (!state.isFor(caster)) {
            SKYFIRE.remove(caster.m_20148_());
            return;
        }
        // The target is looked up by UUID only in the caster's current level.
        Entity entity = caster.m_284548_().m_8791_(state.target());
        if (!(entity instanceof LivingEntity target) || !target.m_6084_() || target.m_9236_() != caster.m_9236_()) {
            SKYFIRE.remove(caster.m_20148_());
            return;
        }
        long now = caster.m_284548_().m_46467_();
        if (now < state.nextPulse()) return;
        state.nextPulse(now + SKYFIRE_INTERVAL);
        if (!payPulse(caster, state.castingStack(), state.hand(), SKYFIRE_INTERVAL)) {
            SKYFIRE.remove(caster.m_20148_());
            return;
        }
        // Aims at the middle of the target's height.
        Vec3 impact = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        double maxOffset = state.height() * FIVE_DEGREES_TANGENT;
        double angle = caster.m_217043_().m_188500_() * Math.PI * 2.0D;
        // The square root of a uniform random number spreads spawn points evenly over the disc
        // instead of bunching them near its centre.
        double distance = Math.sqrt(caster.m_217043_().m_188500_()) * maxOffset;
        // The projectile starts height blocks above the impact point at the scattered offset and
        // flies along the normalized vector from spawn to impact.
        Vec3 spawn = impact.m_82520_(Math.cos(angle) * distance, state.height(), Math.sin(angle) * distance);
        IdeaBurn projectile = new IdeaBurn(EntityRegistry.IDEA_BURN.get(), caster.m_284548_(), caster, spawn,
                impact.m_82546_(spawn).m_82541_(), state.applicationSpell(), state.radius(), state.hand());
        caster.m_284548_().m_7967_(projectile);
    }

    /**
     * Mirrors tickSkyfire, but every removal is also synced so clients stop showing the storm.
     */
    private static void tickStorm(ServerPlayer caster) {
        StormState state = STORM.get(caster.m_20148_());
        if (state == null) return;
        if (!state.isFor(caster)) {
            STORM.remove(caster.m_20148_());
            syncStorm(caster);
            return;
        }
        long now = caster.m_284548_().m_46467_();
        if (now < state.nextPulse()) return;
        state.nextPulse(now + STORM_INTERVAL);
        if (!payPulse(caster, state.castingStack(), state.hand(), STORM_INTERVAL)) {
            STORM.remove(caster.m_20148_());
            syncStorm(caster);
            return;
        }
        applyStorm(caster, state);
    }

    /**
     * Works on a copy of the stored stack, so adjusters applied while computing the cost leave it
     * unchanged. The charge is the mana cost scaled by interval / 40: a cost of 20 takes 5 per
     * Storm pulse and 1 per Skyfire pulse. An invalid recipe returns false without charging.
     */
    static boolean payPulse(ServerPlayer caster, ItemStack stack, InteractionHand hand, int interval) {
        ItemStack workingStack = stack.m_41777_();
        SpellRecipe paymentRecipe = SpellRecipe.fromNBT(workingStack.m_41784_());
        if (!paymentRecipe.isValid()) return false;
        SpellCaster.applyAdjusters(workingStack, caster, hand, false, paymentRecipe,
                SpellCastStage.CALCULATING_MANA_COST);
        return SpellManaPayments.consume(caster, paymentRecipe,
                Math.max(0.0F, paymentRecipe.getManaCost()) * interval / 40.0F);
    }

    public static boolean isStormSpecialCoolingDown(ServerPlayer player) {
        return stormSpecialRemaining(player) > 0L;
    }

    /**
     * Remaining special cooldown in ticks, or 0 when none is running.
     */
    public static long stormSpecialRemainingForMessage(ServerPlayer player) {
        return stormSpecialRemaining(player);
    }

    /**
     * Returns true only when an unexpired cooldown entry is actually removed.
     */
    public static boolean clearStormSpecialCooldown(ServerPlayer player) {
        if (stormSpecialRemaining(player) <= 0L) return false;
        return STORM_SPECIAL_COOLDOWN.remove(player.m_20148_()) != null;
    }

    public static float consumeStormForScar(ServerPlayer player, ISpellDefinition scarSpell) {
        StormState state = STORM.get(player.m_20148_());
        // The two-argument remove takes the storm only if the stored state is still the one just
        // read, so it cannot be consumed twice; 0 is returned when there is no usable storm.
        if (state == null || !state.isFor(player) || !STORM.remove(player.m_20148_(), state)) return 0.0F;
        syncStorm(player);
        SpellRecipe stormSpell = SpellRecipe.fromNBT(state.applicationSpell().m_6426_());
        // The cooldown is based on the stored storm spell, falling back to the scar spell when
        // that copy is invalid, with a base of 3600 ticks.
        int cooldown = PrivateSpellCooldownService.adjustedCooldownForCast(player,
                stormSpell != null && stormSpell.isValid() ? stormSpell : scarSpell, 3600);
        // The deadline is at least 1 tick after the current game time.
        STORM_SPECIAL_COOLDOWN.put(player.m_20148_(), globalGameTime(player) + Math.max(1, cooldown));
        // The stored tag never has the width and height reduction applied, so the returned total
        // is the spell's full damage.
        return damageValues(state.applicationSpell());
    }

    /**
     * Missing or expired entries are removed and reported as 0, so the map loses an entry at the
     * first check after it expires.
     */
    private static long stormSpecialRemaining(ServerPlayer player) {
        long remaining = STORM_SPECIAL_COOLDOWN.getOrDefault(player.m_20148_(), 0L) - globalGameTime(player);
        if (remaining > 0L) return remaining;
        STORM_SPECIAL_COOLDOWN.remove(player.m_20148_());
        return 0L;
    }

    /**
     * Always reads the same server level's clock, whatever dimension the player is in.
     */
    private static long globalGameTime(ServerPlayer player) {
        return player.m_20194_().m_129783_().m_46467_();
    }

    /**
     * Sums the DAMAGE value of each component that has that attribute: components with 5 and 3
     * give 8, and an invalid recipe gives 0.
     */
    private static float damageValues(CompoundTag applicationSpell) {
        SpellRecipe recipe = SpellRecipe.fromNBT(applicationSpell.m_6426_());
        if (!recipe.isValid()) return 0.0F;
        float total = 0.0F;
        for (IModifiedSpellPart<SpellEffect> component : recipe.getComponents()) {
            if (component.getContainedAttributes().contains(Attribute.DAMAGE))
                total += component.getValue(Attribute.DAMAGE);
        }
        return total;
    }

    private static void applyStorm(ServerPlayer caster, StormState state) {
        // A fresh recipe is read from the stored tag on each pulse, so damage scaling never builds
        // up across pulses.
        SpellRecipe recipe = SpellRecipe.fromNBT(state.applicationSpell().m_6426_());
        if (!recipe.isValid() || SpellCombinationRules.evaluate(recipe) != null) {
            STORM.remove(caster.m_20148_());
            syncStorm(caster);
            return;
        }
        scaleDamage(recipe, state.damageMultiplier());
        ServerLevel level = caster.m_284548_();
        Vec3 origin = caster.m_20182_();
        // The box spans width on each horizontal side and height upward from the caster's feet:
        // width 3 and height 2 at (10, 64, 10) gives x 7 to 13, y 64 to 66 and z 7 to 13.
        AABB box = new AABB(origin.f_82479_ - state.width(), origin.f_82480_,
                origin.f_82481_ - state.width(), origin.f_82479_ + state.width(),
                origin.f_82480_ + state.height(), origin.f_82481_ + state.width());
        SpellSource source = new SpellSource(caster, state.hand());
        SpellContext context = new SpellContext(level, recipe);
        // Nothing is applied unless some component targets entities.
        if (recipe.getComponents().stream().anyMatch(component -> component.getPart().targetsEntities())) {
            Set<BlockPos> reachable = findReachableStormBlocks(level, caster, box);
            // Only living entities other than the caster whose block position was reached by the
            // flood fill are hit, so an entity behind a solid wall is skipped.
            for (LivingEntity target : level.m_6443_(LivingEntity.class, box, entity -> entity != caster && entity.m_6084_() && reachable.contains(entity.m_20183_())))
                SpellCaster.ApplyComponents(recipe, source, new SpellTarget(target), context);
        }
    }

    // Flood fill from the caster through passable blocks, limited to the storm box.
    private static Set<BlockPos> findReachableStormBlocks(ServerLevel level, ServerPlayer caster, AABB box) {
        // Converts the box to inclusive block bounds: x from 7 to 13 gives blocks 7 to 12, and x
        // from 7.5 to 13.5 gives blocks 7 to 13.
        int minX = (int) Math.floor(box.f_82288_);
        int maxX = (int) Math.ceil(box.f_82291_) - 1;
        int minY = (int) Math.floor(box.f_82289_);
        int maxY = (int) Math.ceil(box.f_82292_) - 1;
        int minZ = (int) Math.floor(box.f_82290_);
        int maxZ = (int) Math.ceil(box.f_82293_) - 1;
        // A zero width or height on a whole-number coordinate leaves an empty range, since a
        // height of 0 at y 64 gives 64 to 63, and then nothing is reachable.
        if (minX > maxX || minY > maxY || minZ > maxZ) return Set.of();
        BlockPos origin = caster.m_20183_();
        // The caster's own block is the starting point and is never tested for passability.
        if (!within(origin, minX, maxX, minY, maxY, minZ, maxZ)) return Set.of();
        Set<BlockPos> reachable = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        reachable.add(origin);
        pending.add(origin);
        while (!pending.isEmpty()) {
            BlockPos current = pending.removeFirst();
            // A breadth-first search over the six face neighbours; the reachable set makes each
            // block queue at most once.
            for (Direction direction : Direction.values()) {
                BlockPos next = current.m_121945_(direction);
                if (!within(next, minX, maxX, minY, maxY, minZ, maxZ)
                        || reachable.contains(next) || !isStormPassable(level, next)) continue;
                reachable.add(next);
                pending.addLast(next);
            }
        }
        return reachable;
    }

    private static boolean isStormPassable(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // A block counts as passable when its collision shape is empty.
        return state.m_60812_(level, pos).m_83281_();
    }

    /**
     * All bounds are inclusive.
     */
    private static boolean within(BlockPos pos, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        return pos.m_123341_() >= minX && pos.m_123341_() <= maxX
                && pos.m_123342_() >= minY && pos.m_123342_() <= maxY
                && pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ;
    }

    private static void scaleDamage(SpellRecipe recipe, float multiplier) {
        // A multiplier of 0.9999 or more counts as 1 and leaves the recipe untouched.
        if (multiplier >= 0.9999F) return;
        for (IModifiedSpellPart<SpellEffect> component : recipe.getComponents())
            if (component.getContainedAttributes().contains(Attribute.DAMAGE)) {
                // Reads the current damage, clears that attribute's multiplier and writes back the
                // product: 10 damage at 0.6 becomes 6.
                float adjustedDamage = component.getValue(Attribute.DAMAGE);
                component.resetMultiplier(Attribute.DAMAGE);
                component.setValue(Attribute.DAMAGE, adjustedDamage * multiplier);
            }
    }

    private static CompoundTag serialize(ISpellDefinition recipe) {
        CompoundTag tag = new CompoundTag();
        recipe.writeToNBT(tag);
        return tag;
    }

    private static void clear(Player player) {
        // Clears the special cooldown as well, so logout, death and respawn all reset it.
        SKYFIRE.remove(player.m_20148_());
        STORM.remove(player.m_20148_());
        STORM_SPECIAL_COOLDOWN.remove(player.m_20148_());
        BladeMillService.clear(player);
        // The client flag is the local player's own, so only a client-side clear resets it.
        if (player.m_9236_().m_5776_()) CLIENT_STORM_ACTIVE = false;
        // Syncing sends the now-empty storm state to the player and everyone tracking them.
        if (player instanceof ServerPlayer serverPlayer) syncStorm(serverPlayer);
    }

    public static void setClientStormActive(boolean active) {
        CLIENT_STORM_ACTIVE = active;
    }

    public static void syncStorm(ServerPlayer player) {
        // Goes to the player and to every client tracking them.
        PacketRegistry.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), stormPacket(player));
    }

    private static StormStateS2CPacket stormPacket(ServerPlayer player) {
        StormState state = STORM.get(player.m_20148_());
        // A missing state, a dead player or a dimension mismatch all produce the inactive packet.
        if (state == null || !state.isFor(player))
            return StormStateS2CPacket.inactive(player.m_20148_());
        return new StormStateS2CPacket(player.m_20148_(), true, state.applicationSpell(), state.width(), state.height());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        Player player = event.getEntity();
        clearSkyfire(player);
        if (player instanceof ServerPlayer serverPlayer) {
            String dimension = serverPlayer.m_9236_().m_46472_().m_135782_().toString();
            STORM.computeIfPresent(player.m_20148_(), (ignored, state) -> state.withDimension(dimension));
            BladeMillService.onDimensionChanged(serverPlayer);
            DIMENSION_RESYNC.put(player.m_20148_(), serverPlayer.f_8924_.m_129783_().m_46467_() + 1L);
            syncStorm(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Only a respawn after death clears state, and both the old and new player objects are
        // cleared.
        if (!event.isWasDeath()) return;
        clear(event.getOriginal());
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // A client that starts tracking a player gets that player's current storm and blade mill
        // state directly.
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer caster) {
            PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), stormPacket(caster));
            PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), BladeMillService.packet(caster));
        }
    }

    /**
     * Lowest priority with receiveCanceled lets this handler see whether any earlier listener
     * cancelled the death, and state is cleared only for a death that goes ahead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof Player player) clear(player);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Rebuilds the damage profile from the default and maximum width and height of the
        // registered storm shape.
        STORM_DAMAGE_PROFILE = StormDamageProfile.from(new ModifiedSpellPart<>(SpellRegistry.STORM_SHAPE));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Every map and the client flag are wiped, so no state carries over to the next server
        // start.
        SKYFIRE.clear();
        STORM.clear();
        STORM_SPECIAL_COOLDOWN.clear();
        DIMENSION_RESYNC.clear();
        BladeMillService.clearAll();
        CLIENT_STORM_ACTIVE = false;
    }

    /**
     * The next pulse time sits in a one-element array so the record can update it in place.
     */
    private record SkyfireState(UUID target, String dimension, CompoundTag applicationSpell, ItemStack castingStack,
                                InteractionHand hand, float radius, float height, long[] nextPulseBox) {
        /**
         * Copies the spell tag and the stack, so the state shares neither with the caller.
         */
        private SkyfireState(UUID target, String dimension, CompoundTag applicationSpell, ItemStack castingStack,
                             InteractionHand hand, float radius, float height, long nextPulse) {
            this(target, dimension, applicationSpell.m_6426_(), castingStack.m_41777_(), hand, radius, height,
                    new long[]{nextPulse});
        }

        /**
         * A state stays valid only while the player is alive and in the level whose id was stored.
         */
        private boolean isFor(Player player) {
            return player.m_6084_() && dimension.equals(player.m_9236_().m_46472_().m_135782_().toString());
        }

        private long nextPulse() {
            return nextPulseBox[0];
        }

        private void nextPulse(long value) {
            nextPulseBox[0] = value;
        }
    }

    // The next pulse time lives in a one-element array so the record can update it in place.
    private record StormState(String dimension, CompoundTag applicationSpell, ItemStack castingStack,
                              InteractionHand hand, float width, float height, float damageMultiplier, long[] nextPulseBox) {
        /**
         * Copies the spell tag and the stack, so the state shares neither with the caller.
         */
        private StormState(String dimension, CompoundTag applicationSpell, ItemStack castingStack,
                           InteractionHand hand, float width, float height, float damageMultiplier, long nextPulse) {
            this(dimension, applicationSpell.m_6426_(), castingStack.m_41777_(), hand, width, height,
                    damageMultiplier, new long[]{nextPulse});
        }

        private boolean isFor(Player player) {
            return player.m_6084_() && dimension.equals(player.m_9236_().m_46472_().m_135782_().toString());
        }

        private long nextPulse() {
            return nextPulseBox[0];
        }

        private void nextPulse(long value) {
            nextPulseBox[0] = value;
        }

        /**
         * Builds a new state with a new pulse array and the same next pulse time; the constructor
         * copies the tag and stack again.
         */
        private StormState withDimension(String nextDimension) {
            return new StormState(nextDimension, applicationSpell, castingStack, hand, width, height,
                    damageMultiplier, nextPulse());
        }
    }

    /**
     * Maps width and height to damage multipliers through parallel arrays of anchor values and
     * multipliers, using the anchor nearest to each value.
     */
    private record StormDamageProfile(float[] widthAnchors, float[] widthMultipliers,
                                      float[] heightAnchors, float[] heightMultipliers) {
        private static StormDamageProfile from(IModifiedSpellPart<Shape> shape) {
            return fromValues(shape.getDefaultValue(Attribute.WIDTH), shape.getMaximumValue(Attribute.WIDTH),
                    shape.getDefaultValue(Attribute.HEIGHT), shape.getMaximumValue(Attribute.HEIGHT));
        }

        /**
         * Width anchors are spaced evenly in squared width between the default and the maximum,
         * and height anchors evenly in height. With the fallback 3, 9, 2, 9, width anchors round
         * to 3, 5, 7, 8, 9 and height anchors to 2, 4, 7, 9.
         */
        private static StormDamageProfile fromValues(float defaultWidth, float maxWidth,
                                                     float defaultHeight, float maxHeight) {
            float[] widthMultipliers = {1.0F, 0.8F, 0.6F, 0.4F, 0.2F};
            float[] heightMultipliers = {1.0F, 0.75F, 0.5F, 0.25F};
            float[] widthAnchors = new float[widthMultipliers.length];
            float[] heightAnchors = new float[heightMultipliers.length];
            for (int i = 0; i < widthMultipliers.length; i++) {
                double q = (1.0D - widthMultipliers[i]) / 0.8D;
                widthAnchors[i] = Math.round(Math.sqrt(defaultWidth * defaultWidth
                        + q * (maxWidth * maxWidth - defaultWidth * defaultWidth)));
            }
            for (int i = 0; i < heightMultipliers.length; i++) {
                double q = (1.0D - heightMultipliers[i]) / 0.75D;
                heightAnchors[i] = Math.round(defaultHeight + q * (maxHeight - defaultHeight));
            }
            return new StormDamageProfile(widthAnchors, widthMultipliers, heightAnchors, heightMultipliers);
        }

        /**
         * Multiplies the two lookups: with the fallback anchors, width 6 and height 4 give 0.6 ×
         * 0.75 = 0.45.
         */
        private float multiplier(float width, float height) {
            return nearest(width, widthAnchors, widthMultipliers) * nearest(height, heightAnchors, heightMultipliers);
        }

        /**
         * Ties go to the larger anchor, and width 6 lies between 5 and 7 and takes 7. When the
         * default equals the maximum, every anchor is the same and index 0 wins, giving 1.0.
         */
        private static float nearest(float value, float[] anchors, float[] multipliers) {
            int best = 0;
            float distance = Math.abs(value - anchors[0]);
            for (int i = 1; i < anchors.length; i++) {
                float candidate = Math.abs(value - anchors[i]);
                if (candidate < distance || (candidate == distance && anchors[i] > anchors[best])) {
                    best = i;
                    distance = candidate;
                }
            }
            return multipliers[best];
        }
    }
}
