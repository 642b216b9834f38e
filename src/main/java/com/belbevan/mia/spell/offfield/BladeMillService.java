/*
 * Runs the Blade Mill toggle spell. The server keeps one state per player UUID, while the client
 * keeps a single predicted flag. toggle starts or stops a player's mill. tick spends mana and
 * slashes nearby entities every PULSE_INTERVAL game ticks. The Forge handlers destroy projectiles
 * from other owners and cut incoming damage by affinity. sync sends the current state to the
 * player and to everyone tracking them. Every read goes through validState, which discards state
 * for a dead player or one in a different dimension. onDimensionChanged rewrites the stored
 * dimension, so travel keeps the mill running.
 */
package com.belbevan.mia.spell.offfield;

import com.belbevan.mia.flesh.SpellDamageContext;
import com.belbevan.mia.network.BladeMillStateS2CPacket;
import com.belbevan.mia.registry.MIADamageTypes;
import com.belbevan.mia.registry.PacketRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.SpellCombinationRules;
import com.belbevan.mia.spell.SpellManaPayments;
import com.mna.api.affinity.Affinity;
import com.mna.api.events.SpellReagentsEvent;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.parts.SpellEffect;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BladeMillService {
    /**
     * Measured in game ticks. It sets the pulse schedule and is also passed to payPulse as the
     * span each payment covers.
     */
    private static final int PULSE_INTERVAL = 3;
    /**
     * Pulse damage is the attack-damage attribute captured at activation times this factor; attack
     * 7 gives 0.7 per pulse.
     */
    private static final float DAMAGE_FACTOR = 0.1f;
    /**
     * A flat mana cost charged for each hit the ward actually reduces.
     */
    private static final float WARD_MANA_COST = 10f;
    /**
     * A ConcurrentHashMap, because the event handlers and the tick may touch it from different
     * call sites.
     */
    private static final Map<UUID, BladeMillState> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Volatile so that a flag written by setClientActive is visible to whichever thread reads it
     * next.
     */
    private static volatile boolean CLIENT_ACTIVE;

    private BladeMillService() {}

    /** Clears the reagent requirements of any spell containing Blade Mill. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSpellReagents(SpellReagentsEvent event) {
        ISpellDefinition spell = event.getSpell();
        if (spell != null && spell.containsPart(SpellRegistry.BLADE_MILL)) {
            event.getRequiredReagents().clear();
        }
    }

    /**
     * The return value tells the shape whether to cancel the cast. It is true when the mill is
     * switched off or the recipe is rejected, and false when a new mill starts. The client only
     * flips its predicted flag, returning true when it turns the flag off.
     */
    public static boolean toggle(Player caster, ISpellDefinition recipe, IModifiedSpellPart<Shape> shape, InteractionHand hand) {
        UUID id = caster.m_20148_();
        if (caster.m_9236_().m_5776_()) {
            if (CLIENT_ACTIVE) {
                CLIENT_ACTIVE = false;
                return true;
            }
            CLIENT_ACTIVE = true;
            return false;
        }
        BladeMillState current = ACTIVE.get(id);
        // A valid existing mill means this cast is the "off" half of the toggle.
        if (current != null && current.isFor(caster)) {
            ACTIVE.remove(id);
            if (caster instanceof ServerPlayer sp) {
                sync(sp);
            }
            return true;
        }
        // State that failed isFor (dead or in another dimension) is dropped, so a fresh mill can
        // start below.
        if (current != null) {
            ACTIVE.remove(id);
        }
        // A non-null result from SpellCombinationRules.evaluate rejects the recipe. The sync
        // corrects the client's predicted flag.
        if (!(caster instanceof ServerPlayer sp) || SpellCombinationRules.evaluate(recipe) != null) {
            if (caster instanceof ServerPlayer rejected) {
                sync(rejected);
            }
            return true;
        }
        // Negative attribute values are clamped to zero, which collapses the grinding box on that
        // axis.
        float width = Math.max(0f, shape.getValue(Attribute.WIDTH));
        float height = Math.max(0f, shape.getValue(Attribute.HEIGHT));
        // The stack captured by OffFieldCancellation is preferred; otherwise a copy of the item in
        // hand is stored.
        ItemStack castingStack = OffFieldCancellation.takeCastingStack();
        if (castingStack.m_41619_()) {
            castingStack = caster.m_21120_(hand).m_41777_();
        }
        // Attack damage and affinity counts are snapshotted here, so later gear changes do not
        // alter the running mill. The first pulse comes PULSE_INTERVAL ticks after activation.
        long now = sp.m_284548_().m_46467_();
        ACTIVE.put(id, new BladeMillState(caster.m_9236_().m_46472_().m_135782_().toString(), castingStack, hand,
                width, height, (float) caster.m_21133_(Attributes.f_22281_), countAffinities(recipe),
                caster.m_217043_().m_188505_(), now, now + PULSE_INTERVAL));
        sync(sp);
        return false;
    }

    /** Pays for and applies one grinding pulse every PULSE_INTERVAL ticks while active. */
    static void tick(ServerPlayer caster) {
        BladeMillState state = validState(caster);
        if (state == null) {
            return;
        }
        long now = caster.m_284548_().m_46467_();
        if (now < state.nextPulse()) {
            return;
        }
        // The next pulse is scheduled from the current time, not from the old due time, so a late
        // tick causes no catch-up burst. For example, due 100 and run at 105 gives the next pulse
        // at 108.
        state.nextPulse(now + PULSE_INTERVAL);

        // A failed payment ends the mill and syncs the inactive state before any damage is done.
        if (!OffFieldCastService.payPulse(caster, state.castingStack(), state.hand(), PULSE_INTERVAL)) {
            deactivate(caster);
            return;
        }
        applyGrindingSlash(caster, state);
    }

    static boolean hasActive(Player caster) {
        return validState(caster) != null;
    }

    static void clear(Player caster) {
        ACTIVE.remove(caster.m_20148_());
        if (caster.m_9236_().m_5776_()) {
            CLIENT_ACTIVE = false;
        }
        if (caster instanceof ServerPlayer sp) {
            sync(sp);
        }
    }

    /**
     * Only the stored dimension is replaced. Without this, validState would treat the state as
     * stale after travel and discard it.
     */
    static void onDimensionChanged(Player caster) {
        if (caster.m_9236_().m_5776_()) {
            CLIENT_ACTIVE = false;
            return;
        }
        String dimension = caster.m_9236_().m_46472_().m_135782_().toString();
        ACTIVE.computeIfPresent(caster.m_20148_(), (ignored, state) -> state.withDimension(dimension));
        if (caster instanceof ServerPlayer sp) {
            sync(sp);
        }
    }

    static void clearAll() {
        ACTIVE.clear();
        CLIENT_ACTIVE = false;
    }

    public static void setClientActive(boolean active) {
        CLIENT_ACTIVE = active;
    }

    /**
     * TRACKING_ENTITY_AND_SELF sends to the player and to every client tracking them, so other
     * players also see the mill.
     */
    public static void sync(ServerPlayer player) {
        PacketRegistry.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet(player));
    }

    /**
     * Carries width, height, seed and activation time so clients can reproduce the visual. With no
     * valid state, an inactive packet is sent instead.
     */
    static BladeMillStateS2CPacket packet(ServerPlayer player) {
        BladeMillState state = validState(player);
        if (state == null) {
            return BladeMillStateS2CPacket.inactive(player.m_20148_());
        }
        return new BladeMillStateS2CPacket(player.m_20148_(), true, state.width(), state.height(),
                state.visualSeed(), state.activationGameTime());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.m_82443_() instanceof ServerPlayer player)
                || validState(player) == null
                || isOwnedBy(event.getProjectile(), player)) {
            return;
        }
        event.getProjectile().m_146870_();
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getSource().m_7640_() instanceof Projectile projectile)
                || validState(player) == null
                || isOwnedBy(projectile, player)) {
            return;
        }
        projectile.m_146870_();
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.m_9236_().m_5776_()
                || event.getAmount() <= 0f) {
            return;
        }
        BladeMillState state = validState(player);
        if (state == null) {
            return;
        }
        float reduction = strongestReduction(event.getSource(), state.affinityCounts());
        if (reduction <= 0f) {
            return;
        }
        if (!SpellManaPayments.consumeRaw(player, WARD_MANA_COST)) {
            deactivate(player);
            return;
        }
        event.setAmount(Math.max(0f, event.getAmount() * (1f - reduction)));
    }

    /**
     * The box spans width blocks to each side of the feet position horizontally, and height blocks
     * centred on mid-body. Example: width 3, height 4, body height 1.8 at y 64 gives x and z ±3
     * and y 62.9 to 66.9.
     */
    private static void applyGrindingSlash(ServerPlayer caster, BladeMillState state) {
        ServerLevel level = caster.m_284548_();
        Vec3 origin = caster.m_20182_();
        double centerY = origin.f_82480_ + caster.m_20206_() * 0.5;
        double halfHeight = state.height() * 0.5;
        AABB area = new AABB(
                origin.f_82479_ - state.width(), centerY - halfHeight, origin.f_82481_ - state.width(),
                origin.f_82479_ + state.width(), centerY + halfHeight, origin.f_82481_ + state.width());
        float damage = Math.max(0f, state.attackDamage() * DAMAGE_FACTOR);
        if (damage <= 0f) {
            return;
        }
        Registry<DamageType> damageTypes = level.m_9598_().m_175515_(Registries.f_268580_);
        // The caster is both the direct and the causing entity of the slashing source.
        DamageSource source = new DamageSource(damageTypes.m_246971_(MIADamageTypes.SPELL_SLASHING),
                caster, caster);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                entity -> entity != caster && entity.m_6084_())) {
            if (hasGrindingLineOfSight(level, caster, target)) {
                // Each hit is wrapped in SpellDamageContext.run, so the damage is applied in that
                // spell-damage context.
                SpellDamageContext.run(caster, () -> target.m_6469_(source, damage));
            }
        }
    }

    /**
     * Returns true when the caster's eye is inside the target box, or when any of four rays
     * reaches the target without hitting a block collider. The four points are the box centre, a
     * point just above the bottom, one just below the top, and the box point nearest the eye.
     * Fluids never block a ray.
     */
    private static boolean hasGrindingLineOfSight(ServerLevel level, LivingEntity caster, LivingEntity target) {
        Vec3 eye = caster.m_146892_();
        AABB box = target.m_20191_();
        if (box.m_82390_(eye)) {
            return true;
        }
        double centerX = (box.f_82288_ + box.f_82291_) * 0.5;
        double centerY = (box.f_82289_ + box.f_82292_) * 0.5;
        double centerZ = (box.f_82290_ + box.f_82293_) * 0.5;
        // The inset is a quarter of the box's m_82376_ value, capped at 0.1; for a value of 1.8,
        // 0.45 is capped to 0.1.
        double topInset = Math.min(0.1, Math.max(0.0, box.m_82376_() * 0.25));
        Vec3[] targets = new Vec3[] {
                new Vec3(centerX, centerY, centerZ),
                new Vec3(centerX, box.f_82289_ + topInset, centerZ),
                new Vec3(centerX, box.f_82292_ - topInset, centerZ),
                new Vec3(
                        Math.max(box.f_82288_, Math.min(box.f_82291_, eye.f_82479_)),
                        Math.max(box.f_82289_, Math.min(box.f_82292_, eye.f_82480_)),
                        Math.max(box.f_82290_, Math.min(box.f_82293_, eye.f_82481_)))
        };
        for (Vec3 destination : targets) {
            if (level.m_45547_(new ClipContext(eye, destination, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster)).m_6662_() == HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    private static Map<Affinity, Integer> countAffinities(ISpellDefinition recipe) {
        // Components with a null affinity, or whose shifted affinity is outside the six core ones,
        // are skipped. The result is an immutable copy.
        EnumMap<Affinity, Integer> counts = new EnumMap<>(Affinity.class);
        for (IModifiedSpellPart<SpellEffect> component : recipe.getComponents()) {
            Affinity raw = component.getPart().getAffinity();
            if (raw == null) {
                continue;
            }
            // Each component counts under its shifted affinity.
            Affinity direct = raw.getShiftAffinity();
            if (!isCoreAffinity(direct)) {
                continue;
            }
            counts.merge(direct, 1, Integer::sum);
        }
        return Map.copyOf(counts);
    }

    /** Affinities that Blade Mill counts toward its damage reduction. */
    private static boolean isCoreAffinity(Affinity affinity) {
        return affinity == Affinity.EARTH || affinity == Affinity.ARCANE
                || affinity == Affinity.FIRE || affinity == Affinity.WATER
                || affinity == Affinity.WIND || affinity == Affinity.ENDER;
    }

    /**
     * A source can carry several tags; only the single highest reduction applies, so reductions
     * never stack. Untagged melee counts as EARTH.
     */
    private static float strongestReduction(DamageSource source, Map<Affinity, Integer> counts) {
        boolean arcane = source.m_269533_(BladeMillDamageTags.ARCANE);
        boolean fire = source.m_269533_(BladeMillDamageTags.FIRE);
        boolean water = source.m_269533_(BladeMillDamageTags.WATER);
        boolean wind = source.m_269533_(BladeMillDamageTags.WIND);
        boolean ender = source.m_269533_(BladeMillDamageTags.ENDER);
        boolean earth = source.m_269533_(BladeMillDamageTags.EARTH)
                || isUnclassifiedDirectMelee(source, arcane, fire, water, wind, ender);
        float strongest = 0f;
        if (earth) {
            strongest = Math.max(strongest, reduction(counts.getOrDefault(Affinity.EARTH, 0)));
        }
        if (arcane) {
            strongest = Math.max(strongest, reduction(counts.getOrDefault(Affinity.ARCANE, 0)));
        }
        if (fire) {
            strongest = Math.max(strongest, reduction(counts.getOrDefault(Affinity.FIRE, 0)));
        }
        if (water) {
            strongest = Math.max(strongest, reduction(counts.getOrDefault(Affinity.WATER, 0)));
        }
        if (wind) {
            strongest = Math.max(strongest, reduction(counts.getOrDefault(Affinity.WIND, 0)));
        }
        if (ender) {
            strongest = Math.max(strongest, reduction(counts.getOrDefault(Affinity.ENDER, 0)));
        }
        return strongest;
    }

    private static boolean isUnclassifiedDirectMelee(DamageSource source, boolean arcane, boolean fire,
            boolean water, boolean wind, boolean ender) {
        Entity direct = source.m_7640_();
        // True only when a living entity hits directly, with no projectile or other intermediary,
        // and carries none of the other five tags.
        return direct instanceof LivingEntity && direct == source.m_7639_()
                && !arcane && !fire && !water && !wind && !ender;
    }

    /**
     * Reductions by component count: 1 → 50%, 2 → 65%, 3 → 75%, 4 → 85%, five or more → 90%.
     */
    private static float reduction(int affinityComponents) {
        return switch (affinityComponents) {
            case 0 -> 0f;
            case 1 -> 0.50f;
            case 2 -> 0.65f;
            case 3 -> 0.75f;
            case 4 -> 0.85f;
            default -> 0.90f;
        };
    }

    private static boolean isOwnedBy(Projectile projectile, Player player) {
        // Walks owner links through nested projectiles, at most 32 hops, to find the root owner. A
        // null root counts as not owned, so ownerless projectiles are blocked.
        Entity owner = projectile.m_19749_();
        int guard = 0;
        while (owner instanceof Projectile childProjectile && guard++ < 32) {
            owner = childProjectile.m_19749_();
        }
        return owner != null && owner.m_20148_().equals(player.m_20148_());
    }

    private static BladeMillState validState(Player player) {
        BladeMillState state = ACTIVE.get(player.m_20148_());
        if (state == null || state.isFor(player)) {
            return state;
        }
        // The two-argument remove deletes only this exact stale state, so a state replaced in the
        // meantime survives.
        ACTIVE.remove(player.m_20148_(), state);
        if (player instanceof ServerPlayer sp) {
            sync(sp);
        }
        return null;
    }

    private static void deactivate(ServerPlayer player) {
        ACTIVE.remove(player.m_20148_());
        sync(player);
    }

    /**
     * A one-element array gives the otherwise immutable record a mutable pulse schedule.
     */
    private record BladeMillState(String dimension, ItemStack castingStack, InteractionHand hand,
            float width, float height, float attackDamage, Map<Affinity, Integer> affinityCounts,
            long visualSeed, long activationGameTime, long[] nextPulseBox) {

        private BladeMillState(String dimension, ItemStack castingStack, InteractionHand hand,
                float width, float height, float attackDamage, Map<Affinity, Integer> affinityCounts,
                long visualSeed, long activationGameTime, long nextPulse) {
            // Copies the stack and the affinity map, so later changes to the caller's instances do
            // not reach the stored state.
            this(dimension, castingStack.m_41777_(), hand, width, height, attackDamage,
                    Map.copyOf(affinityCounts), visualSeed, activationGameTime, new long[] { nextPulse });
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
         * The current pulse time is carried over, so changing dimension neither resets nor skips
         * the schedule.
         */
        private BladeMillState withDimension(String nextDimension) {
            return new BladeMillState(nextDimension, castingStack, hand, width, height, attackDamage,
                    affinityCounts, visualSeed, activationGameTime, nextPulse());
        }
    }
}
