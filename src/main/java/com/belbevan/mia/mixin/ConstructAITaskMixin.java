/*
 * Lets ConstructEnhancementController replace the ranged attack of animated constructs, with -2
 * from its tick as the signal to run the original attack instead.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.construct.ConstructEnhancementController;
import com.mna.api.entities.construct.IConstruct;
import com.mna.api.entities.construct.ai.ConstructAITask;
import com.mna.entities.constructs.animated.Construct;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ConstructAITask.class, remap = false)
public abstract class ConstructAITaskMixin {
    @Shadow
    protected IConstruct<?> construct;

    @Inject(method = "doRangedAttack", at = @At("HEAD"), cancellable = true)
    private void miaEnhancedRangedAttack(CallbackInfoReturnable<Integer> cir) {
        // Constructs whose entity is not an animated Construct never reach the controller and keep
        // the original behaviour.
        if (!(this.construct.asEntity() instanceof Construct animated)) {
            return;
        }

        int result = ConstructEnhancementController.tick(animated);
        // -2 leaves the original ranged attack in place
        if (result != -2) {
            // Any other result, other negative values included, becomes the method's return value
            // and the original body is skipped.
            cir.setReturnValue(result);
        }
    }
}
