package com.belbevan.mia.spell.spellblade.etching;

import com.mna.api.affinity.Affinity;
import com.mna.entities.constructs.animated.Construct;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runtime combat hooks behind persistent stances:
 * <ul>
 *   <li>{@link LivingAttackEvent}: Air dodge - a proc negates the hit and counts toward losing
 *       an air stack; a hit that isn't dodged earns an air stack.</li>
 *   <li>{@link LivingHurtEvent}: Water bonus-hit echoes, Fire damage multiplier, and
 *       Earth stack accumulation on hits dealt.</li>
 *   <li>Tick hooks: clearing Earth/Air stacks once their stance is gone and syncing the Apothic
 *       crit attributes.</li>
 * </ul>
 *
 * <p>Both players and MNA constructs route through this.
 */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EtchingCombatEvents {

    /** Set while Water echoes are being dealt, so they don't retrigger the on-hit bonuses. */
    private static final ThreadLocal<Boolean> ECHOING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private EtchingCombatEvents() {
    }

    /** Air: with stacks held, a hit may be dodged at the stacks' chance; every {@code airLevel}
     *  dodges cost a stack. A hit that isn't dodged earns a stack. */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        // Only players and constructs, and only server-side, so client copies never change stack
        // state.
        if (!(entity instanceof Player) && !(entity instanceof Construct) || entity.m_9236_().m_5776_()) {
            return;
        }
        if (event.getSource().m_7639_() == null || event.getAmount() <= 0.0F) {
            return; // no attacker, or a 0-damage hit
        }
        int airLevel = EtchingBuffs.level(entity, Affinity.WIND);
        if (airLevel <= 0) {
            return;
        }

        EtchingState.Data state = EtchingState.get(entity);
        float dodgeChance = EtchingBuffs.airDodgeChance(state.airStacks);
        // With zero stacks no dodge is possible, even though the chance would be 0 anyway.
        if (state.airStacks > 0 && entity.m_217043_().m_188501_() < dodgeChance) {
            event.setCanceled(true);
            // Each dodge advances the loss counter; at airLevel dodges one stack is lost, so
            // higher Air levels keep stacks longer, e.g. level 3 loses a stack every third dodge.
            int proct = ++state.airLossProgress;
            if (proct >= airLevel) {
                state.airLossProgress = 0;
                state.airStacks = Math.max(0, state.airStacks - 1);
            }
        } else {
            // A hit that lands adds a stack, up to 12.
            state.airStacks = Math.min(EtchingBuffs.MAX_STACKS, state.airStacks + 1);
        }
    }

    /** Dealing hits: Fire damage bonus, Earth stack growth and Water echoes for player and
     *  construct attackers. */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        // The causing entity must be a living player or construct; other sources get no bonuses.
        if (!(event.getSource().m_7639_() instanceof LivingEntity transferer)
                || !(transferer instanceof Player) && !(transferer instanceof Construct)) {
            return;
        }
        // Checked before anything else, so echo damage never compounds Fire, Earth or further
        // echoes.
        if (Boolean.TRUE.equals(ECHOING.get())) {
            return; // our own bonus-hit echoes
        }
        // Players only trigger the on-hit bonuses with player-attack damage.
        if (transferer instanceof Player && !event.getSource().m_276093_(DamageTypes.f_268464_)) {
            return;
        }
        // Constructs only count when they are the direct source of the damage.
        if (transferer instanceof Construct && transferer != event.getSource().m_7640_()) {
            return;
        }
        LivingEntity target = event.getEntity();

        // Fire: at level N the damage multiplier is (1 + N), so Fire I doubles damage.
        int fireLevel = EtchingBuffs.level(transferer, Affinity.FIRE);
        if (fireLevel > 0) {
            // Fire level 2 triples damage, e.g. 6 becomes 18.
            event.setAmount(event.getAmount() * (1.0F + fireLevel));
            // Fire wears the weapon; constructs hold no tool.
            if (transferer instanceof Player player) {
                burnWeaponDurability(player, fireLevel);
            }
        }

        // Earth: striking grows the stacks (capped at 12).
        if (EtchingBuffs.hasStance(transferer, Affinity.EARTH)) {
            EtchingState.Data earthState = EtchingState.get(transferer);
            earthState.earthStacks = Math.min(EtchingBuffs.MAX_STACKS, earthState.earthStacks + 1);
        }

        int waterLevel = EtchingBuffs.level(transferer, Affinity.WATER);
        if (waterLevel > 0) {
            dealWaterEchoes(transferer, target, waterLevel);
        }
    }

    /** Burns 10% of the weapon's max durability per fire level, less one, on top of the swing's own wear. */
    private static void burnWeaponDurability(Player attacker, int fireLevel) {
        ItemStack weapon = attacker.m_21205_();
        if (!weapon.m_41763_()) {
            return;
        }
        // Example: fire level 2 on a 250-durability weapon gives round(50) - 1 = 49 extra damage;
        // tiny results at or below zero are skipped.
        int extra = Math.round(fireLevel * 0.1F * weapon.m_41776_()) - 1;
        if (extra > 0) {
            // The callback plays the main-hand break effect if the weapon breaks.
            weapon.m_41622_(extra, attacker, user -> user.m_21190_(InteractionHand.MAIN_HAND));
        }
    }

    /**
     * Water: deals {@code level} extra hits of half the attack damage (plus the weapon's
     * enchantment bonus for players). {@link #ECHOING} keeps these echoes from retriggering the
     * on-hit bonuses.
     */
    private static void dealWaterEchoes(LivingEntity attacker, LivingEntity target, int level) {
        float baseWeaponDamage = (float) attacker.m_21133_(Attributes.f_22281_);
        float enchantBonus = attacker instanceof Player
                ? EnchantmentHelper.m_44833_(attacker.m_21205_(), target.m_6336_())
                : 0.0F;
        // E.g. 8 attack damage plus 2 enchant bonus gives 5 per echo.
        float echoDamage = (baseWeaponDamage + enchantBonus) * 0.5F;
        if (echoDamage <= 0.0F) {
            return; // zero or negative damage weapon: nothing to repeat
        }
        // Set before the loop and cleared in finally so an exception from a hit can't leave echoes
        // suppressed for the thread.
        ECHOING.set(Boolean.TRUE);
        try {
            // Stops early once the target dies, so no echoes are dealt to a dead target.
            for (int i = 0; i < level && target.m_6084_(); i++) {
                // Neutralize vanilla invulnerability so every echo lands even in rapid succession.
                target.f_19802_ = 0;
                // The attacker goes as the causing entity, so a Construct never passes as a player attack.
                DamageSource source = attacker instanceof Player player
                        ? attacker.m_269291_().m_269075_(player)
                        : attacker.m_269291_().m_269333_(attacker);
                // This re-enters onLivingHurt, which returns early because ECHOING is set.
                target.m_6469_(source, echoDamage);
            }
        } finally {
            ECHOING.set(Boolean.FALSE);
        }
    }

    /** Consistency: clear Earth/Air stacks and live crit-attribute bonuses for players
     *  whose stance has been lost. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // END phase and server side only; the work runs once per player tick.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }
        syncEntityEffects(event.player);
    }

    /** Mirrors the player tick hook for constructs, which are not {@code Player}s. */
    @SubscribeEvent
    public static void onConstructTick(LivingEvent.LivingTickEvent event) {
        // Constructs don't fire player ticks, so this per-entity tick covers them.
        if (!(event.getEntity() instanceof Construct construct) || construct.m_9236_().m_5776_()) {
            return;
        }
        syncEntityEffects(construct);
    }

    private static void syncEntityEffects(LivingEntity entity) {
        // Stacks are cleared as soon as the effect expires, not just when applyBuff swaps it out.
        if (!EtchingBuffs.hasStance(entity, Affinity.EARTH)) {
            EtchingState.clearEarth(entity);
        }
        if (!EtchingBuffs.hasStance(entity, Affinity.WIND)) {
            EtchingState.clearAir(entity);
        }
        EtchingBuffs.syncCritAttributes(entity);
    }
}
