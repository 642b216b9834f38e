/*
 * Server-side Forge handlers that apply arcane arrow payloads to hits from player arrows and from
 * construct spell projectiles. When a projectile joins the level, ArcaneArrowState snapshots the
 * shooter's active payload onto it. Later, the hurt handlers read that payload to scale damage for
 * slaying modes and to queue chain hits in the shared PENDING_CHAINS map. A lowest-priority hurt
 * handler drops queued chains for cancelled or zeroed hits, and the damage handlers take each
 * remaining chain out, replay it on nearby entities and apply deferred spell components. The
 * CHAINING flag stops those replayed hits from re-entering the handlers.
 */
package com.belbevan.mia.spell.arcane_archer;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.spell.SpellManaPayments;
import com.belbevan.mia.util.MIATargeting;
import com.mna.api.entities.ISpellInteractibleEntity;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.entities.constructs.animated.Construct;
import com.mna.entities.sorcery.targeting.SpellProjectile;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArcaneArrowCombatEvents {
    /**
     * Entity-type tag "water_sensitive" in the mod's namespace; it is one of the two tests for the
     * slay_water_sensitive mode.
     */
    private static final TagKey<EntityType<?>> WATER_SENSITIVE = TagKey.m_203882_(
            Registries.f_256939_,
            MnAIntegratedAdventures.id("water_sensitive"));
    // Set while chained hits are dealt so those hits don't trigger further chains or payloads
    private static final ThreadLocal<Boolean> CHAINING = ThreadLocal.withInitial(() -> false);
    /**
     * Chains queued in the hurt phase, keyed by projectile and target UUID, wait here for the
     * damage phase of the same hit; each entry is removed either by a damage handler or by
     * onLivingHurtResolved.
     */
    private static final Map<HitKey, ChainStart> PENDING_CHAINS = new HashMap<>();

    private ArcaneArrowCombatEvents() {
    }

    @SubscribeEvent
    public static void onArrowJoinLevel(EntityJoinLevelEvent event) {
        // Like every side-checked handler here, this one does nothing when the level's m_5776_
        // check is true.
        if (event.getLevel().m_5776_()) {
            return;
        }
        // Player arrows and construct spell projectiles are snapshotted separately, and the
        // payload is read back later with getArrowPayload or getProjectilePayload respectively.
        if (event.getEntity() instanceof AbstractArrow arrow && arrow.m_19749_() instanceof Player player) {
            ArcaneArrowState.snapshotActivePayload(player, arrow);
        } else if (event.getEntity() instanceof SpellProjectile projectile && projectile.getShooter() instanceof Construct construct) {
            ArcaneArrowState.snapshotActivePayload(construct, projectile);
        }
    }

    /**
     * Runs at HIGHEST priority, so the multiplier is applied before lower-priority listeners see
     * the amount. Unlike the player path, the construct path charges no mana at any step.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onConstructProjectileHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        // Only hits whose direct source is a SpellProjectile fired by a Construct qualify; hits
        // dealt while CHAINING is set are chain replays and are skipped, so they neither multiply
        // nor queue again.
        if (!(event.getSource().m_7640_() instanceof SpellProjectile projectile)
                || !(projectile.getShooter() instanceof Construct construct)
                || Boolean.TRUE.equals(CHAINING.get())) {
            return;
        }
        CompoundTag payload = ArcaneArrowState.getProjectilePayload(projectile);
        if (payload == null) {
            return;
        }
        String mode = payload.m_128461_("mode");
        if (isSlayingMode(mode) && matchesSlayingMode(mode, event.getEntity())) {
            // focused_shot averages magnitude with 1, so magnitude 3 gives (3 + 1) * 0.5 = 2 and
            // doubles the hit; slay modes use magnitude directly, so 2.5 turns an 8 damage hit
            // into 20.
            float multiplier = mode.equals("focused_shot")
                    ? (payload.m_128457_("magnitude") + 1.0F) * 0.5F
                    : payload.m_128457_("magnitude");
            event.setAmount(event.getAmount() * multiplier);
        }
        // many_targets is not a slaying mode, so the queued amount is the unmultiplied hit as it
        // stands at this priority.
        if (mode.equals("many_targets")) {
            // A second hit from the same projectile on the same target replaces the earlier entry.
            PENDING_CHAINS.put(
                    new HitKey(projectile.m_20148_(), event.getEntity().m_20148_()),
                    new ChainStart(event.getAmount(), payload.m_6426_()));
        }
    }

    /**
     * Player-arrow counterpart of the construct handler. Here the slaying multiplier applies only
     * if the payload's mana_cost can be paid, and that payment is tried after the mode match, so
     * mana is spent only on matching targets.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (!(event.getSource().m_7640_() instanceof AbstractArrow arrow)
                || !(arrow.m_19749_() instanceof Player player)
                || Boolean.TRUE.equals(CHAINING.get())) {
            return;
        }
        CompoundTag payload = ArcaneArrowState.getArrowPayload(arrow);
        if (payload == null) {
            return;
        }
        String mode = payload.m_128461_("mode");
        if (isSlayingMode(mode)
                && matchesSlayingMode(mode, event.getEntity())
                && consumeMana(player, payload.m_128457_("mana_cost"))) {
            float multiplier = mode.equals("focused_shot")
                    ? (payload.m_128457_("magnitude") + 1.0F) * 0.5F
                    : payload.m_128457_("magnitude");
            event.setAmount(event.getAmount() * multiplier);
        }
        // A chain is queued here; mana_cost is charged in the damage phase by each hit that
        // starts one.
        if (mode.equals("many_targets")) {
            PENDING_CHAINS.put(
                    new HitKey(arrow.m_20148_(), event.getEntity().m_20148_()),
                    new ChainStart(event.getAmount(), payload.m_6426_()));
        }
    }

    /**
     * Runs last and also receives cancelled events, so it sees the final state of every hurt event
     * whatever its source; keys built from unrelated direct sources simply match nothing in the
     * map.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingHurtResolved(LivingHurtEvent event) {
        // A cancelled or zeroed hit never reaches the damage phase, so its queued chain is dropped.
        if (event.getSource().m_7640_() != null && (event.isCanceled() || event.getAmount() <= 0.0F)) {
            PENDING_CHAINS.remove(new HitKey(event.getSource().m_7640_().m_20148_(), event.getEntity().m_20148_()));
        }
    }

    /**
     * Damage phase for player arrows: the queued chain is taken out of the map whether or not it
     * fires, so it can run at most once per hit.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (!(event.getSource().m_7640_() instanceof AbstractArrow arrow)
                || !(arrow.m_19749_() instanceof Player player)
                || Boolean.TRUE.equals(CHAINING.get())) {
            return;
        }
        CompoundTag payload = ArcaneArrowState.getArrowPayload(arrow);
        if (payload == null) {
            return;
        }
        HitKey key = new HitKey(arrow.m_20148_(), event.getEntity().m_20148_());
        ChainStart chain = PENDING_CHAINS.remove(key);
        // The chain fires only if the final damage is positive and the chain's mana_cost is paid
        // at this point; if the payment fails, the entry is still gone.
        if (chain != null && event.getAmount() > 0.0F
                && consumeMana(player, chain.payload().m_128457_("mana_cost"))) {
            replayChain(player, arrow, event.getEntity(), chain);
        }
        // arcane_arrow mode pays through consumeArcaneArrowMana and then applies the stored
        // spell's entity components to the damaged target.
        if (payload.m_128461_("mode").equals("arcane_arrow")
                && event.getAmount() > 0.0F
                && consumeArcaneArrowMana(player, payload)) {
            applyDeferredComponents(player, event.getEntity(), payload);
        }
    }

    /**
     * Construct counterpart of onLivingDamage: the same chain and deferred-component steps, with
     * no mana charged.
     */
    @SubscribeEvent
    public static void onConstructProjectileDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (!(event.getSource().m_7640_() instanceof SpellProjectile projectile)
                || !(projectile.getShooter() instanceof Construct construct)
                || Boolean.TRUE.equals(CHAINING.get())) {
            return;
        }
        CompoundTag payload = ArcaneArrowState.getProjectilePayload(projectile);
        if (payload == null) {
            return;
        }
        HitKey key = new HitKey(projectile.m_20148_(), event.getEntity().m_20148_());
        ChainStart chain = PENDING_CHAINS.remove(key);
        if (chain != null && event.getAmount() > 0.0F) {
            replayConstructChain(construct, event.getEntity(), chain);
        }
        if (payload.m_128461_("mode").equals("arcane_arrow")
                && event.getAmount() > 0.0F) {
            applyDeferredComponents(construct, event.getEntity(), payload);
        }
    }

    /**
     * Chains from the primary target to up to magnitude further entities, each hop dealing half
     * the queued base damage through a damage source built from the construct. For example,
     * magnitude 2.6 rounds to 3 hops, and a base of 8 deals 4 to each.
     */
    private static void replayConstructChain(Construct shooter, LivingEntity primary, ChainStart start) {
        int remaining = Math.max(0, Math.round(start.payload().m_128457_("magnitude")));
        float radius = start.payload().m_128457_("radius");
        // Zero hops, no radius or no base damage leaves nothing to chain.
        if (remaining == 0 || radius <= 0.0F || start.baseDamage() <= 0.0F) {
            return;
        }

        // The shooter and primary target start out as visited, so the chain never returns to them;
        // each chained target is added before it is hit, so no entity is hit twice in one chain.
        Set<UUID> visited = new HashSet<>();
        visited.add(shooter.m_20148_());
        visited.add(primary.m_20148_());
        LivingEntity anchor = primary;
        // The hurt calls below re-enter this class's handlers on the same thread, so CHAINING must
        // be set around them; the finally block clears it even when the loop returns early or a
        // hurt call throws.
        CHAINING.set(true);
        try {
            while (remaining-- > 0) {
                LivingEntity next = findNextTarget(shooter, anchor, radius, visited);
                // When no candidate is in range, the chain ends early and the remaining hops go
                // unused.
                if (next == null) {
                    return;
                }
                visited.add(next.m_20148_());
                // The next target's f_19802_ is zeroed before each hit, which the player chain
                // does not do.
                next.f_19802_ = 0;
                next.m_6469_(shooter.m_269291_().m_269333_(shooter), start.baseDamage() * 0.5F);
                // The search for the following hop is centred on this target, so the chain walks
                // outward from hit to hit.
                anchor = next;
            }
        } finally {
            CHAINING.set(false);
        }
    }

    /**
     * Player version of the chain: hits use an arrow damage source tied to the original arrow and
     * shooter, and each hit that lands also gets the arrow's potion effects and knockback.
     */
    private static void replayChain(Player shooter, AbstractArrow arrow, LivingEntity primary, ChainStart start) {
        int remaining = Math.max(0, Math.round(start.payload().m_128457_("magnitude")));
        float radius = start.payload().m_128457_("radius");
        if (remaining == 0 || radius <= 0.0F || start.baseDamage() <= 0.0F) {
            return;
        }

        Set<UUID> visited = new HashSet<>();
        visited.add(shooter.m_20148_());
        visited.add(primary.m_20148_());
        LivingEntity anchor = primary;
        // Built once and reused for every hop.
        DamageSource source = shooter.m_9236_().m_269111_().m_269418_(arrow, shooter);

        CHAINING.set(true);
        try {
            while (remaining-- > 0) {
                LivingEntity next = findNextTarget(shooter, anchor, radius, visited);
                if (next == null) {
                    return;
                }
                visited.add(next.m_20148_());
                boolean hurt = next.m_6469_(source, start.baseDamage() * 0.5F);
                // Effects and knockback apply only when the hurt call reports success; knockback
                // is measured from the previous anchor.
                if (hurt) {
                    replayVanillaArrowEffects(arrow, next);
                    applyJumpKnockback(anchor, next, arrow.m_150123_());
                }
                anchor = next;
            }
        } finally {
            CHAINING.set(false);
        }
    }

    /**
     * Widens the player to LivingEntity so both chain paths share one search.
     */
    private static LivingEntity findNextTarget(Player shooter, LivingEntity anchor, float radius, Set<UUID> visited) {
        return findNextTarget((LivingEntity) shooter, anchor, radius, visited);
    }

    /**
     * Searches a box grown by radius around the anchor and returns the candidate ranked first by
     * the anchor's m_20280_ comparator, or null if none qualifies. Armor stands and visited
     * entities are excluded. Player shooters defer to MIATargeting.canDirectlyHit, while other
     * shooters reject a candidate if either side's m_7307_ check against the other holds.
     */
    private static LivingEntity findNextTarget(LivingEntity shooter, LivingEntity anchor, float radius, Set<UUID> visited) {
        AABB area = anchor.m_20191_().m_82400_(radius);
        return anchor.m_9236_().m_6443_(LivingEntity.class, area,
                        candidate -> candidate.m_6084_()
                                && !candidate.m_5833_()
                                && !(candidate instanceof ArmorStand)
                                && !visited.contains(candidate.m_20148_())
                                && (shooter instanceof Player player
                                ? MIATargeting.canDirectlyHit(player, candidate)
                                : !shooter.m_7307_(candidate) && !candidate.m_7307_(shooter)))
                .stream()
                .min(Comparator.comparingDouble(anchor::m_20280_))
                .orElse(null);
    }

    /**
     * Only Arrow instances carry potion data here; other arrow types get nothing. Effects for
     * which m_8093_ is true are applied at once, scaled by 0.125. Others are added at one eighth
     * of their duration with amplifier and flags kept, so 160 ticks becomes 20.
     */
    private static void replayVanillaArrowEffects(AbstractArrow arrow, LivingEntity target) {
        if (arrow instanceof Arrow tipped) {
            for (MobEffectInstance effectInstance : PotionUtils.m_43547_(tippedArrowStack(tipped))) {
                MobEffect effect = effectInstance.m_19544_();
                if (effect.m_8093_()) {
                    effect.m_19461_(arrow.m_19749_(), arrow.m_19749_(), target, effectInstance.m_19564_(), 0.125);
                } else {
                    target.m_147207_(
                            new MobEffectInstance(
                                    effect,
                                    effectInstance.m_19557_() / 8,
                                    effectInstance.m_19564_(),
                                    effectInstance.m_19571_(),
                                    effectInstance.m_19572_(),
                                    effectInstance.m_19575_()),
                            arrow.m_19749_());
                }
            }
        }
    }

    /**
     * Saves the arrow's entity data into the tag of a new item stack so PotionUtils can read the
     * arrow's effects from it.
     */
    private static ItemStack tippedArrowStack(Arrow arrow) {
        CompoundTag arrowData = new CompoundTag();
        arrow.m_20240_(arrowData);
        ItemStack stack = new ItemStack(Items.f_42738_);
        stack.m_41751_(arrowData);
        return stack;
    }

    /**
     * Applies knockback of strength * 0.6, so strength 2 gives 1.2. The direction runs from the
     * anchor's position to the target's, is taken only horizontally and is normalised; its negated
     * components are passed to m_147240_. A target almost straight above or below the anchor is
     * skipped to avoid dividing by a near-zero length.
     */
    private static void applyJumpKnockback(LivingEntity anchor, LivingEntity target, int strength) {
        if (strength <= 0) {
            return;
        }
        Vec3 direction = target.m_20182_().m_82546_(anchor.m_20182_());
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        if (horizontal > 0.0001) {
            target.m_147240_(strength * 0.6, -direction.f_82479_ / horizontal, -direction.f_82481_ / horizontal);
        }
    }

    private static void applyDeferredComponents(Player shooter, LivingEntity target, CompoundTag payload) {
        applyDeferredComponents((LivingEntity) shooter, target, payload);
    }

    /**
     * Rebuilds the spell stored under "spell" and applies its components directly to the target,
     * skipping spells that are missing, invalid or have no entity-targeting component.
     */
    private static void applyDeferredComponents(LivingEntity shooter, LivingEntity target, CompoundTag payload) {
        if (!payload.m_128441_("spell")) {
            return;
        }
        ISpellDefinition spell = SpellRecipe.fromNBT(payload.m_128469_("spell"));
        if (spell == null
                || !spell.isValid()
                || spell.getComponents().stream().noneMatch(component -> component.getPart().targetsEntities())) {
            return;
        }

        SpellSource source = new SpellSource(shooter, shooter.m_7655_());
        // An ISpellInteractibleEntity that handles the shape target itself stops the components
        // from being applied.
        if (target instanceof ISpellInteractibleEntity<?> interactible
                && interactible.onShapeTarget(spell, source)) {
            return;
        }
        SpellContext context = new SpellContext(shooter.m_9236_(), spell);
        Map<SpellEffect, ComponentApplicationResult> results =
                SpellCaster.ApplyComponents(spell, source, new SpellTarget(target), context);
        // Client effects are spawned only for components that returned SUCCESS, and not at all if
        // none did.
        List<SpellEffect> applied = results.entrySet().stream()
                .filter(entry -> entry.getValue() == ComponentApplicationResult.SUCCESS)
                .map(Map.Entry::getKey)
                .toList();
        if (!applied.isEmpty()) {
            SpellCaster.spawnClientFX(
                    shooter.m_9236_(),
                    target.m_20182_(),
                    shooter.m_20154_(),
                    source,
                    applied);
        }
    }

    /**
     * Generic payment with no spell attached, used for the slaying multiplier and for chain costs.
     */
    private static boolean consumeMana(Player player, float cost) {
        return SpellManaPayments.consume(player, null, cost);
    }

    /**
     * arcane_arrow payment passes mana_cost to the repeater-component payment, together with the
     * rebuilt spell, or null when the payload has no "spell" entry.
     */
    private static boolean consumeArcaneArrowMana(Player player, CompoundTag payload) {
        ISpellDefinition spell = payload.m_128441_("spell")
                ? SpellRecipe.fromNBT(payload.m_128469_("spell"))
                : null;
        return SpellManaPayments.consumeRepeaterComponent(player, spell, payload.m_128457_("mana_cost"));
    }

    /**
     * focused_shot counts as a slaying mode, so it shares the multiplier path.
     */
    private static boolean isSlayingMode(String mode) {
        return mode.equals("slay_undead")
                || mode.equals("slay_illager")
                || mode.equals("slay_water_sensitive")
                || mode.equals("slay_aquatic")
                || mode.equals("slay_arthropod")
                || mode.equals("focused_shot");
    }

    private static boolean matchesSlayingMode(String mode, LivingEntity target) {
        return switch (mode) {
            case "slay_undead" -> target.m_6336_() == MobType.f_21641_;
            case "slay_illager" -> target.m_6336_() == MobType.f_21643_;
            // Matches when either m_6126_ holds or the entity type is in the water_sensitive tag.
            case "slay_water_sensitive" -> target.m_6126_()
                    || target.m_6095_().m_204039_(WATER_SENSITIVE);
            case "slay_aquatic" -> target.m_6336_() == MobType.f_21644_;
            case "slay_arthropod" -> target.m_6336_() == MobType.f_21642_;
            // focused_shot matches any target.
            case "focused_shot" -> true;
            // Any other mode, including many_targets and arcane_arrow, gets no multiplier.
            default -> false;
        };
    }

    /**
     * Identifies one hit by projectile and target UUID; records compare both fields, so one
     * projectile hitting two targets queues two separate chains.
     */
    private record HitKey(UUID arrow, UUID target) {
    }

    /**
     * Holds the damage amount captured in the hurt phase, plus the payload that supplies
     * magnitude, radius and mana_cost for the chain.
     */
    private record ChainStart(float baseDamage, CompoundTag payload) {
    }
}
