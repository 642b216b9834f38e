/*
 * Rewrites the level stored by the first Map.put in AnvilMenu's createResult and makes the cost
 * step that follows charge for that rewritten level. The wrapper reads the enchantment's level
 * from the left and right stacks and passes both, with the level vanilla proposed, to
 * AnvilEnchantmentRules.adjustMergedLevel. It then runs the real put with the result and saves
 * whatever the map ends up holding in a per-menu field. The variable hook returns that field for
 * each load of local 15 from the put to the end of the method, so the wrapper must run before
 * those loads in the same pass.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.enchantment.AnvilEnchantmentRules;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Slice;

@Mixin(AnvilMenu.class)
public abstract class AnvilMenuMixin {

    @Unique
    private int mia$mergedEnchantmentLevel;

    @WrapOperation(
            method = "createResult",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
                    ordinal = 0,
                    remap = false
            )
    )
    private Object mia$applyEnchantmentProgressionRule(
            Map<Enchantment, Integer> enchantments,
            Object enchantmentObject,
            Object levelObject,
            Operation<Object> original
    ) {
        Enchantment enchantment = (Enchantment) enchantmentObject;
        int proposedLevel = (Integer) levelObject;
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        ItemStack left = menu.m_38853_(0).m_7993_();
        ItemStack right = menu.m_38853_(1).m_7993_();
        // An enchantment missing from a stack counts as level 0. For example, left at 3 with right
        // lacking it gives leftLevel 3 and rightLevel 0.
        int leftLevel = EnchantmentHelper.m_44831_(left).getOrDefault(enchantment, 0);
        int rightLevel = EnchantmentHelper.m_44831_(right).getOrDefault(enchantment, 0);

        int adjustedLevel = AnvilEnchantmentRules.adjustMergedLevel(
                enchantment,
                leftLevel,
                rightLevel,
                proposedLevel
        );
        // The original put runs with the adjusted level, and its return value, the previously
        // mapped level, goes back to createResult unchanged.
        Object previousLevel = original.call(enchantments, enchantmentObject, adjustedLevel);
        // The level is read back from the map instead of reusing adjustedLevel, so whatever the
        // put actually stored is what gets charged. adjustedLevel is used only if the key is
        // absent.
        mia$mergedEnchantmentLevel = enchantments.getOrDefault(enchantment, adjustedLevel);
        return previousLevel;
    }

    // The cost calculation after the put reads the level local; charge for the adjusted level instead.
    @ModifyVariable(
            method = "createResult",
            at = @At("LOAD"),
            index = 15,
            slice = @Slice(
                    from = @At(
                            value = "INVOKE",
                            target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
                            ordinal = 0,
                            shift = At.Shift.AFTER,
                            remap = false
                    )
            )
    )
    private int mia$chargeForAdjustedEnchantmentLevel(int proposedLevel) {
        // The incoming local is ignored; every load in the slice sees the stored level.
        return mia$mergedEnchantmentLevel;
    }
}
