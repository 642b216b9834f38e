/*
 * Two Forge event handlers adjust the damage taken by living entities. At hurt time, with low
 * priority, the amount is scaled by a damage-reduction attribute and an earth-stance reduction,
 * and then earth stacks are eroded. At damage time, with lowest priority, a neutralizable
 * pure-resistance selection from AcidAreaService has its normal reduction divided back out and its
 * acid reduction applied instead. Earth stacks and erosion progress live in EtchingState data,
 * which EtchingBuffs reads.
 */
package com.belbevan.mia.combat;

import com.belbevan.mia.construct.RunicAegisService;
import com.belbevan.mia.registry.MIAAttributeRegistry;
import com.belbevan.mia.spell.spellblade.etching.EtchingBuffs;
import com.belbevan.mia.spell.spellblade.etching.EtchingState;
import com.mna.api.affinity.Affinity;
import com.mna.entities.constructs.animated.Construct;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DamageReductionEvents {
    private DamageReductionEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity living = event.getEntity();
        if (living.m_9236_().m_5776_() || event.getAmount() <= 0.0F) {
            return;
        }

        // The attribute counts only when the entity has it and is not a Construct that
        // RunicAegisService reports as hunting.
        double staticReduction = living.m_21051_(MIAAttributeRegistry.DAMAGE_REDUCTION.get()) != null
                && !(living instanceof Construct construct && RunicAegisService.isHunting(construct))
                ? living.m_21133_(MIAAttributeRegistry.DAMAGE_REDUCTION.get())
                : 0.0D;
        float earthReduction = earthReduction(living, event);

        if (staticReduction > 0.0D || earthReduction > 0.0F) {
            // Reductions stack multiplicatively, so 0.2 static and 0.5 earth leave 0.8 × 0.5 = 0.4
            // of the damage; the clamp below keeps the result from dropping below zero.
            double remaining = (1.0D - staticReduction) * (1.0D - earthReduction);
            event.setAmount((float) Math.max(0.0D, event.getAmount() * remaining));
        }
        // Erosion runs even when no reduction applied, and it sees the already reduced amount.
        erodeEarthStacks(living, event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity living = event.getEntity();
        if (living.m_9236_().m_5776_() || event.getAmount() <= 0.0F) {
            return;
        }

        List<AcidAreaService.Selection> selections = AcidAreaService.select(living, event.getSource());
        AcidAreaService.Selection selection = selections.stream()
                .filter(candidate -> candidate.slot() == AcidAreaService.Slot.PURE_RESISTANCE)
                .findFirst()
                .orElse(null);
        // The amount stays unchanged unless a pure-resistance selection exists and can be
        // neutralized.
        if (selection == null || !AcidAreaService.isPureResistanceNeutralizable(selection)) {
            return;
        }
        event.setAmount(complement(event.getAmount(),
                AcidAreaService.normalContribution(selection),
                AcidAreaService.acidContribution(selection)));
    }

    // Swaps the normal reduction already applied to the amount for the acid reduction.
    private static float complement(float amount, double normalReduction, double acidReduction) {
        // For example, an amount of 6 after a 0.5 normal reduction, with an acid reduction of
        // 0.25, becomes 6 × 0.75 / 0.5 = 9; the 1.0E-6 floor prevents division by zero when the
        // normal reduction is 1 or more.
        double normalRemaining = Math.max(1.0E-6D, 1.0D - normalReduction);
        double acidRemaining = Math.max(0.0D, 1.0D - acidReduction);
        return (float) Math.max(0.0D, amount * acidRemaining / normalRemaining);
    }

    private static float earthReduction(LivingEntity player, LivingHurtEvent event) {
        // Only sources with a non-null m_7639_ count, and only while the earth stance is held.
        if (event.getSource().m_7639_() == null || !EtchingBuffs.hasStance(player, Affinity.EARTH)) {
            return 0.0F;
        }
        return EtchingBuffs.earthReduction(EtchingState.get(player).earthStacks);
    }

    private static void erodeEarthStacks(LivingEntity player, LivingHurtEvent event) {
        if (event.getSource().m_7639_() == null || event.getAmount() <= 0.0F) {
            return;
        }
        int earthLevel = EtchingBuffs.level(player, Affinity.EARTH);
        if (earthLevel <= 0) {
            return;
        }
        EtchingState.Data state = EtchingState.get(player);
        if (state.earthStacks <= 0) {
            return;
        }
        // One stack is lost for every earthLevel qualifying hits; at level 3, the third hit
        // removes a stack and resets the progress.
        if (++state.earthLossProgress >= earthLevel) {
            state.earthLossProgress = 0;
            state.earthStacks = Math.max(0, state.earthStacks - 1);
        }
    }

}
