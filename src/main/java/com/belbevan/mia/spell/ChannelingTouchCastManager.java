/*
 * Tracks one channeled touch cast per caster and reapplies the spell's components at a fixed
 * interval while the caster keeps channeling. begin stores a CastState keyed by the caster's UUID.
 * Each server level tick in the END phase walks the states for that level and drops any whose
 * caster fails the liveness, item-use or hand checks or whose expiry has been reached. The states
 * that remain fire a pulse every ten ticks: it ray-traces from the caster, builds a block or
 * entity target, attaches channel progress to the context, applies the components and spawns
 * effects for the ones that succeeded. Entity-leave and server-stopped events purge the shared
 * map.
 */
package com.belbevan.mia.spell;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.spell.elemental.ChannelProgressService;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.api.spells.targeting.SpellTargetHelper;
import com.mna.spells.SpellCaster;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia")
final class ChannelingTouchCastManager {
    /**
     * The first pulse fires this many ticks after begin, not at once, and later pulses are spaced
     * the same way.
     */
    private static final int APPLICATION_INTERVAL_TICKS = 10;
    /**
     * Pulses with ordinals 0 through 7 are logged, so debug output stays bounded however long a
     * channel lasts.
     */
    private static final int DEBUG_PULSE_LIMIT = 8;
    /**
     * Keyed by caster UUID, so a caster holds at most one cast; the map is read and written by the
     * tick and event handlers below.
     */
    private static final Map<UUID, CastState> CASTS = new LinkedHashMap<>();

    private ChannelingTouchCastManager() {}

    static void begin(ServerLevel level, LivingEntity caster, InteractionHand hand, ISpellDefinition spell) {
        long now = level.m_46467_();
        // The duration attribute is scaled by 20 and rounded to ticks, with a floor of one: 2.5
        // gives 50 ticks, and 0.01 rounds 0.2 to 0, which is clamped to 1.
        long duration = Math.max(1L, Math.round(spell.getShape().getValue(Attribute.DURATION) * 20.0F));
        CastState state = new CastState(level, caster.m_20148_(), hand, spell, UUID.randomUUID(), now, duration, now + APPLICATION_INTERVAL_TICKS, now + duration);
        // A second begin by the same caster replaces the earlier state, discarding its schedule
        // and pulse count.
        CASTS.put(caster.m_20148_(), state);
        MnAIntegratedAdventures.LOGGER.debug(
                "Channeling Touch begin: castId={}, gameTime={}, caster={}, hand={}, casterPos={}, durationTicks={}, applicationIntervalTicks={}",
                state.castId, now, caster.m_20148_(), hand, caster.m_20182_(), duration, APPLICATION_INTERVAL_TICKS);
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        // Only states of the level being ticked are checked, and a false result from tick removes
        // the state. Example: started at 100 with duration 50, pulses run at 110, 120, 130 and
        // 140, and at 150 the expiry check removes the state, giving four pulses.
        CASTS.values().removeIf(state -> state.level == level && !tick(state, now));
    }

    private static boolean tick(CastState state, long now) {
        // If this lookup does not yield a LivingEntity, the cast ends on this tick.
        Entity entity = state.level.m_8791_(state.casterId);
        if (!(entity instanceof LivingEntity caster) || !caster.m_6084_() || !caster.m_6117_()
                || caster.m_7655_() != state.hand || now >= state.expiresAt) {
            return false;
        }
        // Between pulses the state is kept unchanged.
        if (now < state.nextApplicationTick) return true;

        // The next pulse is scheduled from the current tick rather than from the previous
        // schedule.
        state.nextApplicationTick = now + APPLICATION_INTERVAL_TICKS;
        long elapsed = Math.max(0L, now - state.startedAt);
        // Post-increment, so the first pulse has ordinal 0; the counter keeps growing after
        // logging stops.
        int pulseOrdinal = state.debugPulseCount++;
        applyPulse(state.level, caster, state.hand, state.spell, elapsed, state.durationTicks, state.castId, now, pulseOrdinal);
        return true;
    }

    private static void applyPulse(ServerLevel level, LivingEntity caster, InteractionHand hand, ISpellDefinition spell,
                                   long elapsedTicks, long durationTicks, UUID castId, long gameTime, int pulseOrdinal) {
        SpellSource source = new SpellSource(caster, hand);
        // The same range sets the ray length and how far the source bounding box is inflated for
        // the entity search.
        float range = ChannelingTouchShape.effectiveRange(source, spell);
        HitResult rawHit = SpellTargetHelper.rayTrace(
                caster,
                level,
                source.getOrigin(),
                source.getForward(),
                true,
                false,
                ClipContext.Block.OUTLINE,
                entity -> entity.m_6087_() && entity.m_6084_() && entity != caster,
                source.getBoundingBox().m_82377_(range, range, range),
                range);

        SpellTarget target;
        // A block result whose type is not BLOCK falls through to the no_target branch, and the
        // pulse then applies nothing.
        if (rawHit instanceof BlockHitResult blockHit && rawHit.m_6662_() == HitResult.Type.BLOCK) {
            target = new SpellTarget(blockHit.m_82425_(), blockHit.m_82434_());
        } else if (rawHit instanceof EntityHitResult entityHit) {
            target = new SpellTarget(entityHit.m_82443_());
        } else {
            logPulse(castId, gameTime, elapsedTicks, durationTicks, pulseOrdinal, "no_target", null, null, null);
            return;
        }

        // This second branch only logs; for a block hit it reports the center of the block
        // position.
        if (rawHit instanceof EntityHitResult entityHit) {
            Entity targetEntity = entityHit.m_82443_();
            logPulse(castId, gameTime, elapsedTicks, durationTicks, pulseOrdinal, "entity",
                    targetEntity.m_20148_(), targetEntity.m_20182_(), targetEntity.m_20191_().m_82399_());
        } else if (rawHit instanceof BlockHitResult blockHit) {
            logPulse(castId, gameTime, elapsedTicks, durationTicks, pulseOrdinal, "block:" + blockHit.m_82425_(),
                    null, null, Vec3.m_82512_(blockHit.m_82425_()));
        }

        SpellContext context = new SpellContext(level, spell);
        // Progress is attached before ApplyComponents so the effects can see elapsed against total
        // ticks and the cast id.
        ChannelProgressService.attach(context, elapsedTicks, durationTicks, castId);
        Map<SpellEffect, ComponentApplicationResult> results = SpellCaster.ApplyComponents(spell, source, target, context);
        // Only SUCCESS results count as applied; any other result is logged but produces no
        // effects.
        List<SpellEffect> applied = results.entrySet().stream()
                .filter(entry -> entry.getValue() == ComponentApplicationResult.SUCCESS)
                .map(java.util.Map.Entry::getKey)
                .toList();

        if (pulseOrdinal < DEBUG_PULSE_LIMIT) {
            MnAIntegratedAdventures.LOGGER.debug(
                    "Channeling Touch component application: castId={}, gameTime={}, pulseOrdinal={}, resultCount={}, successfulCount={}, results={}",
                    castId, gameTime, pulseOrdinal, results.size(), applied.size(), results.values());
        }

        if (!applied.isEmpty()) {
            // Client effects are spawned only when at least one component succeeded.
            SpellCaster.spawnClientFX(level, target.getPosition(), Vec3.f_82478_, source, applied);
        }
    }

    private static void logPulse(UUID castId, long gameTime, long elapsedTicks, long durationTicks, int pulseOrdinal,
                                 String hitType, UUID targetId, Vec3 targetPosition, Vec3 targetCenter) {
        if (pulseOrdinal >= DEBUG_PULSE_LIMIT) return;
        MnAIntegratedAdventures.LOGGER.debug(
                "Channeling Touch pulse: castId={}, gameTime={}, elapsedTicks={}, durationTicks={}, pulseOrdinal={}, hitType={}, targetId={}, targetPosition={}, targetCenter={}",
                castId, gameTime, elapsedTicks, durationTicks, pulseOrdinal, hitType, targetId, targetPosition, targetCenter);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Casts are only tracked and ticked on server levels.
        if (!(event.getLevel() instanceof ServerLevel)) return;
        // Removal is by the leaving entity's UUID, so a cast ends as soon as its caster leaves a
        // server level.
        CASTS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // States hold ServerLevel references, so clearing here stops them from outliving the
        // server.
        CASTS.clear();
    }

    /**
     * Per-cast data. Only nextApplicationTick and debugPulseCount change after construction, and
     * both are updated in tick.
     */
    private static final class CastState {
        private final ServerLevel level;
        private final UUID casterId;
        private final InteractionHand hand;
        private final ISpellDefinition spell;
        private final UUID castId;
        private final long startedAt;
        private final long durationTicks;
        private long nextApplicationTick;
        private final long expiresAt;
        private int debugPulseCount;

        private CastState(ServerLevel level, UUID casterId, InteractionHand hand, ISpellDefinition spell,
                          UUID castId, long startedAt, long durationTicks, long nextApplicationTick, long expiresAt) {
            this.level = level;
            this.casterId = casterId;
            this.hand = hand;
            this.spell = spell;
            this.castId = castId;
            this.startedAt = startedAt;
            this.durationTicks = durationTicks;
            this.nextApplicationTick = nextApplicationTick;
            this.expiresAt = expiresAt;
        }
    }
}
