/*
 * Brings a player's attribute modifiers in line with their sublimated organs and the common
 * config. For each organ bonus, sync decides whether the modifier should exist and what its amount
 * is, then passes that to syncModifier. syncModifier adds, replaces or removes the modifier keyed
 * by a fixed UUID. Because the keys are constant, repeated syncs update one modifier per bonus
 * instead of stacking new ones, and a bonus is removed once its organ or config flag is gone.
 */
package com.belbevan.mia.flesh;

import com.belbevan.mia.config.MIACommonConfig;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public final class FleshSublimationAttributes {
    /**
     * Each bonus needs its own UUID, because syncModifier finds, replaces and removes modifiers by
     * that id alone.
     */
    private static final UUID PURGATORIAL_MANA_REGEN = UUID.fromString("5e8374de-968f-4d45-9067-bf0822d62d21");
    private static final UUID LICH_SPELL_DAMAGE = UUID.fromString("254e6b9b-1983-4560-9c26-71d66e62f2bd");
    private static final UUID LICH_SPELL_DAMAGE_MULT = UUID.fromString("95e4be1e-1a65-47df-8758-c20cc805e562");
    private static final UUID ARCANE_CAST_SPEED = UUID.fromString("0a713472-f219-4962-8820-c312480272aa");
    private static final UUID FAERY_ARROW_VELOCITY = UUID.fromString("d35d946a-c1e7-412d-b51e-50f2eb92110d");

    private FleshSublimationAttributes() {
    }

    public static void sync(Player player) {
        // The Purgatorial Blood bonus is a flat config value applied as MULTIPLY_TOTAL. It exists
        // only while the organ is held and its enable flag is on.
        syncModifier(player, MIAAttributes.manaRegen(), PURGATORIAL_MANA_REGEN, "mia:purgatorial_blood_mana_regen",
                FleshSublimationState.has(player, FleshOrgan.PURGATORIAL_BLOOD)
                        && MIACommonConfig.FLESH_PURGATORIAL_BLOOD_ENABLE_MANA_REGEN.get(),
                MIACommonConfig.FLESH_PURGATORIAL_BLOOD_MANA_REGEN.get(),
                AttributeModifier.Operation.MULTIPLY_TOTAL);

        // Without Lich Marrow the stack count is zero, which removes both lich modifiers below.
        int lichStacks = FleshSublimationState.has(player, FleshOrgan.LICH_MARROW) ? FleshSublimationState.lichStacks(player) : 0;
        boolean permanentLichBonus = MIACommonConfig.FLESH_LICH_MARROW_ENABLE_PERMANENT_SPELL_DAMAGE_BONUS.get();
        // Both lich modifiers scale linearly with stacks; for example, 3 stacks at 0.5 per stack
        // add 1.5. Both are removed when the permanent-bonus flag is off.
        syncModifier(player, MIAAttributes.spellDamage(), LICH_SPELL_DAMAGE, "mia:lich_marrow_spell_damage",
                permanentLichBonus && lichStacks > 0,
                lichStacks * MIACommonConfig.FLESH_LICH_MARROW_FLAT_SPELL_DAMAGE_PER_STACK.get(),
                AttributeModifier.Operation.ADDITION);
        syncModifier(player, MIAAttributes.spellDamageMultiplier(), LICH_SPELL_DAMAGE_MULT,
                "mia:lich_marrow_spell_damage_multiplier",
                permanentLichBonus && lichStacks > 0,
                lichStacks * MIACommonConfig.FLESH_LICH_MARROW_SPELL_DAMAGE_MULTIPLIER_PER_STACK.get(),
                AttributeModifier.Operation.ADDITION);

        int arcaneStacks = FleshSublimationState.has(player, FleshOrgan.ARCANE_BRAIN) ? FleshSublimationState.arcaneStacks(player) : 0;
        // The reduction is capped by the configured maximum. For example, 4 mastered parts at 0.1
        // each give 0.4, which stays 0.4 under a 0.5 cap.
        double reduction = Math.min(MIACommonConfig.FLESH_ARCANE_BRAIN_MAX_COOLDOWN_REDUCTION.get(),
                arcaneStacks * MIACommonConfig.FLESH_ARCANE_BRAIN_COOLDOWN_REDUCTION_PER_MASTERED_PART.get());
        // Converts a cooldown reduction fraction into the equivalent cast speed bonus
        double castSpeedAmount = reduction <= 0 ? 0D : (1D / (1D - reduction)) - 1D;
        // A 0.4 reduction gives 1/0.6 - 1 ≈ 0.667, so MULTIPLY_TOTAL makes casting about 1.667
        // times as fast, which leaves cooldowns at 0.6 of their length. The amount is finite only
        // for reductions below 1, so this relies on the configured maximum staying below 1.
        syncModifier(player, MIAAttributes.castSpeed(), ARCANE_CAST_SPEED, "mia:arcane_brain_cast_speed",
                MIACommonConfig.FLESH_ARCANE_BRAIN_ENABLE_COOLDOWN_REDUCTION.get() && reduction > 0,
                castSpeedAmount,
                AttributeModifier.Operation.MULTIPLY_TOTAL);

        syncModifier(player, MIAAttributes.arrowVelocity(), FAERY_ARROW_VELOCITY, "mia:faery_eye_arrow_velocity",
                FleshSublimationState.has(player, FleshOrgan.FAERY_EYE)
                        && MIACommonConfig.FLESH_FAERY_EYE_ENABLE_ARROW_SPEED_BONUS.get(),
                MIACommonConfig.FLESH_FAERY_EYE_ARROW_SPEED_BONUS.get(),
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    /**
     * Makes the modifier with this UUID on the given attribute match the desired state, amount and
     * operation, doing nothing where the attribute or instance is missing.
     */
    private static void syncModifier(Player player, @Nullable Attribute attribute, UUID id, String name,
            boolean desired, double amount, AttributeModifier.Operation operation) {
        // The lookup returns null when the attribute id is not registered, and the bonus is then
        // skipped.
        if (attribute == null) {
            return;
        }
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier existing = instance.m_22111_(id);
        // When the bonus is not wanted, any existing modifier with this id is removed, which is
        // how the bonus turns off.
        if (!desired) {
            if (existing != null) {
                instance.m_22120_(id);
            }
            return;
        }
        // An unchanged amount and operation leave the modifier in place, so repeated syncs don't
        // remove and re-add it. The exact double comparison treats any change in a config value as
        // a change.
        if (existing != null && existing.m_22218_() == amount && existing.m_22217_() == operation) {
            return;
        }
        // The old modifier is removed first so that only one modifier with this UUID remains on
        // the instance.
        if (existing != null) {
            instance.m_22120_(id);
        }
        instance.m_22118_(new AttributeModifier(id, name, amount, operation));
    }

}
