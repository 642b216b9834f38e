/*
 * Holds per-player state for one spellblade strike. push records the primary target, the affinity
 * and a damage factor under the player's UUID, get looks the entry up while the strike runs, and
 * clear removes it. The map is static and shared by every caller. A second push for the same
 * player replaces the first, and get returns null once clear has run.
 */
package com.belbevan.mia.spell.spellblade;

import com.mna.api.affinity.Affinity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SpellbladeAttackContext {
    /**
     * Keyed by player UUID, so each player has at most one live context at a time.
     */
    private static final Map<UUID, SpellbladeAttackContext> ACTIVE = new HashMap<>();

    private final UUID playerId;
    private final UUID primaryTargetId;
    private final Affinity affinity;
    private final float damageMultiplier;
    private final float cooldownCompensation;

    private SpellbladeAttackContext(Player player, LivingEntity primaryTarget, Affinity affinity,
            float damageMultiplier) {
        this.playerId = player.m_20148_();
        this.primaryTargetId = primaryTarget.m_20148_();
        this.affinity = affinity;
        this.damageMultiplier = damageMultiplier;
        // The compensation divides out a scale built from m_36403_(0.5F). With strength 0.5,
        // vanillaScale is 0.2 + 0.25 * 0.8 = 0.4, giving a compensation of 2.5. With strength 1
        // the compensation is 1. The 0.2 floor caps the factor at 5.
        float strength = player.m_36403_(0.5F);
        float vanillaScale = 0.2F + strength * strength * 0.8F;
        this.cooldownCompensation = 1.0F / Math.max(0.2F, vanillaScale);
    }

    public static SpellbladeAttackContext push(Player player, LivingEntity primaryTarget, Affinity affinity,
            float damageMultiplier) {
        SpellbladeAttackContext ctx = new SpellbladeAttackContext(player, primaryTarget, affinity, damageMultiplier);
        ACTIVE.put(player.m_20148_(), ctx);
        return ctx;
    }

    public static void clear(Player player) {
        ACTIVE.remove(player.m_20148_());
    }

    public static SpellbladeAttackContext get(Player player) {
        return ACTIVE.get(player.m_20148_());
    }

    public boolean isPrimaryTarget(LivingEntity entity) {
        return entity.m_20148_().equals(primaryTargetId);
    }

    public UUID playerId() {
        return playerId;
    }

    public Affinity affinity() {
        return affinity;
    }

    /**
     * Used to scale the primary target's hurt amount. For example, a multiplier of 1.2 with a
     * compensation of 2.5 scales the damage by 3.0.
     */
    public float hurtMultiplier() {
        return damageMultiplier * cooldownCompensation;
    }
}
