/*
 * Deals the shared area damage of an Onslaught hit. Living entities in a box around the primary
 * target are each damaged as a player attack. The damage is the player's base damage plus a
 * per-target enchantment bonus, scaled by the multiplier. The ring particles are spawned once,
 * then each victim gets impact particles and the affinity effect from SpellbladeCombatEvents.
 */
package com.belbevan.mia.spell.spellblade;

import com.mna.api.affinity.Affinity;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;

/**
 * Shared AoE of Spellblade Onslaught.
 */
public final class SpellbladeResonance
{
    private SpellbladeResonance()
    {
    }

    public static void sweep(Player player, LivingEntity primaryTarget, Affinity affinity, float damageMultiplier, double radius)
    {
        ItemStack weapon = player.m_21205_();
        // Read once before the loop, so every target shares the same base.
        float baseWeaponDamage = (float) player.m_21133_(Attributes.f_22281_);

        // The area is a box, the primary's bounding box grown by radius on every side, even though
        // the ring drawn is circular.
        AABB area = primaryTarget.m_20191_().m_82400_(radius);
        List<LivingEntity> targets = primaryTarget.m_9236_().m_6443_(
            LivingEntity.class,
            area,
            entity -> isSweepTarget(player, primaryTarget, entity));

        // With no targets, the ring particles are skipped too.
        if (targets.isEmpty())
        {
            return;
        }

        SpellbladeParticles.spawnOnslaughtResonance(player, primaryTarget, radius, affinity);

        for (LivingEntity nearby : targets)
        {
            // The bonus depends on each victim's mob type, so it can differ from target to target.
            float enchantBonus = EnchantmentHelper.m_44833_(weapon, nearby.m_6336_());
            // E.g. base 7, bonus 2.5 and multiplier 0.5 give 4.75.
            float damage = (baseWeaponDamage + enchantBonus) * damageMultiplier;
            if (damage <= 0.0F)
            {
                continue;
            }

            nearby.m_6469_(player.m_269291_().m_269075_(player), damage);
            SpellbladeParticles.spawnOnslaughtImpact(nearby, affinity);
            // The effect receives the final scaled damage.
            SpellbladeCombatEvents.applyAffinityEffect(player, nearby, affinity, damage);
        }
    }

    /**
     * A target must be alive, be neither the attacker nor the primary target, pass the spectator
     * check, not be a marker armor stand, and be in the player's line of sight.
     */
    private static boolean isSweepTarget(Player player, LivingEntity primaryTarget, LivingEntity entity)
    {
        return entity.m_6084_()
            && entity != player
            && entity != primaryTarget
            && !entity.m_5833_()
            && !(entity instanceof ArmorStand armorStand && armorStand.m_31677_())
            && player.m_142582_(entity);
    }
}
