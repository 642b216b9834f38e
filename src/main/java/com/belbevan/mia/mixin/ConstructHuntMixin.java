/*
 * Scales the risk damage that a construct's hunt task computes by a multiplier from
 * RunicAegisService, applied after the original calculation has produced its value.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.construct.RunicAegisService;
import com.belbevan.mia.mixin.accessor.ConstructAITaskAccessor;
import com.mna.api.entities.construct.IConstruct;
import com.mna.entities.constructs.ai.ConstructHunt;
import com.mna.entities.constructs.animated.Construct;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ConstructHunt.class, remap = false)
public abstract class ConstructHuntMixin {
    @Inject(method = "calculateRiskDamage", at = @At("RETURN"), cancellable = true)
    private void miaReduceHuntRisk(CallbackInfoReturnable<Float> cir) {
        IConstruct<?> construct = ((ConstructAITaskAccessor) this).mia$getConstruct();
        if (!(construct.asEntity() instanceof Construct animated)) {
            return;
        }

        // For example, a risk of 8.0 with a multiplier of 0.25 becomes 2.0, and the max with zero
        // stops a negative product from turning the risk negative.
        cir.setReturnValue(Math.max(0.0F, cir.getReturnValueF() * RunicAegisService.huntRiskMultiplier(animated)));
    }
}
