/*
 * Keeps per-player curse templates built from spells whose shape is SpellRegistry.BESTOW_CURSE,
 * and replays them on targets marked through applyBane. All state lives in shared static maps that
 * Forge event handlers change. captureBestowCast stashes cast details in PENDING, and
 * storeBestowTemplate turns them into a CurseTemplate kept in TEMPLATES and in the player's
 * persistent data; template() reloads it on demand. applyBane records one CurseInstance per
 * caster–target pair in INSTANCES, indexed by target in BY_TARGET, and tells clients to show a
 * marker. Combat, heal, effect, cast and per-tick movement events call trigger, which replays the
 * template's spell when its mode matches and the cooldown has passed; death, logout, dimension
 * change, expiry and server stop clear the state.
 */
package com.belbevan.mia.curse;

import com.belbevan.mia.network.CurseMarkerStateS2CPacket;
import com.belbevan.mia.puzzlebox.SpellApplicationContext;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.CastPotionReagentTracker;
import com.belbevan.mia.spell.SpellCombinationRules;
import com.mna.api.events.SpellCastEvent;
import com.mna.api.spells.SpellReagent;
import com.mna.api.spells.SpellValidityResult;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mia")
public final class CurseService {
    /**
     * Key of the compound in the player's persistent data that holds the saved template; the other
     * string constants name its child entries.
     */
    private static final String ROOT = "mia_curse_template";
    private static final String SCHEMA = "schema";
    private static final String SPELL = "spell";
    private static final String CONTEXT_META = "context_meta";
    private static final String MISSING_REAGENTS = "missing_reagents";
    private static final String CAPTURED_BREW = "captured_brew";
    /**
     * readTemplate discards any saved root whose schema entry differs from this value, so such
     * roots yield no template.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * Minimum gap between deliveries for one instance: a trigger at tick 100 sets the next allowed
     * tick to 120, so a second event at tick 110 does nothing.
     */
    private static final long TRIGGER_COOLDOWN_TICKS = 20L;
    /**
     * Accumulated distance a cursed target must cover before movement mode (2) fires; see
     * onServerTick.
     */
    private static final double MOVEMENT_THRESHOLD = 3.0D;

    /**
     * Cache of validated templates keyed by player UUID; template() refills it from persistent
     * data, so a dropped entry only costs a re-read.
     */
    private static final Map<UUID, CurseTemplate> TEMPLATES = new HashMap<>();
    /**
     * Holds at most one live curse per caster–target pair; applying Bane again to the same pair
     * refreshes its expiry instead of adding a second instance.
     */
    private static final Map<CurseKey, CurseInstance> INSTANCES = new HashMap<>();
    /**
     * Reverse index from target UUID to its keys in INSTANCES, kept in step by applyBane and
     * remove(); an emptied set is removed rather than kept.
     */
    private static final Map<UUID, Set<CurseKey>> BY_TARGET = new HashMap<>();
    /**
     * Details of a Bestow cast captured by captureBestowCast and consumed once by
     * storeBestowTemplate.
     */
    private static final Map<UUID, PendingTemplate> PENDING = new HashMap<>();

    /**
     * Set on server tick and login and cleared on stop; remove() needs it to find the target
     * entity and clear its marker, and skips that step while it is null.
     */
    @Nullable
    private static MinecraftServer SERVER;

    private CurseService() {
    }

    /**
     * Adds a rule that rejects any spell whose shape is BESTOW_CURSE and whose components include
     * BANE, returning null (no objection) for every other spell.
     */
    public static void registerCombinationRules() {
        SpellCombinationRules.register((shapeId, componentIds) -> {
            if (SpellRegistry.BESTOW_CURSE.equals(shapeId) && componentIds.contains(SpellRegistry.BANE)) {
                return new SpellCombinationRules.Rejection(
                        SpellValidityResult.CANNOT_CHANNEL,
                        Component.m_237110_("gui.mia.inscription.incompatible",
                                Component.m_237115_(shapeId.toString()),
                                Component.m_237115_(SpellRegistry.BANE.toString()))
                );
            }
            return null;
        });
    }

    /**
     * Runs last and also sees canceled casts, so it records state only for casts that are still
     * uncanceled after every other handler. Any other cast by a player drops that player's pending
     * entry, so stale data can't flow into a later template.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void captureBestowCast(SpellCastEvent event) {
        ISpellDefinition spell = event.getSpell();
        if (event.isCanceled() || !isBestow(spell) || !(event.getSource().getCaster() instanceof ServerPlayer player)) {
            if (event.getSource() != null && event.getSource().getCaster() instanceof Player caster) {
                PENDING.remove(caster.m_20148_());
            }
            return;
        }
        // With no context, both the meta and the missing-reagent list stay empty.
        CompoundTag meta = event.getContext() == null ? new CompoundTag() : event.getContext().getMeta().m_6426_();
        LinkedHashSet<ResourceLocation> missing = new LinkedHashSet<>();
        if (event.getContext() != null) {
            // Only optional reagents that the context reports as missing are recorded, as registry
            // ids in iteration order with duplicates dropped by the LinkedHashSet, so a replay can
            // mark the same reagents missing.
            for (SpellReagent reagent : spell.getReagents(player, event.getSource().getHand(), null)) {
                if (reagent.getOptional() && event.getContext().isReagentMissing(reagent.getReagentStack().m_41720_())) {
                    ResourceLocation id = ForgeRegistries.ITEMS.getKey(reagent.getReagentStack().m_41720_());
                    if (id != null) missing.add(id);
                }
            }
        }
        // A brew is captured only when the spell has the CAST_POTION part; otherwise the empty
        // stack is stored.
        ItemStack brew = spell.containsPart(SpellRegistry.CAST_POTION)
                ? CastPotionReagentTracker.getReagent(player)
                : ItemStack.f_41583_;
        PENDING.put(player.m_20148_(), new PendingTemplate(meta, List.copyOf(missing), brew.m_41777_(), event.getSource().getHand()));
    }

    /**
     * A null spell, a missing shape or a missing shape part all count as not Bestow.
     */
    public static boolean isBestow(@Nullable ISpellDefinition spell) {
        return spell != null && spell.getShape() != null && spell.getShape().getPart() != null
                && SpellRegistry.BESTOW_CURSE.equals(spell.getShape().getPart().getRegistryName());
    }

    public static boolean hasValidTemplate(Player player) {
        return template(player) != null;
    }

    /**
     * Returns the cached template while it is still valid. Otherwise it re-reads persistent data,
     * caching a valid result and evicting the entry when there is none, so a player with missing
     * or invalid saved data gets null on each call.
     */
    @Nullable
    public static CurseTemplate template(Player player) {
        CurseTemplate cached = TEMPLATES.get(player.m_20148_());
        if (cached != null && cached.valid()) return cached;
        CurseTemplate hydrated = readTemplate(player);
        if (hydrated != null) TEMPLATES.put(player.m_20148_(), hydrated); else TEMPLATES.remove(player.m_20148_());
        return hydrated;
    }

    /**
     * Saves spell as the player's curse template, merged with the PENDING data from
     * captureBestowCast when present; without it, empty meta, no missing reagents, no brew and the
     * passed hand are used. The pending entry is consumed either way, and a rejected spell leaves
     * the previous template untouched.
     */
    public static boolean storeBestowTemplate(ServerPlayer player, ISpellDefinition spell, InteractionHand hand) {
        if (!isBestow(spell) || SpellCombinationRules.evaluate(spell) != null) {
            PENDING.remove(player.m_20148_());
            return false;
        }

        PendingTemplate pending = PENDING.remove(player.m_20148_());
        CompoundTag spellTag = new CompoundTag();
        spell.writeToNBT(spellTag);
        CurseTemplate template = new CurseTemplate(
                spellTag,
                pending == null ? new CompoundTag() : pending.meta.m_6426_(),
                pending == null ? List.of() : pending.missingReagents,
                pending == null ? ItemStack.f_41583_ : pending.capturedBrew.m_41777_(),
                pending == null ? hand : pending.hand
        );
        // Validity is checked again on the recipe rebuilt from NBT, so a spell that doesn't come
        // back as a valid Bestow recipe is not stored.
        if (!template.valid()) return false;

        writeTemplate(player, template);
        TEMPLATES.put(player.m_20148_(), template);
        return true;
    }

    /**
     * Returns false for a target rejected by the two entity checks, for a caster without a
     * template, or for a target in a different level from the caster.
     */
    public static boolean applyBane(ServerPlayer caster, LivingEntity target, int durationTicks, InteractionHand hand) {
        if (target.m_213877_() || !target.m_6084_() || template(caster) == null) {
            return false;
        }
        ResourceKey<Level> dimension = caster.m_9236_().m_46472_();
        if (target.m_9236_() != caster.m_9236_()) {
            return false;
        }
        long now = caster.m_284548_().m_46467_();
        CurseKey key = new CurseKey(caster.m_20148_(), target.m_20148_());
        CurseInstance existing = INSTANCES.get(key);
        // Applying Bane again to the same target in the same dimension only extends expiry;
        // position, accumulated movement and cooldown carry over.
        if (existing != null && existing.dimension.equals(dimension)) {
            // Duration is clamped to at least one tick: durationTicks 0 at tick 500 gives an
            // expiry of 501.
            existing.expiryTick = now + Math.max(1, durationTicks);
            return true;
        }
        // An instance left in another dimension is removed first, so BY_TARGET and the marker are
        // updated before the new instance is added.
        if (existing != null) remove(key);
        // nextTriggerTick starts at now, so the first matching event can fire at once;
        // lastPosition seeds movement tracking.
        CurseInstance instance = new CurseInstance(caster.m_20148_(), target.m_20148_(), dimension,
                now + Math.max(1, durationTicks), now, target.m_20182_(), hand);
        INSTANCES.put(key, instance);
        BY_TARGET.computeIfAbsent(target.m_20148_(), ignored -> new HashSet<>()).add(key);
        // The marker is sent only when this is the first curse on the target; more casters on the
        // same target send no further packets.
        if (activeInstanceCount(target.m_20148_()) == 1) {
            syncMarker(target, true);
        }
        return true;
    }

    /**
     * Runs first, so a Bane cast by a player with no stored template is canceled, with a message
     * to that player, before other handlers act.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rejectBaneWithoutTemplate(SpellCastEvent event) {
        if (event.isCanceled() || !(event.getSource().getCaster() instanceof ServerPlayer player)) {
            return;
        }
        ISpellDefinition spell = event.getSpell();
        if (spell == null || !spell.containsPart(SpellRegistry.BANE)) {
            return;
        }
        // Spells already rejected by the combination rules are left alone here, so the player
        // doesn't also get the no-curse message.
        if (SpellCombinationRules.evaluate(spell) != null) {
            return;
        }
        if (!hasValidTemplate(player)) {
            player.m_5661_(Component.m_237115_("message.mia.bane.no_curse"), true);
            event.setCanceled(true);
        }
    }

    /**
     * Attack and hurt events both fire attack mode (0) on the attacker, not the victim, canceled
     * ones included. When both arrive in the same tick, the 20-tick cooldown lets only the first
     * one deliver.
     */
    @SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = true)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        LivingEntity source = attackSource(event.getSource());
        if (source != null) trigger(source, 0);
    }

    @SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = true)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        LivingEntity source = attackSource(event.getSource());
        if (source != null) trigger(source, 0);
    }

    @SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = true)
    public static void onLivingHeal(LivingHealEvent event) {
        // Heal mode (1) fires on the healed entity, and only for a positive amount; the negated
        // comparison also rejects NaN.
        if (event.getEntity().m_9236_().m_5776_() || !(event.getAmount() > 0.0F)) return;
        trigger(event.getEntity(), 1);
    }

    @SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = true)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        MobEffectInstance effect = event.getEffectInstance();
        if (effect == null) return;
        // A beneficial effect fires mode 3 on the receiver unless a player is the current spell
        // caster. A harmful effect fires mode 4 on whoever applied it, found through
        // MobEffectSourceContext first and the current spell caster second.
        if (effect.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL) {
            if (!(SpellApplicationContext.currentCaster() instanceof Player)) {
                trigger(event.getEntity(), 3);
            }
        } else if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
            LivingEntity source = livingSource(MobEffectSourceContext.currentSource());
            if (source == null) source = SpellApplicationContext.currentCaster();
            if (source != null) trigger(source, 4);
        }
    }

    /**
     * Covers harmful effects that carry a known source; within one tick the cooldown keeps
     * Applicable and Added from delivering twice.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectAdded(MobEffectEvent.Added event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        MobEffectInstance effect = event.getEffectInstance();
        if (effect == null || effect.m_19544_().m_19483_() != MobEffectCategory.HARMFUL) return;
        LivingEntity source = livingSource(event.getEffectSource());
        if (source != null) trigger(source, 4);
    }

    /**
     * Cast mode (5) fires on the caster for every cast by a player, canceled ones included.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onSpellCast(SpellCastEvent event) {
        if (event.getSource().getCaster() instanceof Player caster && !caster.m_9236_().m_5776_()) {
            trigger(caster, 5);
        }
    }

    /**
     * Moves each instance's reference point to the destination and zeroes the accumulated
     * distance, so a teleport never counts toward movement mode.
     */
    @SubscribeEvent
    public static void onEntityTeleport(EntityTeleportEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        UUID targetId = event.getEntity().m_20148_();
        for (CurseKey key : new ArrayList<>(BY_TARGET.getOrDefault(targetId, Set.of()))) {
            CurseInstance instance = INSTANCES.get(key);
            if (instance == null) continue;
            instance.lastPosition = new Vec3(event.getTargetX(), event.getTargetY(), event.getTargetZ());
            instance.movementDistance = 0.0D;
        }
    }

    /**
     * Once per server tick, in the END phase, ends or advances every instance; the keys are copied
     * because remove() changes INSTANCES during the loop.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        SERVER = server;
        for (CurseKey key : new ArrayList<>(INSTANCES.keySet())) {
            CurseInstance instance = INSTANCES.get(key);
            if (instance == null) continue;
            ServerPlayer caster = server.m_6846_().m_11259_(instance.casterId);
            ServerLevel level = server.m_129880_(instance.dimension);
            Entity targetEntity = level == null ? null : level.m_8791_(instance.targetId);
            // An instance ends when the caster is offline, the stored level or the target can't be
            // found, the target fails the entity checks, the caster is no longer in that level, or
            // the caster's level time reaches expiryTick.
            if (caster == null || level == null || !(targetEntity instanceof LivingEntity target)
                    || !target.m_6084_() || target.m_213877_()
                    || caster.m_9236_() != level
                    || serverLevelTime(caster) >= instance.expiryTick) {
                remove(key);
                continue;
            }
            CurseTemplate current = template(caster);
            if (current == null) {
                remove(key);
                continue;
            }
            // Movement mode adds up per-tick displacement, and a single step of 16 or more is
            // treated as a jump that resets the sum. With the 3.0 threshold, moving 1.2 per tick
            // gives 1.2, 2.4, then 3.6, so delivery happens on the third tick and the sum restarts
            // at 0, with the leftover discarded.
            if (current.mode() == 2) {
                double moved = target.m_20182_().m_82554_(instance.lastPosition);
                if (moved < 16.0D) instance.movementDistance += moved;
                else instance.movementDistance = 0.0D;
                instance.lastPosition = target.m_20182_();
                if (instance.movementDistance >= MOVEMENT_THRESHOLD) {
                    instance.movementDistance = 0.0D;
                    trigger(instance, caster, target, serverLevelTime(caster), 2);
                }
            }
        }
    }

    /**
     * Records the server for remove() and fills the template cache from persistent data.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SERVER = player.m_20194_();
            template(player);
        }
    }

    /**
     * A player who starts seeing an entity is told about its marker only if the entity is cursed;
     * the StopTracking handler sends an inactive state for every living target.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer) {
            syncMarkerForTracking(viewer, event.getTarget());
        }
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof LivingEntity target) {
            PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    new CurseMarkerStateS2CPacket(target.m_20148_(), false));
        }
    }

    /**
     * Carries the saved template compound over to the new player. On death, curses involving the
     * old entity's UUID are dropped, and the cache entry is cleared and rebuilt from the new
     * player's data.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        CompoundTag original = event.getOriginal().getPersistentData();
        if (original.m_128425_(ROOT, 10)) {
            event.getEntity().getPersistentData().m_128365_(ROOT, original.m_128469_(ROOT).m_6426_());
        }
        if (event.isWasDeath()) removeForEntity(event.getOriginal().m_20148_());
        TEMPLATES.remove(event.getEntity().m_20148_());
        if (event.getEntity() instanceof ServerPlayer player) template(player);
    }

    /**
     * Drops every curse where the player is caster or target, plus cached and pending template
     * data; the saved template stays in persistent data.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        removeForEntity(event.getEntity().m_20148_());
        TEMPLATES.remove(event.getEntity().m_20148_());
        PENDING.remove(event.getEntity().m_20148_());
    }

    /**
     * Curses are bound to one dimension, so a player who changes dimension loses every curse as
     * caster or target.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        removeForEntity(event.getEntity().m_20148_());
    }

    /**
     * Runs last, so a death canceled by another handler keeps its curses.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        if (!event.isCanceled()) removeForEntity(event.getEntity().m_20148_());
    }

    /**
     * An entity leaving a level ends its curses in both roles.
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        removeForEntity(event.getEntity().m_20148_());
    }

    /**
     * The static maps outlive a single server run, so everything is cleared when it stops.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TEMPLATES.clear();
        INSTANCES.clear();
        BY_TARGET.clear();
        PENDING.clear();
        SERVER = null;
    }

    // Trigger mode from the shape's precision: 0 attack, 1 heal, 2 movement, 3 beneficial effect, 4 harmful effect, 5 spell cast.
    public static int mode(ISpellDefinition spell) {
        // Precision is rounded and clamped into 0–5: 2.6 rounds to 3 (beneficial effect), 7 clamps
        // to 5, and a negative value clamps to 0. A null spell or shape yields 0.
        if (spell == null || spell.getShape() == null) return 0;
        return Math.max(0, Math.min(5, Math.round(spell.getShape().getValue(Attribute.PRECISION))));
    }

    /**
     * Fires every curse on target whose instance dimension matches the target's current level and
     * whose caster is online; an offline caster's instance is skipped here and removed on the next
     * server tick.
     */
    private static void trigger(LivingEntity target, int mode) {
        if (!(target.m_9236_() instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        for (CurseKey key : new ArrayList<>(BY_TARGET.getOrDefault(target.m_20148_(), Set.of()))) {
            CurseInstance instance = INSTANCES.get(key);
            if (instance == null || !instance.dimension.equals(level.m_46472_())) continue;
            ServerPlayer caster = level.m_7654_().m_6846_().m_11259_(instance.casterId);
            if (caster != null) trigger(instance, caster, target, now, mode);
        }
    }

    /**
     * Delivers only if the caster's current template has this mode and the cooldown has passed.
     * The template is read at trigger time, so a template replaced after applyBane affects curses
     * that already exist.
     */
    private static void trigger(CurseInstance instance, ServerPlayer caster, LivingEntity target, long now, int mode) {
        CurseTemplate template = template(caster);
        if (template == null || template.mode() != mode || now < instance.nextTriggerTick) return;
        instance.nextTriggerTick = now + TRIGGER_COOLDOWN_TICKS;
        deliver(caster, target, template, instance.hand);
    }

    /**
     * Replays the stored spell on target without a new cast. A fresh context gets the saved meta,
     * the missing reagents turned back into items (unknown ids skipped) and, for CAST_POTION
     * spells, the captured brew; then the components are applied directly from the caster.
     */
    private static void deliver(ServerPlayer caster, LivingEntity target, CurseTemplate template, InteractionHand hand) {
        SpellRecipe recipe = template.recipe;
        if (!template.valid() || recipe == null) return;
        SpellContext context = new SpellContext(caster.m_284548_(), recipe);
        context.getMeta().m_128391_(template.contextMeta.m_6426_());
        List<Item> missing = new ArrayList<>();
        for (ResourceLocation id : template.missingReagents) {
            Item item = ForgeRegistries.ITEMS.getValue(id);
            if (item != null) missing.add(item);
        }
        context.setMissingReagents(missing);
        if (recipe.containsPart(SpellRegistry.CAST_POTION)) {
            CastPotionReagentTracker.prepareMnemonicReplay(context, template.capturedBrew);
        }
        SpellCaster.ApplyComponents(recipe, new SpellSource(caster, hand), new SpellTarget(target), context);
    }

    /**
     * Finds the living attacker: a direct projectile's living owner wins, then a living direct
     * entity, then the same two checks on the source's owner; anything else gives null.
     */
    @Nullable
    private static LivingEntity attackSource(DamageSource source) {
        Entity direct = source.m_7640_();
        if (direct instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity shooter) return shooter;
        if (direct instanceof LivingEntity living) return living;
        Entity owner = source.m_7639_();
        if (owner instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity shooter) return shooter;
        return owner instanceof LivingEntity living ? living : null;
    }

    /**
     * Applies the same projectile-owner step to effect sources; a null source gives null.
     */
    @Nullable
    private static LivingEntity livingSource(@Nullable Entity source) {
        if (source instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity living) return living;
        return source instanceof LivingEntity living ? living : null;
    }

    /**
     * Game time of the caster's level, used for expiry checks and for movement-mode deliveries.
     */
    private static long serverLevelTime(ServerPlayer player) {
        return player.m_284548_().m_46467_();
    }

    /**
     * Returns null unless the root compound exists, its schema equals SCHEMA_VERSION and a spell
     * compound is present. Optional entries fall back to empty meta, no missing reagents, no brew
     * and the main hand, matching what writeTemplate leaves out.
     */
    @Nullable
    private static CurseTemplate readTemplate(Player player) {
        CompoundTag root = player.getPersistentData().m_128469_(ROOT);
        if (!player.getPersistentData().m_128425_(ROOT, 10)
                || root.m_128451_(SCHEMA) != SCHEMA_VERSION
                || !root.m_128425_(SPELL, 10)) {
            return null;
        }
        CompoundTag spell = root.m_128469_(SPELL).m_6426_();
        CompoundTag meta = root.m_128425_(CONTEXT_META, 10) ? root.m_128469_(CONTEXT_META).m_6426_() : new CompoundTag();
        List<ResourceLocation> missing = readResourceList(root.m_128437_(MISSING_REAGENTS, 8));
        ItemStack brew = root.m_128425_(CAPTURED_BREW, 10)
                ? ItemStack.m_41712_(root.m_128469_(CAPTURED_BREW))
                : ItemStack.f_41583_;
        InteractionHand hand = root.m_128471_("off_hand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        CurseTemplate template = new CurseTemplate(spell, meta, missing, brew, hand);
        return template.valid() ? template : null;
    }

    /**
     * Replaces the whole root, so a new template fully overwrites the old one; empty meta, an
     * empty reagent list and an empty brew are left out rather than written empty.
     */
    private static void writeTemplate(ServerPlayer player, CurseTemplate template) {
        CompoundTag root = new CompoundTag();
        root.m_128405_(SCHEMA, SCHEMA_VERSION);
        root.m_128365_(SPELL, template.spell.m_6426_());
        if (!template.contextMeta.m_128456_()) root.m_128365_(CONTEXT_META, template.contextMeta.m_6426_());
        if (!template.missingReagents.isEmpty()) {
            ListTag missing = new ListTag();
            template.missingReagents.forEach(id -> missing.add(StringTag.m_129297_(id.toString())));
            root.m_128365_(MISSING_REAGENTS, missing);
        }
        if (!template.capturedBrew.m_41619_()) root.m_128365_(CAPTURED_BREW, template.capturedBrew.m_41739_(new CompoundTag()));
        root.m_128379_("off_hand", template.hand == InteractionHand.OFF_HAND);
        player.getPersistentData().m_128365_(ROOT, root);
    }

    /**
     * Entries that parse to null are skipped instead of failing the whole template; the returned
     * list is unmodifiable.
     */
    private static List<ResourceLocation> readResourceList(ListTag list) {
        List<ResourceLocation> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.m_135820_(list.m_128778_(i));
            if (id != null) result.add(id);
        }
        return List.copyOf(result);
    }

    /**
     * Ends every curse where the UUID is caster or target; the keys are copied because remove()
     * edits INSTANCES.
     */
    private static void removeForEntity(UUID entityId) {
        for (CurseKey key : new ArrayList<>(INSTANCES.keySet())) {
            if (key.casterId.equals(entityId) || key.targetId.equals(entityId)) remove(key);
        }
    }

    /**
     * Removes one instance and its BY_TARGET entry. When that was the target's last curse, the
     * index entry is dropped and clients are told the marker is off, but only if SERVER is set and
     * the target is still found as a living entity.
     */
    private static void remove(CurseKey key) {
        CurseInstance removed = INSTANCES.remove(key);
        if (removed == null) return;
        Set<CurseKey> targetKeys = BY_TARGET.get(removed.targetId);
        if (targetKeys != null) {
            targetKeys.remove(key);
            if (targetKeys.isEmpty()) {
                BY_TARGET.remove(removed.targetId);
                MinecraftServer server = SERVER;
                if (server != null) {
                    Entity target = server.m_129880_(removed.dimension) == null
                            ? null
                            : server.m_129880_(removed.dimension).m_8791_(removed.targetId);
                    if (target instanceof LivingEntity living) syncMarker(living, false);
                }
            }
        }
    }

    /**
     * Number of casters currently cursing the target; 0 for an unknown UUID.
     */
    private static int activeInstanceCount(UUID targetId) {
        return BY_TARGET.getOrDefault(targetId, Set.of()).size();
    }

    /**
     * Sends the marker state to everyone tracking the target and, for a player target, to that
     * player too; does nothing for an entity outside a server level.
     */
    private static void syncMarker(LivingEntity target, boolean active) {
        if (!(target.m_9236_() instanceof ServerLevel level)) return;
        PacketRegistry.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> target),
                new CurseMarkerStateS2CPacket(target.m_20148_(), active));
        if (target instanceof ServerPlayer player) {
            PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new CurseMarkerStateS2CPacket(target.m_20148_(), active));
        }
    }

    /**
     * Resends an active marker to a single viewer; nothing is sent for an uncursed or non-living
     * entity.
     */
    public static void syncMarkerForTracking(ServerPlayer viewer, Entity target) {
        if (target instanceof LivingEntity living && activeInstanceCount(living.m_20148_()) > 0) {
            PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    new CurseMarkerStateS2CPacket(living.m_20148_(), true));
        }
    }

    /**
     * Immutable record of a stored curse: null inputs are replaced by empty defaults, the recipe
     * is rebuilt from the spell tag, and validity is decided once (valid recipe, Bestow shape, no
     * combination-rule rejection).
     */
    public static final class CurseTemplate {
        private final CompoundTag spell;
        private final CompoundTag contextMeta;
        private final List<ResourceLocation> missingReagents;
        private final ItemStack capturedBrew;
        private final InteractionHand hand;
        @Nullable private final SpellRecipe recipe;
        private final boolean valid;

        private CurseTemplate(CompoundTag spell,
                              CompoundTag contextMeta,
                              List<ResourceLocation> missingReagents,
                              ItemStack capturedBrew,
                              InteractionHand hand) {
            this.spell = spell == null ? new CompoundTag() : spell.m_6426_();
            this.contextMeta = contextMeta == null ? new CompoundTag() : contextMeta.m_6426_();
            this.missingReagents = missingReagents == null ? List.of() : List.copyOf(missingReagents);
            this.capturedBrew = capturedBrew == null ? ItemStack.f_41583_ : capturedBrew.m_41777_();
            this.hand = hand == null ? InteractionHand.MAIN_HAND : hand;
            // A spell tag that doesn't parse leaves recipe null and the template invalid; deliver
            // checks both.
            this.recipe = SpellRecipe.fromNBT(this.spell.m_6426_());
            this.valid = recipe != null && recipe.isValid() && isBestow(recipe) && SpellCombinationRules.evaluate(recipe) == null;
        }

        private boolean valid() {
            return valid;
        }

        public CompoundTag spellTag() {
            return spell.m_6426_();
        }

        public ItemStack capturedBrew() {
            return capturedBrew.m_41777_();
        }

        /**
         * Mode comes from the recipe's shape precision and is computed again on each call.
         */
        private int mode() {
            return CurseService.mode(recipe);
        }
    }

    /**
     * Holds what captureBestowCast sees at cast time that the finished spell alone doesn't carry.
     */
    private record PendingTemplate(CompoundTag meta,
                                   List<ResourceLocation> missingReagents,
                                   ItemStack capturedBrew,
                                   InteractionHand hand) {
    }

    /**
     * Mutable per-pair state: expiryTick is extended by repeat applyBane calls, nextTriggerTick
     * enforces the cooldown, and lastPosition with movementDistance drive movement mode.
     */
    private static final class CurseInstance {
        private final UUID casterId;
        private final UUID targetId;
        private final ResourceKey<Level> dimension;
        private long expiryTick;
        private long nextTriggerTick;
        private Vec3 lastPosition;
        private double movementDistance;
        private final InteractionHand hand;

        private CurseInstance(UUID casterId,
                              UUID targetId,
                              ResourceKey<Level> dimension,
                              long expiryTick,
                              long nextTriggerTick,
                              Vec3 lastPosition,
                              InteractionHand hand) {
            this.casterId = casterId;
            this.targetId = targetId;
            this.dimension = dimension;
            this.expiryTick = expiryTick;
            this.nextTriggerTick = nextTriggerTick;
            this.lastPosition = lastPosition;
            this.hand = hand;
        }
    }

    /**
     * Equality and hash come from both UUIDs, so one caster can curse many targets and one target
     * can carry curses from many casters.
     */
    private record CurseKey(UUID casterId, UUID targetId) {
    }
}
